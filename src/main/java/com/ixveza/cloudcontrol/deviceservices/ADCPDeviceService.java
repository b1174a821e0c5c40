package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.conversions.ByteArrayConversion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Talks ADCP to projectors over one TCP connection that is opened and authenticated in the
 * constructor and kept until close(). Each command is one line, answered by one line.
 */
public class ADCPDeviceService extends DeviceService {
    private static final int ADCP_PORT = 53595;
    private final String host;
    private final String passWord;
    private Socket connection;
    private BufferedReader reader;
    private OutputStream outputStream;
    /**
     * False when the device answered the authentication with err_auth. Every command then throws
     * a SecurityException, as PJLink's ERRA does.
     */
    private boolean authenticated;

    public ADCPDeviceService(Device device) throws Exception {
        String password = device.getProtocolExtras().get("password");
        this.host = device.getHost();
        this.passWord = password == null ? "" : password;
        this.connect();
    }

    private void connect() throws IOException, NoSuchAlgorithmException {
        this.connection = new Socket(this.host, ADCP_PORT);
        this.reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
        this.outputStream = connection.getOutputStream();

        String greeting = reader.readLine();
        if (greeting == null) {
            throw new IOException("Could not get ADCP greeting");
        }
        if (greeting.equals("NOKEY")) {
            authenticated = true;
            return;
        }
        // The device sends a random string; the answer is the SHA-256 of it followed by the
        // password.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((greeting + passWord).getBytes(StandardCharsets.UTF_8));
        String answer = sendLine(ByteArrayConversion.bytesToHex(hash).toLowerCase());
        authenticated = !"err_auth".equals(answer);
    }

    private String sendLine(String line) throws IOException {
        outputStream.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        outputStream.flush();
        String answer = reader.readLine();
        if (answer == null) {
            throw new IOException("ADCP connection closed");
        }
        return answer.trim();
    }

    /**
     * Sends a command and returns its answer without surrounding quotes. An answer starting with
     * "err_" throws.
     */
    private String command(String command) throws IOException {
        if (!authenticated) {
            throw new SecurityException("Invalid ADCP password");
        }
        String answer = sendLine(command);
        if (answer.startsWith("err_")) {
            throw new IOException("ADCP error for " + command + ": " + answer);
        }
        if (answer.length() >= 2 && answer.startsWith("\"") && answer.endsWith("\"")) {
            return answer.substring(1, answer.length() - 1);
        }
        return answer;
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        String status = command("power_status ?");
        switch (status) {
            case "on":
            case "startup":
                return true;
            case "standby":
            case "cooling1":
            case "cooling2":
            case "saving_standby":
                return false;
            default:
                throw new UnsupportedOperationException("Unknown ADCP power status: " + status);
        }
    }

    @Override
    public void setPowerStatus(boolean powerStatus) throws Exception {
        command(powerStatus ? "power \"on\"" : "power \"off\"");
    }

    @Override
    public void setInput(AVInput avInput) throws Exception {
        String input;
        switch (avInput) {
            case HDMI_1:
                input = "hdmi1";
                break;
            case HDMI_2:
                input = "hdmi2";
                break;
            case VIDEO:
                input = "video1";
                break;
            case SVIDEO:
                input = "svideo1";
                break;
            case PC_DSUB:
                input = "rgb1";
                break;
            case PC_DVI:
                input = "dvi1";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + avInput);
        }
        command("input \"" + input + "\"");
    }

    @Override
    public AVInput getInput() throws Exception {
        String input = command("input ?");
        switch (input) {
            case "hdmi1":
                return AVInput.HDMI_1;
            case "hdmi2":
                return AVInput.HDMI_2;
            case "video1":
                return AVInput.VIDEO;
            case "svideo1":
                return AVInput.SVIDEO;
            case "rgb1":
                return AVInput.PC_DSUB;
            case "dvi1":
                return AVInput.PC_DVI;
            default:
                throw new UnsupportedOperationException("Unknown ADCP input: " + input);
        }
    }

    @Override
    public ArrayList<Double> lampHours() throws IOException, JSONException {
        ArrayList<Double> hours = new ArrayList<>();
        JSONArray timers = new JSONArray(command("timer ?"));
        for (int i = 0; i < timers.length(); i++) {
            if (timers.getJSONObject(i).has("light_src")) {
                hours.add(timers.getJSONObject(i).getDouble("light_src"));
            }
        }
        return hours;
    }

    @Override
    public DeviceInformation getDeviceInformation(Context context) throws Exception {
        DeviceInformation deviceInformation = new DeviceInformation();
        deviceInformation.setDeviceModel(command("modelname ?"));
        deviceInformation.setSerialNumber(command("serialnum ?"));
        deviceInformation.setMACAddress(command("mac_address ?"));
        deviceInformation.setFirmwareVersion(command("version ?"));
        deviceInformation.setDeviceBrand("Sony");
        deviceInformation.setIpAddress(this.host);
        return deviceInformation;
    }

    @Override
    public void setAudioMute(boolean mute) {
        throw new UnsupportedOperationException("ADCP audio mute is not supported.");
    }

    @Override
    public boolean getAudioMuteStatus() {
        throw new UnsupportedOperationException("ADCP audio mute is not supported.");
    }

    @Override
    public void setVolume(int volume) {
        throw new UnsupportedOperationException("ADCP volume is not supported.");
    }

    @Override
    public int getVolume() {
        throw new UnsupportedOperationException("ADCP volume is not supported.");
    }

    @Override
    public void increaseVolume(int volumeDifference) {
        throw new UnsupportedOperationException("ADCP volume is not supported.");
    }

    @Override
    public void decreaseVolume(int volumeDifference) {
        throw new UnsupportedOperationException("ADCP volume is not supported.");
    }

    @Override
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("Projectors do not support channels.");
    }

    @Override
    public void setChannelUp() {
        throw new UnsupportedOperationException("Projectors do not support channels.");
    }

    @Override
    public void setChannelDown() {
        throw new UnsupportedOperationException("Projectors do not support channels.");
    }

    @Override
    public void reboot() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void pressButton(Button button) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws IOException {
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }
}
