package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.networking.UnsafeHTTPSRequest;
import com.ixveza.cloudcontrol.utilities.security.BasicBase64Credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls Barco devices through their HTTPS REST API (API version 1) using basic authentication.
 */
public class BarcoDeviceService extends DeviceService {
    private int port;
    private String credentials;
    private String minimumAPIVersion;
    private String ipAddress;

    public BarcoDeviceService(Device device) {
        this.ipAddress = device.getHost();
        String username = device.getProtocolExtras().get("username");
        String password = device.getProtocolExtras().get("password");
        if(device.getProtocolExtras().containsKey("APIVersion")){
            this.minimumAPIVersion = device.getProtocolExtras().get("APIVersion");
        }else{
            minimumAPIVersion = "1.0";
        }
        credentials = BasicBase64Credentials.usernamePasswordBase64Encoder(username, password);
        port = 4001;
    }

    @Override
    public ArrayList<Double> lampHours(){
        throw new UnsupportedOperationException("Barco devices are not projectors and do not use lamps.");
    }

    @Override
    public void reboot() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    /**
     * Returns true when the display is not in standby.
     */
    public boolean getPowerStatus() throws Exception {
        String responseBody = UnsafeHTTPSRequest.unSafeHTTPSRequest(String.format("https://%s:%s/v%s/Display/StandbyState", this.ipAddress, this.port, this.minimumAPIVersion), "GET", null, Collections.singletonMap("Authorization", "Basic "+ this.credentials), "application/json");
        return !(new JSONObject(responseBody)).getJSONObject("data").getBoolean("value");
    }

    @Override
    public DeviceInformation getDeviceInformation(Context applicationContext) throws Exception {
        DeviceInformation deviceInformation = new DeviceInformation();
        String firstPart = String.format("https://%s:%s/v%s", ipAddress, port, minimumAPIVersion);
        deviceInformation.setFirmwareVersion(makeStringOfJSONObjectValue(UnsafeHTTPSRequest.unSafeHTTPSRequest(firstPart + "/Software/FirmwareVersion", "GET", null, Collections.singletonMap("Authorization", "Basic "+ credentials), "application/json")));
        deviceInformation.setIpAddress(ipAddress);
        deviceInformation.setMACAddress(makeStringOfJSONObjectValue(UnsafeHTTPSRequest.unSafeHTTPSRequest(firstPart + "/Network/Wlan/MacAddress", "GET", null, Collections.singletonMap("Authorization", "Basic "+ credentials), "application/json")));
        deviceInformation.setSerialNumber(makeStringOfJSONObjectValue(UnsafeHTTPSRequest.unSafeHTTPSRequest(firstPart + "/DeviceInfo/SerialNumber", "GET", null, Collections.singletonMap("Authorization", "Basic "+ credentials), "application/json")));
        deviceInformation.setDeviceModel(makeStringOfJSONObjectValue(UnsafeHTTPSRequest.unSafeHTTPSRequest(firstPart + "/DeviceInfo/ArticleNumber", "GET", null, Collections.singletonMap("Authorization", "Basic "+ credentials), "application/json")));
        deviceInformation.setLanguage(makeStringOfJSONObjectValue(UnsafeHTTPSRequest.unSafeHTTPSRequest(firstPart + "/OnScreenText/Language", "GET", null, Collections.singletonMap("Authorization", "Basic "+ credentials), "application/json")));
        deviceInformation.setDeviceBrand("Barco");

        return deviceInformation;
    }

    /**
     * Makes a string of the value of a JSONObject that Barco devices give us.
     * @param json The JSON that barco devices give us.
     * @return A String of the value of that JSON, or the given text itself if it is not valid JSON.
     * @throws NullPointerException if the argument is null.
     */
    private String makeStringOfJSONObjectValue(String json){
        Objects.requireNonNull(json, "A null value was given as information which is not valid device information.");

        try{
            json = (new JSONObject(json)).getJSONObject("data").get("value").toString();
        }catch(JSONException jsonException){
            System.out.println("An invalid JSON was provided to retrieve the Barco Device information:"+ json +".");
            jsonException.printStackTrace();
        }

        return json;
    }

