package com.ixveza.cloudcontrol.deviceservices;

import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the bridge address and username. Each call makes a fresh HTTP request with the
 * username placed in the URL path as given.
 */
public class PhilipsHueService {
    private String ipAddress;
    private String hueUsername;

    /**
     * Constructor, for the PhilipsHue bulb
     *
     * @param ipAddress IpAdress from the PhilipsHub bridge
     * @param username  Hue username used to authenticate against the bridge API.
     */
    public PhilipsHueService(String ipAddress, String username) {
        this.ipAddress = ipAddress;
        this.hueUsername = username;
    }

    /**
     * Retrieve information about the device before setting up the objects.
     *
     * @return returns information retrieved from the device.
     * @throws IOException   if the device is not switched on also will error if the device is not reachable
     * @throws JSONException if the response is not valid JSON or misses one of the expected fields.
     */
    public DeviceInformation getDeviceInformation() throws IOException, JSONException {
        DeviceInformation deviceInformation = new DeviceInformation();

        String httpResponse = HTTPRequest.httpRequest(String.format("http://%s/api/%s/config", ipAddress, hueUsername), "GET", null);
        // A reply that is not a JSON object makes this throw JSONException, as does any missing
        // field read below.
        JSONObject hueDevice = new JSONObject(httpResponse);

        deviceInformation.setDeviceModel(hueDevice.getString("modelid"));
        deviceInformation.setFirmwareVersion(hueDevice.getString("swversion"));
        deviceInformation.setMACAddress(hueDevice.getString("mac"));
        deviceInformation.setSerialNumber(hueDevice.getString("bridgeid"));
        deviceInformation.setIpAddress(ipAddress);
        deviceInformation.setDeviceBrand("Philips");
        return deviceInformation;
    }

    /**
     * Gets the linked devices of the Philips Hue bridge.
     *
     * @return returns instances of linked devices.
     * @throws Exception If the POST/GET is faulty it will throw an exception.
     */
    private String getLinkedHueBridgeDevices() throws Exception {
        return HTTPRequest.httpRequest(String.format("http://%s/api/%s/lights", ipAddress, hueUsername), "GET", null);
    }

    /**
     * Change the color of the Philips Hue.
     *
     * @param r        takes the red component of RGB input
     * @param g        takes the green component of RGB input
     * @param b        takes the blue component of RGB input
     * @param lightNum represents the lightbulb number in the bridge
     * @throws Exception If the POST/GET is faulty it will throw an exception.
     */
    public void changeColor(double r, double g, double b, int lightNum) throws Exception {
        // Arrays.toString already yields a JSON array, so pure red gives the body {"xy": [0.7006,
        // 0.2993]}.
        String body = String.format("{\"xy\": %s}", Arrays.toString(RGBToCIE(r, g, b)));
        HTTPRequest.httpRequest(String.format("http://%s/api/%s/lights/%s/state/", ipAddress, hueUsername, lightNum), "PUT", body);
    }

    /**
     * Change the brightness of the Philips Hue.
     *
     * @param brightness takes the brightness value
     * @param lightNum   represents the lightbulb number in the bridge
     * @throws Exception If the POST/GET is faulty it will throw an exception.
     */
    public void changeBrightness(int brightness, int lightNum) throws Exception {
        // The brightness is sent unchecked, and no range is enforced here.
        String body = String.format("{\"bri\":%s}", brightness);
        HTTPRequest.httpRequest(String.format("http://%s/api/%s/lights/%s/state/", ipAddress, hueUsername, lightNum), "PUT", body);
    }

    /**
     * Sets the power of the Philips Hue based on the boolean
     *
     * @param state    if state is true it turns on otherwise it turns off
     * @param lightNum represents the lightbulb number in the bridge
     * @throws Exception If the POST/GET is faulty it will throw an exception.
     */
    public void setPower(boolean state, int lightNum) throws Exception {
        // A Java boolean formats as true or false, which are JSON literals.
        String body = String.format("{\"on\":%s}", state);
        HTTPRequest.httpRequest(String.format("http://%s/api/%s/lights/%s/state/", ipAddress, hueUsername, lightNum), "PUT", body);
    }

    /**
     * Converts r,g,b to CIE color values
     *
     * @param r red component from RGB values.
     * @param g green component from RGB values.
     * @param b blue component from RGB values.
     * @return CIE signal which will be a double array.
     */
    public double[] RGBToCIE(double r, double g, double b) {

        // The inputs are combined linearly with no gamma step, and x and y are ratios, so only the
        // proportions of r, g and b matter. Both (1,0,0) and (255,0,0) give [0.7006, 0.2993].
        double X = 0.664511 * r + 0.154324 * g + 0.162028 * b;
        double Y = 0.283881 * r + 0.668433 * g + 0.047685 * b;
        double Z = 0.000088 * r + 0.072310 * g + 0.986039 * b;
        // Black (0,0,0) makes this sum 0, so both ratios are NaN, and Math.round turns them into
        // [0.0, 0.0].
        double totalSum = X + Y + Z;
        double xValue = X / totalSum;
        double yValue = Y / totalSum;
        // Rounds to four decimals, so for example 0.700606 becomes 0.7006.
        xValue = Math.round(xValue * 10000.0) / 10000.0;
        yValue = Math.round(yValue * 10000.0) / 10000.0;
        return new double[]{xValue, yValue};
    }
}
