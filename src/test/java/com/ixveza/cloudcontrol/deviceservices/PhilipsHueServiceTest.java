package com.ixveza.cloudcontrol.deviceservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PhilipsHueService, which the app does not use yet, against the light bridge stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhilipsHueServiceTest {
    private static final String BRIDGE = "127.0.0.15";

    private static JSONObject light(int number) throws Exception {
        // The bridge lists all lights under the cloudcontrol user, keyed by light number as a
        // string; only that light's state object is returned.
        return new JSONObject(HTTPRequest.httpRequest("http://" + BRIDGE + "/api/cloudcontrol/lights", "GET", null))
                .getJSONObject(String.valueOf(number)).getJSONObject("state");
    }

    @Test
    public void lightFollowsPowerBrightnessAndColour() throws Exception {
        PhilipsHueService hue = new PhilipsHueService(BRIDGE, "cloudcontrol");
        assertEquals("Philips", hue.getDeviceInformation().toMessage(1).getString("device_brand"));

        hue.setPower(true, 2);
        hue.changeBrightness(100, 2);
        hue.changeColor(1, 0, 0, 2);
        JSONObject state = light(2);
        assertTrue(state.getBoolean("on"));
        assertEquals(100, state.getInt("bri"));
        // The colour set by changeColor(1, 0, 0, 2) is stored as CIE xy, so only its first
        // coordinate is checked, above 0.6.
        assertTrue(state.getJSONArray("xy").getDouble(0) > 0.6);

        hue.setPower(false, 2);
        assertFalse(light(2).getBoolean("on"));
    }

    @Test(expected = JSONException.class)
    public void unknownUsernameIsRefused() throws Exception {
        // The bridge refuses an unknown user, and that refusal surfaces as a JSONException when
        // the reply is parsed.
        new PhilipsHueService(BRIDGE, "nobody").getDeviceInformation();
    }
}
