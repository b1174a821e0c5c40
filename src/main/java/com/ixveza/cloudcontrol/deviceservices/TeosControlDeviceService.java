package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.BuildConfig;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls a TEOS control device through its HTTP API on port 5544. Every call is a GET, and most
 * carry a "TEOS Manage" User-Agent header.
 */
public class TeosControlDeviceService extends AndroidDeviceService {
    private final String host;

    /**
     * Default constructor for the TEOS Control devices
     *
     * @param device is the device that needs to be controlled.
     */
    public TeosControlDeviceService(Device device) {
        super(device);
        host = device.getHost();
    }

    /**
     * Method for commanding TEOS control devices to start the TEOS Signage application.
     *
     * @param extraParams the parameters passed along with the start request.
     * @throws IOException this exception is thrown if
     *                     HTTP connection could not be made
     */
    @Override
    public void startSignageApp(String extraParams) throws IOException {
        // extraParams is placed into the query string as given, so it must already be URL-encoded.
        String url = String.format("http://%s:5544/app/start?params=%s", host, extraParams);
        Map<String, String> header = Collections.singletonMap("User-Agent", "TEOS Manage");
        HTTPRequest.httpRequest(url, "GET", null, header, null);
    }

    /**
     * Reboots a TEOS control device using its HTTP API
     *
     * @throws Exception throws various exceptions
     */
    @Override
    public void reboot() throws Exception {
        String command = "reboot";
        String url = String.format("http://%s:5544/%s", host, command);
        Map<String, String> header = Collections.singletonMap("User-Agent", "TEOS Manage");
        HTTPRequest.httpRequest(url, "GET", null, header, null);
    }

    /**
     * Not supported for TEOS control devices.
     *
     * @param packageName is the unique id of the application to be started.
     * @param launcherActivityClassName is the class name of the activity
     *                                  that needs to be used for the launcher intent.
     */
    @Override
    public void startAndroidApp(String packageName, String launcherActivityClassName) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported, TEOS control devices do not have a lamp.
     *
     * @return the array with current lamp hours.
     */
    @Override
    public ArrayList<Double> lampHours() {
        throw new UnsupportedOperationException("TEOS cloud control devices do not have a lamp.");
    }

    /**
     * Obtains the power status of TEOS device.
     *
     * @return the power status boolean.
     * @throws Exception throws various exceptions.
     */
    @Override
    public boolean getPowerStatus() throws Exception {
        String url = String.format("http://%s:5544/power/state", host);
        Map<String, String> header = Collections.singletonMap("User-Agent", "TEOS Manage");
        String response = HTTPRequest.httpRequest(url, "GET", null, header, null);
        JSONObject jsonObject = new JSONObject(response);
        // Only a "message" value of "true" (any case) counts as on. Any other string gives false,
        // and a missing key throws JSONException.
        return Boolean.parseBoolean(jsonObject.getString("message"));
    }

    /**
     * Obtain several important states of the TEOS device and stores them in a deviceInformation object.
     * When the device is the local host, the TEOS Cloud Control application version is also stored.
     *
     * @param context is not used.
     * @return the deviceInformation object to with values.
     * @throws IOException   when HTTP request fails.
     * @throws JSONException when JSON decoding fails.
     */
    @Override
    public DeviceInformation getDeviceInformation(Context context) throws IOException, JSONException {
        DeviceInformation deviceInformation = new DeviceInformation();
        String url = String.format("http://%s:5544/system/info", host);
        // The system info request is the only one here sent without the User-Agent header.
        String jsonString = HTTPRequest.httpRequest(url, "GET", null);
        JSONObject jsonObject = new JSONObject(jsonString);
        deviceInformation.setDeviceBrand("Sony");
        deviceInformation.setDeviceModel(jsonObject.getString("model"));
        deviceInformation.setSerialNumber(jsonObject.getString("serial"));
        // A failed version lookup is swallowed so the remaining fields are still returned; that
        // version stays unset.
        try {
            deviceInformation.setTeosSignageVersion(teosSignageVersion());
        } catch (Exception ignored) {
        }
        try {
            deviceInformation.setTeosConnectVersion(teosConnectVersion());
        } catch (Exception ignored) {
        }
        // getString throws JSONException if "AppVersion", "model" or "serial" is missing, so no
        // partial object is returned in that case.
        deviceInformation.setTeosControlVersion(jsonObject.getString("AppVersion"));
        // For "localhost" the host string is not a usable address, so the device's local IP is
        // stored instead.
        if (host.equals("localhost")) {
            deviceInformation.setTeosCloudControlVersion(BuildConfig.VERSION_NAME);
            deviceInformation.setIpAddress(getDevice().getLocalIpAddress());
        } else {
            deviceInformation.setIpAddress(host);
        }
        return deviceInformation;
    }

    /**
     * Not supported for TEOS control devices.
     *
     * @return boolean based on the mute status.
     */
    @Override
    public boolean getAudioMuteStatus() {
        throw new UnsupportedOperationException("TEOS control devices do not support retrieval of the audio mute status.");
    }

    /**
     * Not supported for TEOS control devices.
     *
     * @return the current video source.
     */
    @Override
    public AVInput getInput() {
        throw new UnsupportedOperationException("TEOS control devices do not support input retrieval.");
    }

