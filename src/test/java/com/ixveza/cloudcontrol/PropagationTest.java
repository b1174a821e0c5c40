/*
 * Checks autoconnect end to end over real UDP. A connected screen must broadcast its autoconnect
 * code, which a background listener catches. A second, credential-less start of the app must then
 * connect using only that code when it hears it. The host is opened, closed and reopened in that
 * order, and the @After hook closes it even when a step fails.
 */
package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;
import com.ixveza.cloudcontrol.utilities.networking.UDPBroadcastTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Autoconnect propagation over the multicast group; run inside the network namespace that .ci/run
 * makes, so nothing leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PropagationTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void connectedScreenBroadcastsItsCodeAndAListeningScreenConnectsWithIt() throws Exception {
        ManageServer.get();
        ExecutorService listener = Executors.newSingleThreadExecutor();
        // The listener runs on its own thread so it is already waiting before the host connects
        // and starts broadcasting.
        Future<String> heard = listener.submit(new BrokerMessaging.ListenForUDPMessageTask("autoconnect_code"));
        host.open();
        host.connect();
        String code = host.service().getAutoConnectCode();
        assertNotNull(code);
        // Up to 15 s for the broadcast to be heard; the code must appear in the received message.
        assertTrue(host.runUntil(heard::isDone, 15000));
        assertTrue(heard.get(0, TimeUnit.SECONDS).contains(code));

        // The device that heard it: a fresh screen without credentials
        host.close();
        // Dropping stored credentials makes the reopened app behave like a fresh screen that can
        // only connect through the autoconnect code.
        BrokerMessaging.forgetBrokerCredentials(RuntimeEnvironment.getApplication());
        host.open();
        // Gives the new instance 500 ms to start before the code is broadcast to it.
        host.run(500);
        new UDPBroadcastTask(new JSONObject().put("autoconnect_code", code).toString()).call();
        assertTrue(host.runUntil(host::connected, 30000));
        listener.shutdownNow();
    }
}
