package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Actions on the Android devices: the generic commands and an app launch, on a display (bravia,
 * device 2) and a player with the control app (teos_control, device 3).
 */
public class ActionsTest extends ConnectedApp {

    /**
     * The correlation id is the action type followed by the device id, so set_volume on device 2
     * gives "set_volume2". It stays unique within a test only while a type is sent once per
     * device, because the server's find returns the first match since the last clear.
     */
    private static JSONObject action(int deviceId, String type, JSONObject parameters) throws Exception {
        return message("action", "correlation_id", type + deviceId, "action", new JSONObject()
                .put("device_id", deviceId).put("device_group_id", 0).put("action_type", type)
                .put("action_parameters", parameters).put("for_video_wall", false));
    }

    /**
     * Sends to the queue "device_" plus the id and waits up to 30 seconds for the matching
     * correlated response.
     */
    private void act(int deviceId, String type, JSONObject parameters) throws Exception {
        send("device_" + deviceId, action(deviceId, type, parameters), correlated(type + deviceId));
    }

    /**
     * Callers pass this with toString, so the app gets the screensaver as JSON text inside a
     * string parameter.
     */
    private static JSONObject screensaver() throws Exception {
        return new JSONObject().put("presentation_id", 5).put("is_survey", false).put("idle_time", 60)
                .put("interrupted_by_touch", true);
    }

    @Test
    public void genericActionsChangeTheDisplay() throws Exception {
        // Numbers and flags go out as strings, such as "35" and "true", but are checked back as an
        // int and a boolean.
        act(2, "set_volume", new JSONObject().put("volume", "35"));
        act(2, "mute", new JSONObject().put("mute", "true"));
        act(2, "set_power_status", new JSONObject().put("status", false));

        JSONObject state = deviceState("device-127.0.0.2");
        assertEquals(35, state.getInt("volume"));
        assertEquals(true, state.getBoolean("muted"));
        assertFalse(state.getBoolean("power"));
    }

    @Test
    public void signageLaunchOnADisplayIsReportedInItsStatus() throws Exception {
        act(2, "signage", new JSONObject().put("presentation_id", "12").put("screensaver", screensaver().toString()));
        // Waits for the first status message whose device_id is 2.
        JSONObject status = send("device_2", message("status_request", "device_id", 2), about("status", 2));
        assertEquals("signage", status.getJSONObject("state").getString("type"));
        assertEquals(12, status.getJSONObject("state").getInt("presentation_id"));
    }

    @Test
    public void iptvChannelUrlsKeepTheirQuery() throws Exception {
        // Drops the messages collected during connecting, so each correlated response is looked up
        // only among later messages.
        server.clear();
        // The signage app takes the channels while it runs
        act(2, "signage", new JSONObject().put("presentation_id", "6").put("screensaver", screensaver().toString()));
        // The query holds both "=" and "&", and the test expects the URL back character for
        // character.
        String url = "http://127.0.0.1/live?channel=4&quality=hd";
        act(2, "iptv", new JSONObject().put("presentation_id", "6").put("template", "1")
                .put("channel_1_url", url).put("channel_2_url", "").put("muted", "false"));
        assertEquals(url, deviceState("device-127.0.0.2").getJSONObject("signage").getString("channel_url_1"));
    }

    @Test
    public void actionsOnThePlayerWithTheControlApp() throws Exception {
        act(3, "set_volume", new JSONObject().put("volume", "15"));
        act(3, "wayfinding", new JSONObject().put("solution_id", "4").put("screensaver", screensaver().toString()));

        JSONObject state = deviceState("device-127.0.0.3");
        assertEquals(15, state.getInt("volume"));
        // optJSONObject gives null when the key is absent, so this fails with a clear assertion
        // before getJSONObject would throw.
        assertNotNull(state.optJSONObject("signage"));
        assertEquals("wayfinding", state.getJSONObject("signage").getString("type"));
    }
}
