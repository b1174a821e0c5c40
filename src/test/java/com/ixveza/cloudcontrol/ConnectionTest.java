package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.TextView;

import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connect screen's jobs against RabbitMQ and the stand-ins of stubs/: connect with a code, a
 * bad code, cancel, and the background start with saved credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * The same code AndroidHost.connect types.
     */
    static final String GOOD_CODE = "111122223333";

    private AndroidHost host;
    private ManageServer manageServer;

    @Before
    public void open() throws Exception {
        manageServer = ManageServer.get();
        host = new AndroidHost();
        host.open();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void codeConnectsAndShowsConnectionInformation() throws Exception {
        assertTrue(host.type(GOOD_CODE));
        assertTrue(host.runUntil(host::connected, 30000));
        // The state is CONNECTED before the screen's text and information are updated on the main
        // looper, so the host runs a little longer.
        host.run(200);

        assertEquals("Connected", host.progressText());
        String information = ((TextView) host.activity().findViewById(R.id.connection_information)).getText().toString();
        assertTrue(information, information.contains("Device: Lobby display"));
        assertTrue(information, information.contains("Lobby"));
        // The app asked the management server for its identity while connecting.
        assertNotNull(manageServer.find(m -> m.optString("message_type").equals("identity_request")));

        // Its notification opens the connect screen
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        // The foreground notification's pending intent targets MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void badCodeShowsTheStepThatFailed() throws Exception {
        assertTrue(host.type("000011112222"));
        assertTrue(host.runUntil(() -> host.progressText().startsWith("Failed to connect"), 30000));

        // The text names the step where the bad code failed, the credentials lookup, and nothing
        // is saved.
        assertEquals("Failed to connect: Retrieving broker credentials", host.progressText());
        assertFalse(BrokerMessaging.brokerCredentialsSaved(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelStopsConnecting() throws Exception {
        assertTrue(host.type(GOOD_CODE));
        // As a user who sees the broker step begin
        assertTrue(host.runUntil(() -> host.service().getStateBeforeFailure() != null && host.service().getStateBeforeFailure()
                .compareTo(MessageQueueService.ConnectionState.RETRIEVING_BROKER_CREDENTIALS) >= 0, 30000));
        // Pressed once the state before failure reached RETRIEVING_BROKER_CREDENTIALS or a later
        // step in the enum's order.
        host.activity().findViewById(R.id.cancel_button).performClick();
        assertTrue(host.runUntil(() -> host.progressText().equals("Disconnected"), 30000));

        // Three more seconds show that nothing reconnects on its own and no credentials are saved.
        host.run(3000);
        assertEquals("Disconnected", host.progressText());
        assertFalse(BrokerMessaging.brokerCredentialsSaved(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void savedCredentialsConnectAfterARestart() throws Exception {
        assertTrue(host.type(GOOD_CODE));
        assertTrue(host.runUntil(host::connected, 30000));

        // Destroys the screen and the service as a reboot would. Reopening without typing a code
        // must reconnect from the saved credentials.
        host.close();
        host.open();
        assertTrue(host.runUntil(host::connected, 30000));
        assertEquals("Connected", host.progressText());
    }
}
