package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Each device protocol against its stand-in: the status the app reports for a status_request,
 * and an action that changes the device, as MessageQueueConsumer handles them.
 */
public class ProtocolsTest extends ConnectedApp {

    private JSONObject status(int deviceId) throws Exception {
        // Clearing first means the awaited status must be one sent after this request, not an
        // older one still held by the server.
        server.clear();
        return send("device_" + deviceId, message("status_request", "device_id", deviceId), about("status", deviceId));
    }

    private void act(int deviceId, String type, JSONObject parameters) throws Exception {
        // Type, device id and nanoTime give each call its own id, for example set_input13 followed
        // by the clock digits.
        String correlationId = type + deviceId + System.nanoTime();
        JSONObject action = new JSONObject().put("device_id", deviceId).put("device_group_id", 0)
                .put("action_type", type).put("action_parameters", parameters);
        send("device_" + deviceId, message("action", "correlation_id", correlationId, "action", action), correlated(correlationId));
    }

    private void powerOffAndOn(int deviceId) throws Exception {
        act(deviceId, "set_power_status", new JSONObject().put("status", false));
        assertFalse(status(deviceId).getBoolean("power"));
        act(deviceId, "set_power_status", new JSONObject().put("status", true));
        assertTrue(status(deviceId).getBoolean("power"));
    }

    private void inputsReadBack(int deviceId, String... inputs) throws Exception {
        for (String input : inputs) {
            act(deviceId, "set_input", new JSONObject().put("input", input));
            assertEquals(input, status(deviceId).getJSONObject("state").getString("input"));
        }
    }

    private JSONObject information(int deviceId) throws Exception {
        server.clear();
        return send("device_" + deviceId, message("information_request", "device_id", deviceId), about("information", deviceId));
    }

    private void volumeIsSet(int deviceId) throws Exception {
        // For a non-negative nanoTime the volume falls between 10 and 59; a clock ending in
        // 1234567 gives 1234567 % 50 = 17, so volume 27. It is sent as a string but read back as
        // an int.
        int volume = 10 + (int) (System.nanoTime() % 50);
        act(deviceId, "set_volume", new JSONObject().put("volume", String.valueOf(volume)));
        assertEquals(volume, status(deviceId).getInt("volume"));
    }

    @Test
    public void philips() throws Exception {
        assertEquals("external_input", status(4).getJSONObject("state").getString("type"));
        volumeIsSet(4);
    }

    @Test
    public void pjLink() throws Exception {
        assertTrue(status(5).getJSONArray("lamp_hours").length() > 0);
        powerOffAndOn(5);
    }

    @Test
    public void pjLinkWithPassword() throws Exception {
        powerOffAndOn(13);
        inputsReadBack(13, "hdmi_2", "hdmi_1");
    }

    @Test
    public void lg() throws Exception {
        assertTrue(status(6).has("mute"));
        volumeIsSet(6);
    }

    @Test
    public void adcp() throws Exception {
        act(7, "set_input", new JSONObject().put("input", "hdmi_2"));
        assertEquals("hdmi_2", status(7).getJSONObject("state").getString("input"));
        powerOffAndOn(7);
    }

    @Test
    public void adcpWithPassword() throws Exception {
        assertEquals(1, status(14).getJSONArray("lamp_hours").length());
    }

    @Test
    public void wrongPasswordsGiveTheAuthenticationFailureStatus() throws Exception {
        for (String protocol : new String[] {"pj_link", "adcp"}) {
            int deviceId = protocol.equals("pj_link") ? 113 : 114;
            JSONObject delegation = message("test_delegation", "device_id", deviceId, "protocol", protocol,
                    "ip_address", protocol.equals("pj_link") ? "127.0.0.13" : "127.0.0.14",
                    "protocol_extras", new JSONObject().put("password", "wrong"));
            // The failure comes back as a status about the probed device, not as a delegation
            // result.
            JSONObject status = send("device_1", delegation, about("status", deviceId));
            assertEquals("authentication_failure", status.getJSONObject("state").getString("type"));
        }
    }

    @Test
    public void ciscoVideoConferencing() throws Exception {
        assertTrue(status(8).has("mute"));
        volumeIsSet(8);
        assertEquals("9.15.3", information(8).getString("firmware_version"));
    }

    @Test
    public void visionExchangeWakesOnLan() throws Exception {
        powerOffAndOn(9);
    }

    @Test
    public void samsung() throws Exception {
        assertTrue(status(10).has("mute"));
        volumeIsSet(10);
        inputsReadBack(10, "video", "hdmi_1");
        JSONObject information = information(10);
        assertEquals("0AHX3CNM500000000010", information.getString("serial_number"));
        assertEquals("MD-55C", information.getString("device_model"));
    }

    @Test
    public void braviaInputsReadBack() throws Exception {
        // The Bravia is powered on first, since input changes are only read back while it is on.
        act(2, "set_power_status", new JSONObject().put("status", true));
        inputsReadBack(2, "av_1", "av_2", "pc_dsub");
    }

    @Test
    public void barcoClickShare() throws Exception {
        powerOffAndOn(11);
    }

    @Test
    public void customProtocolOverHttpAndTcp() throws Exception {
        // Power over HTTP (jsonpath), volume over TCP (byte_offset_length) and set over HTTP
        // (line_column_length)
        volumeIsSet(12);
        act(12, "set_power_status", new JSONObject().put("status", false));
        assertFalse(status(12).getBoolean("power"));
        act(12, "set_power_status", new JSONObject().put("status", true));
        assertTrue(status(12).getBoolean("power"));
    }
}
