/*
 * Drives MessageQueueService into failed connections and checks what it shows, saves and retries.
 * The broker login and revocation cases go through the connect screen. The back-off cases start
 * the service directly, with or without a code, and count the retries the service schedules on the
 * paused main looper. Each test builds a fresh AndroidHost and closes it afterwards.
 */
package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.ixveza.cloudcontrol.MessageQueueService.BrokerCredentials;
import com.ixveza.cloudcontrol.MessageQueueService.ConnectionState;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Failed connections: the broker refusing the login, revoked credentials, and the back-off when
 * the network fails (stubs/broker/codes.json gives a code for each).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFailureTest {
    private AndroidHost host;

    @Before
    public void open() throws Exception {
        ManageServer.get();
        host = new AndroidHost();
    }

    @After
    public void close() {
        host.close();
    }

    private boolean credentialsSaved() {
        return BrokerMessaging.brokerCredentialsSaved(RuntimeEnvironment.getApplication());
    }

    @Test
    public void refusedLoginForgetsTheCredentials() throws Exception {
        host.open();
        assertTrue(host.type("444455556666"));
        assertTrue(host.runUntil(() -> host.progressText().startsWith("Failed"), 30000));

        assertEquals("Failed to connect: Connecting to message queue broker", host.progressText());
        assertFalse(credentialsSaved());
    }

    @Test
    public void revokedCredentialsAreShownAndForgotten() throws Exception {
        host.open();
        assertTrue(host.type("777788889999"));
        assertTrue(host.runUntil(() -> host.progressText().equals("The credentials of this device have been revoked"), 30000));
        assertFalse(credentialsSaved());
    }

    /**
     * Waits for each retry to be scheduled on the main looper and runs it at once. The clock
     * stands still in between, so no retry runs unseen; without the screen, a retry is the only
     * delayed task.
     *
     * @return How many retries were scheduled before the state became FAILED_TO_CONNECT, or
     * limit when it did not
     */
    private int retriesUntilFailure(MessageQueueService service, int limit) throws InterruptedException {
        // Robolectric's paused looper only moves its clock when told, so each retry is seen before
        // it runs.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int retries = 0; retries < limit; retries++) {
            long end = System.currentTimeMillis() + 30000;
            // Keeps idling while the next scheduled task is not in the future and the state has
            // not failed. idle runs due tasks without advancing the clock.
            while (looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()
                    && service.connectionState.getValue() != ConnectionState.FAILED_TO_CONNECT) {
                // Each wait for a retry is bounded by 30 seconds of real time.
                assertTrue(System.currentTimeMillis() < end);
                // Real time passes here while the looper's clock stays still, so work off the main
                // looper can move on.
                Thread.sleep(20);
                looper.idle();
            }
            if (service.connectionState.getValue() == ConnectionState.FAILED_TO_CONNECT) {
                return retries;
            }
            // Advances the clock to the next scheduled task, the retry, and runs it. This counts
            // as one retry.
            looper.runToNextTask();
        }
        // Every allowed retry ran without the state reaching FAILED_TO_CONNECT.
        return limit;
    }

    @Test
    public void networkFailureRetriesFiveTimesInTheForeground() throws Exception {
        // This code's broker port has nothing listening
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MessageQueueService.class)
                .putExtra("connect_code", "555566667777"));
        // Delivers the start command that startService queued.
        host.step();
        MessageQueueService service = host.service();

        // The limit of 10 leaves room above the expected 5, so giving up after five shows as 5
        // rather than as the limit.
        assertEquals(5, retriesUntilFailure(service, 10));
        // After failing, the foreground attempt stops its own service.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void networkFailureRetriesWithoutLimitInTheBackground() throws Exception {
        // With saved credentials and no code the start counts as a background start. The port
        // matches the foreground case's comment about nothing listening.
        BrokerMessaging.saveBrokerCredentials(new BrokerCredentials("127.0.0.1", 5673, "/", "guest", "guest", null),
                RuntimeEnvironment.getApplication());
        BrokerMessaging.saveHardwareId("background", RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MessageQueueService.class));
        host.step();

        // Returning the limit, 8, means the state never reached FAILED_TO_CONNECT in eight
        // retries.
        assertEquals(8, retriesUntilFailure(host.service(), 8));
        // Network failures keep the saved credentials, unlike a refused login.
        assertTrue(credentialsSaved());
    }

    @Test
    public void brokerHandshakeTimeoutRetries() throws Exception {
        // A broker that takes the connection and never answers it
        try (ServerSocket silentBroker = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system pick a free port. The socket accepts connections into its
            // backlog but never answers them.
            BrokerMessaging.saveBrokerCredentials(new BrokerCredentials("127.0.0.1", silentBroker.getLocalPort(), "/", "guest", "guest", null),
                    RuntimeEnvironment.getApplication());
            BrokerMessaging.saveHardwareId("background", RuntimeEnvironment.getApplication());
            RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MessageQueueService.class));
            host.step();

            // A result of 1 means a retry was scheduled instead of the attempt failing outright,
            // which would give 0.
            assertEquals(1, retriesUntilFailure(host.service(), 1));
        }
    }
}