    /**
     * Not supported for TEOS control devices.
     *
     * @return int value of the current volume.
     */
    @Override
    public int getVolume() {
        throw new UnsupportedOperationException("TEOS control devices do not support volume retrieval.");
    }

    /**
     * Not supported for TEOS control devices.
     *
     * @param avInput is the source that the display needs to set
     */
    @Override
    public void setInput(AVInput avInput) {
        throw new UnsupportedOperationException("TEOS control devices do not support source input change.");
    }

    /**
     * Not supported for TEOS control devices.
     *
     * @param mute specifies if the display needs to be muted or unmuted.
     */
    @Override
    public void setAudioMute(boolean mute) {
        throw new UnsupportedOperationException("TEOS control devices do " +
                "not support muting currently through a command, through remote it is possible.");
    }

    /**
     * This method requests the device to set the desired volume.
     *
     * @param desiredVolume specifies the desired value of the volume that needs to be set.
     * @throws Exception throws various exceptions.
     */
    @Override
    public void setVolume(int desiredVolume) throws Exception {
        // desiredVolume is placed into the path unchecked; no range is enforced on this side.
        String command = "volume/set/" + desiredVolume;
        String url = String.format("http://%s:5544/%s", host, command);
        Map<String, String> header = Collections.singletonMap("User-Agent", "TEOS Manage");
        HTTPRequest.httpRequest(url, "GET", null, header, null);
    }

    /**
     * This method sends a single volume up request; the amount is not used.
     *
     * @param amount is not used.
     * @throws Exception throws various exceptions.
     */
    @Override
    public void increaseVolume(int amount) throws Exception {
        String command = "volume/up";
        String url = String.format("http://%s:5544/%s", host, command);
        Map<String, String> header = Collections.singletonMap("User-Agent", "TEOS Manage");
        HTTPRequest.httpRequest(url, "GET", null, header, null);
    }

    /**
     * This method sends a single volume down request; the amount is not used.
     *
     * @param amount is not used.
     * @throws Exception throws various exceptions.
     */
    @Override
    public void decreaseVolume(int amount) throws Exception {
        String command = "volume/down";
        String url = String.format("http://%s:5544/%s", host, command);
        Map<String, String> header = Collections.singletonMap("User-Agent", "TEOS Manage");
        HTTPRequest.httpRequest(url, "GET", null, header, null);
    }

    /**
     * Method sends an HTTP request to power a TEOS control device on or off.
     *
     * @param power is the power status, true is on else
     *              power status is false.
     * @throws Exception is thrown by the httpRequest method
     *                   of the HTTPRequest utility class.
     */
    @Override
    public void setPowerStatus(boolean power) throws Exception {
        String command;
        if (power)
            command = "power/on";
        else
            command = "power/off";
        String url = String.format("http://%s:5544/%s", host, command);
        Map<String, String> header = Collections.singletonMap("User-Agent", "TEOS Manage");
        HTTPRequest.httpRequest(url, "GET", null, header, null);
    }

    /**
     * Not supported for TEOS control devices.
     *
     * @param channel is any integer.
     */
    @Override
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("TEOS control devices do not " +
                "support channels like displays.");
    }

    /**
     * Not supported for TEOS control devices.
     */
    @Override
    public void setChannelUp() {
        throw new UnsupportedOperationException("TEOS control devices do not " +
                "support channels like displays.");
    }

    /**
     * Not supported for TEOS control devices.
     */
    @Override
    public void setChannelDown() {
        throw new UnsupportedOperationException("TEOS control devices do not " +
                "support channels like displays.");
    }

    /**
     * Sends a button press to the TEOS control device.
     *
     * @param button the button that must be pressed.
     * @throws Exception throws various exceptions.
     */
    @Override
    public void pressButton(Button button) throws Exception {
        String command = null;
        switch (button) {
            case UP:
                command = "button/up";
                break;
            case RIGHT:
                command = "button/right";
                break;
            case LEFT:
                command = "button/left";
                break;
            case DOWN:
                command = "button/down";
                break;
            case CONFIRM:
                command = "button/enter";
                break;
            case MUTE:
                // MUTE toggles rather than setting a fixed state, so the result depends on the
                // current state.
                command = "volume/togglemute";
                break;
            case HOME:
                command = "button/home";
                break;
            // These buttons are recognised but have no endpoint, so they throw before any request
            // is made.
            case BLUE:
            case RED:
            case GREEN:
            case YELLOW:
            case CHANNEL_UP:
            case CHANNEL_DOWN:
                throw new UnsupportedOperationException("Not a valid input button.");
            case VOLUME_UP:
                command = "volume/up";
                break;
            case VOLUME_DOWN:
                command = "volume/down";
                break;
            case BACK:
                command = "button/back";
                break;
            default:
                throw new UnsupportedOperationException("Not a known input button.");
        }
        String url = String.format("http://%s:5544/%s", host, command);
        Map<String, String> header = Collections.singletonMap("User-Agent", "TEOS Manage");
        HTTPRequest.httpRequest(url, "GET", null, header, null);
    }

    @Override
    public void close() {
        // Nothing to close
    }
}