    @Override
    /*
     * Returns the current audio mute status, which is the inverse of the audio enabled state.
     */
    public boolean getAudioMuteStatus() throws Exception {
        String responseBody = UnsafeHTTPSRequest.unSafeHTTPSRequest(String.format("https://%s:%s/v%s/Audio/Enabled", this.ipAddress, this.port, this.minimumAPIVersion), "GET", null, Collections.singletonMap("Authorization", "Basic "+ this.credentials), "application/json");
        return !(new JSONObject(responseBody)).getJSONObject("data").getBoolean("value");
    }

    @Override
    /**
     * Maps the port of the first output table entry to an input.
     * @throws UnsupportedOperationException When the port is neither HDMI nor HDMI2.
     */
    public AVInput getInput() throws Exception {
        String responseBody = UnsafeHTTPSRequest.unSafeHTTPSRequest(String.format("https://%s:%s/v%s/Display/OutputTable/1/Port", this.ipAddress, this.port, this.minimumAPIVersion), "GET", null, Collections.singletonMap("Authorization", "Basic "+ this.credentials), "application/json");
        String value = makeStringOfJSONObjectValue(responseBody);
        AVInput avInput;
        if ("HDMI".equals(value)){
            avInput = AVInput.HDMI_1;
        }else{
            if ("HDMI2".equals(value)){
                avInput = AVInput.HDMI_2;
            }else{
                throw new UnsupportedOperationException("Error unknown output"+ value);
            }
        }
        return avInput;
    }

    @Override
    public void setInput(AVInput inputType) {
        throw new UnsupportedOperationException("Barco CSE-200 devices do not support changing HDMI outputs (there is only one).");
    }

    @Override
    /** API version 1 does not support getting the current volume. */
    public int getVolume() {
        throw new UnsupportedOperationException("Barco API version 1 devices do not support getVolume.");
    }

    @Override
    /**
     * Muting is done by disabling the audio.
     */
    public void setAudioMute(boolean audioMute) throws Exception {
        String requestBody;
        if(!audioMute) {
            requestBody = String.format("value=%s", true);
        }else{
            requestBody = String.format("value=%s", false);
        }

        UnsafeHTTPSRequest.unSafeHTTPSRequest(String.format("https://%s:%s/v%s/Audio/Enabled", this.ipAddress, this.port, this.minimumAPIVersion), "PUT", requestBody, Collections.singletonMap("Authorization", "Basic "+ this.credentials), "application/x-www-form-urlencoded");
    }

    @Override
    /** API version 1 does not allow for setting the volume. */
    public void setVolume(int percentage) {
        throw new UnsupportedOperationException("Barco API version 1 devices do not support setVolume.");
    }

    @Override
    /** API version 1 does not allow for increasing the device's volume. */
    public void increaseVolume(int percentage) {
        throw new UnsupportedOperationException("Barco API version 1 devices do not support increaseVolume.");
    }

    @Override
    /** API version 1 does not allow for decreasing the device's volume. */
    public void decreaseVolume(int percentage) {
        throw new UnsupportedOperationException("Barco API version 1 devices do not support decreaseVolume.");
    }

    @Override
    /**
     * Powering on means leaving standby, powering off means entering standby.
     */
    public void setPowerStatus(boolean poweredOn) throws Exception {
        String requestBody;
        if(!poweredOn) {
            requestBody = String.format("value=%s", true);
        }else{
            requestBody = String.format("value=%s", false);
        }

        UnsafeHTTPSRequest.unSafeHTTPSRequest(String.format("https://%s:%s/v%s/Display/StandbyState", this.ipAddress, this.port, this.minimumAPIVersion), "PUT", requestBody, Collections.singletonMap("Authorization", "Basic "+ this.credentials), "application/x-www-form-urlencoded");
    }

    @Override
    /** Barco devices do not support TV channels. */
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("Barco API version 1 devices are not display's and therefore do not support TV channels.");
    }

    @Override
    /** Barco devices do not support TV channels. */
    public void setChannelUp() {
        throw new UnsupportedOperationException("Barco API version 1 devices are not display's and therefore do not support TV channels.");
    }

    @Override
    /** Barco devices do not support TV channels. */
    public void setChannelDown() {
        throw new UnsupportedOperationException("Barco API version 1 devices are not display's and therefore do not support TV channels.");
    }

    @Override
    public void pressButton(Button button) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {

    }
}
