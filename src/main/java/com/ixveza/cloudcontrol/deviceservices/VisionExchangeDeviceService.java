/*
 * Controls a device through its network host and keeps no connection of its own. Power status is
 * true when the host answers a reachability check. Power off and reboot are HTTP GET requests to
 * port 5544 with a fixed User-Agent header. Power on sends a Wake-on-LAN packet instead.
 */
package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;
import com.ixveza.cloudcontrol.utilities.networking.WakeOnLan;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class VisionExchangeDeviceService extends DeviceService {
    /**
     * Supplies the host name and protocol extras, read again on each call.
     */
    private final Device device;

    public VisionExchangeDeviceService(final Device device) {
        this.device = device;
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        // A timeout gives false rather than an exception, while an unresolvable host name throws
        // from getByName.
        return InetAddress.getByName(device.getHost()).isReachable(2000);
    }

    @Override
    public DeviceInformation getDeviceInformation(final Context context) throws Exception {
        final DeviceInformation deviceInformation = new DeviceInformation();
        // Only the IP address is filled, taken as the configured host string, which may be a name
        // rather than a numeric address.
        deviceInformation.setIpAddress(device.getHost());
        return deviceInformation;
    }

    @Override
    public void setPowerStatus(boolean power) throws Exception {
        if (!power) {
            // The response body is not inspected, so only a thrown exception signals failure.
            HTTPRequest.httpRequest(String.format("http://%s:5544/power/off", device.getHost()), "GET", null, new HashMap<String, String>() {{
                put("User-Agent", "TEOS Manage");
            }}, null);
        } else {
            // Wake-on-LAN uses the "mac_address" protocol extra.
            WakeOnLan.wakeOnLan(
                    device.getProtocolExtras().get("mac_address"),
                    Inet4Address.getByName(device.getHost())
            );
        }
    }

    @Override
    public void reboot() throws IOException {
        // Same port and User-Agent header as the power-off request; the response is likewise
        // ignored.
        HTTPRequest.httpRequest(String.format("http://%s:5544/reboot", device.getHost()), "GET", null, new HashMap<String, String>() {{
            put("User-Agent", "TEOS Manage");
        }}, null);
    }

    @Override
    public void setVolume(int desiredVolume) throws Exception {

    }

    @Override
    public int getVolume() throws Exception {
        return 0;
    }

    @Override
    public void increaseVolume(int amount) throws Exception {

    }

    @Override
    public void decreaseVolume(int amount) throws Exception {

    }

    @Override
    public boolean getAudioMuteStatus() throws Exception {
        return false;
    }

    @Override
    public void setAudioMute(boolean mute) throws Exception {

    }

    @Override
    public AVInput getInput() throws Exception {
        return null;
    }

    @Override
    public void setInput(AVInput input) throws Exception {

    }

    @Override
    public void setChannelUp() throws Exception {

    }

    @Override
    public void setChannelDown() throws Exception {

    }

    @Override
    public void setChannel(int channel) throws IOException {

    }

    @Override
    public ArrayList<Double> lampHours() throws IOException, JSONException {
        return null;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public void pressButton(Button button) throws Exception {

    }
}
