package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixveza.cloudcontrol.MessageQueueService.ConnectionState;

import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The server's messages for the own display (device 1 at 127.0.0.1) and the Android devices, as
 * MessageQueueConsumer handles them when they are delivered.
 */
public class MessagesTest extends ConnectedApp {

    @Test
    public void statusRequestReportsTheOwnDisplay() throws Exception {
        // Device 1 is the app's own display, so its status reply must carry power, volume and a
        // timestamp.
        JSONObject status = send("device_1", message("status_request", "device_id", 1), about("status", 1));
        assertTrue(status.getBoolean("power"));
        assertEquals(20, status.getInt("volume"));
        // The timestamp must be ISO-style UTC: four-digit year, two-digit month, day, hour, minute
        // and second, any fraction, then a final Z.
        assertTrue(status.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*Z"));
    }

    @Test
    public void informationRequestReportsTheOwnDisplay() throws Exception {
        JSONObject information = send("device_1", message("information_request", "device_id", 1), about("information", 1));
        assertTrue(information.toString(), information.toString().contains("DISPLAY-1"));
    }

    @Test
    public void modelInformationRequestAnswersManufacturerAndModel() throws Exception {
        JSONObject answer = send("device_1", message("model_information_request", "device_id", 1, "correlation_id", "m1"), correlated("m1"));
        assertTrue(answer.getBoolean("status"));
        // A successful answer carries manufacturer and model on separate lines, so a newline in
        // the result is enough to show both are present.
        assertTrue(answer.getString("result").contains("\n"));
    }

    @Test
    public void testDelegationReportsAReachableDevice() throws Exception {
        JSONObject delegation = message("test_delegation", "device_id", 40, "ip_address", "127.0.0.13", "protocol", "pj_link",
                "protocol_extras", new JSONObject().put("password", "secret"));
        JSONObject result = send("device_1", delegation, about("delegation_result", 40));
        assertTrue(result.getBoolean("success"));
        // The delegate is the app's own display, id 1.
        assertEquals(1, result.getInt("delegate_id"));
    }

    @Test
    public void licenceAndWelcomePageReachTheConnectApp() throws Exception {
        JSONObject set = send("device_3", message("set_teos_connect_license", "device_id", 3, "correlation_id", "l1",
                "data", "licencedata", "digest", "digest", "key_id", "key1", "version", 2), correlated("l1"));
        assertTrue(set.getBoolean("status"));
        assertFalse(deviceState("device-127.0.0.3").isNull("license"));

        JSONObject page = send("device_3", message("set_show_teos_connect_welcome_page", "device_id", 3, "correlation_id", "w1",
                "device_group", "20", "id", "7", "unique_id", "room 7", "enabled", 1), correlated("w1"));
        assertTrue(page.getBoolean("status"));
        assertEquals("room 7", deviceState("device-127.0.0.3").getJSONObject("welcome_page").getString("unique_id"));

        // Revoke runs last because its null check only means something after the license was set
        // above.
        JSONObject revoke = send("device_3", message("revoke_teos_connect_license", "device_id", 3, "correlation_id", "r1"), correlated("r1"));
        assertTrue(revoke.getBoolean("status"));
        assertTrue(deviceState("device-127.0.0.3").isNull("license"));
    }

    @Test
    public void adbMessagesReachTheOwnDisplay() throws Exception {
        JSONObject test = send("device_1", message("test_adb", "device_id", 1, "correlation_id", "a1"), correlated("a1"));
        assertTrue(test.getBoolean("status"));

        JSONObject screenshot = send("device_1", message("send_screenshots", "device_id", 1, "correlation_id", "s1"), correlated("s1"));
        assertTrue(screenshot.getBoolean("status"));
        assertTrue(screenshot.getString("result").startsWith("iVBORw0KGgo"));

        JSONObject log = send("device_1", message("send_log", "device_id", 1), about("log", 1));
        assertTrue(log.getString("log").contains("device started"));
    }

    @Test
    public void installAppInstallsOverAdb() throws Exception {
        JSONObject answer = send("device_1", message("install_app", "device_id", 1, "correlation_id", "i1",
                "package_id", "com.ixveza.manage", "file_path", "app.apk", "is_downgrade", false), correlated("i1"));
        assertTrue(answer.toString(), answer.getBoolean("status"));
        assertTrue(new String(Files.readAllBytes(Paths.get("stubs/run/device/packages")), StandardCharsets.UTF_8).contains("com.ixveza.manage"));

        // A file that is no APK: pm refuses it, and the answer says so
        answer = send("device_1", message("install_app", "device_id", 1, "correlation_id", "i3",
                "package_id", "com.ixveza.manage", "file_path", "firmware.pkg", "is_downgrade", false), correlated("i3"));
        assertFalse(answer.toString(), answer.getBoolean("status"));
    }

    @Test
    public void firmwareUpdateIsRequestedAndItsStatusReported() throws Exception {
        server.send("device_1", message("install_firmware", "device_id", 1, "file_path", "/firmware.pkg", "dry_run", 1));
        assertTrue(host.runUntil(() -> {
            try {
                // Missing state or a missing array throws; the catch below treats that as "not
                // yet" so polling goes on until the 30 s limit.
                return deviceState("device").getJSONArray("firmware_requests").length() > 0;
            } catch (Exception e) {
                return false;
            }
        }, 30000));

        JSONObject status = send("device_1", message("send_firmware_update_status", "device_id", 1, "correlation_id", "f1"), correlated("f1"));
        assertTrue(status.toString(), status.getBoolean("status"));
    }

    @Test
    public void broadcastProtocolsAreSavedForTheNextStart() throws Exception {
        JSONObject protocols = message("protocols", "protocols", new JSONArray().put(new JSONObject().put("id", 77).put("actions", new JSONArray())));
        // Protocols arrive on the broadcast topic rather than on a device topic; success means the
        // app stored them where BrokerMessaging reads them back.
        server.send("broadcast/protocols", protocols);
        assertTrue(host.runUntil(() -> {
            String saved = BrokerMessaging.getSavedProtocolsMessage(RuntimeEnvironment.getApplication());
            return saved != null && saved.contains("77");
        }, 30000));
    }

    @Test
    public void disconnectRequestForTheOwnDeviceDisconnects() throws Exception {
        server.send("device_1", message("disconnect_request", "device_id", 1));
        // The disconnect is seen twice: in the progress text the host shows and in the service's
        // connection state.
        assertTrue(host.runUntil(() -> host.progressText().equals("Disconnected"), 30000));
        assertEquals(ConnectionState.NOT_CONNECTED, host.service().connectionState.getValue());
    }
}
