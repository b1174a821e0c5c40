package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.BuildConfig;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.modifiers.StringModifiers;
import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls Sony Bravia displays through their JSON REST API and the simple IP control TCP socket.
 */
public class BraviaDeviceService extends AndroidDeviceService {
    private final String host;

    /**
     * Activity URI that startSignageApp passes to setActiveApp as the app to launch.
     */
    private static final String TEOS_SIGNAGE_URI =
            "com.sony.dtv.com.teos.manage.com.tdmsignage.tdmsignage.MainActivity";

    /**
     * The host is copied once here, so this instance keeps the value the Device had at
     * construction.
     */
    public BraviaDeviceService(Device device) {
        super(device);
        this.host = device.getHost();
    }

    /**
     * Always throws, since these displays report no lamp hours; callers must not expect a list
     * back.
     */
    @Override
    public ArrayList<Double> lampHours() {
        throw new UnsupportedOperationException("Sony display's are not projectors and therefore do not register their lamp hours.");
    }

    /**
     * Sends getPowerStatus to /sony/system and reads result[0].status, mapping "active" to true
     * and "standby" to false; any other status throws UnsupportedOperationException. An
     * IOException whose message contains "403" becomes a SecurityException, so callers can tell a
     * refused request from an unreachable display; other IOExceptions pass through unchanged.
     */
    @Override
    /**
     * Bravia devices report their power status as either "active" or "standby".
     */
    public boolean getPowerStatus() throws Exception {
        boolean powerStatus;

        String braviaPowerRequest = "{\"method\":\"getPowerStatus\",\"id\":50,\"params\":[],\"version\":\"1.0\"}";
        String uri = String.format("http://%s/sony/system", host);
        try {
            String status =
                    new JSONObject(HTTPRequest.httpRequest(uri, "POST", braviaPowerRequest))
                    .getJSONArray("result").getJSONObject(0).getString("status");
            System.out.println(status);

            if(status.equals("active")){
                powerStatus = true;
            }else if(status.equals("standby")){
                powerStatus = false;
            }else{
                throw new UnsupportedOperationException("Unknown power state "+ status + ".");
            }
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains("403")) {
                throw new SecurityException();
            } else {
                throw e;
            }
        }
        return powerStatus;
    }

    /**
     * Sends the *SEAMUT query and compares the whole reply, trailing newline included, with two
     * exact strings: a final digit 0 means not muted, and 1 means muted. Any other reply throws
     * UnsupportedOperationException. The mute state is read over TCP here, while setAudioMute
     * writes it over HTTP.
     */
    @Override
    /**
     * Queries the mute status over the simple IP control TCP socket.
     */
    public boolean getAudioMuteStatus() throws IOException {
        boolean isAudioMuted;

        String sonyGetAudioMuteStatus = "*SEAMUT################\n";
        String responseSonyAudioMuteStatus = sendSingleBraviaTCPRequest(sonyGetAudioMuteStatus);

        if(responseSonyAudioMuteStatus.equals("*SAAMUT0000000000000000\n")){
            isAudioMuted = false;
        }else if(responseSonyAudioMuteStatus.equals("*SAAMUT0000000000000001\n")){
            isAudioMuted = true;
        }else{
            throw new UnsupportedOperationException("Not a valid mute status has been retrieved: "+ responseSonyAudioMuteStatus +" .");
        }

        return isAudioMuted;
    }

    /**
     * Needs two requests. getPlayingContentInfo names the playing source URI, which is mapped to
     * an AVInput; an unknown URI throws before the second request is sent.
     * getCurrentExternalInputsStatus then lists the status of each external input. For example, a
     * playing "extInput:hdmi?port=2" whose list entry has status "true" returns HDMI_2, while
     * status "false" or no matching entry returns null.
     */
    @Override
    /**
     * Returns the playing external input, or null when nothing is playing or the input is not active.
     * @throws UnsupportedOperationException An unknown input is playing.
     */
    public AVInput getInput() throws IOException, JSONException {
        AVInput avInput = null;

        String uri = String.format("http://%s/sony/avContent", host);
        String braviaGetOutputRequest = "{\"method\":\"getPlayingContentInfo\",\"id\":103,\"params\":[],\"version\":\"1.0\"}";

        // Stays false unless the matching list entry says "true", so an input missing from the
        // list counts as inactive.
        boolean isActive = false;
        JSONObject getPlayingOutputJSONResponse = new JSONObject(HTTPRequest.httpRequest(uri, "POST", braviaGetOutputRequest));
        if(getPlayingOutputJSONResponse.has("error")){
            return null;
        }else{
            String outputURI = getPlayingOutputJSONResponse.getJSONArray("result").getJSONObject(0).getString("uri");

            switch(outputURI){
                case "extInput:hdmi?port=1":
                    avInput = AVInput.HDMI_1;
                    break;
                case "extInput:hdmi?port=2":
                    avInput = AVInput.HDMI_2;
                    break;
                case "extInput:hdmi?port=3":
                    avInput = AVInput.HDMI_3;
                    break;
                case "extInput:hdmi?port=4":
                    avInput = AVInput.HDMI_4;
                    break;
                case "extInput:composite?port=1":
                    avInput = AVInput.AV_1;
                    break;
                case "extInput:composite?port=2":
                    avInput = AVInput.AV_2;
                    break;
                case "extInput:dsub?port=1":
                    avInput = AVInput.PC_DSUB;
                    break;
                default:
                    throw new UnsupportedOperationException("Not a valid input type: "+ outputURI);
            }

            /* The input only counts when its status in the external inputs list is "true". */
            String getSourceRequest =
                    String.format("{\"method\":\"%s\",\"id\":%s,\"params\":[],\"version\":\"%s\"}", "getCurrentExternalInputsStatus", 105, "1.1");
            uri = String.format("http://%s/sony/avContent", host);

            JSONObject getSourceJSONResponse =
                    new JSONObject(HTTPRequest.httpRequest(uri, "POST", getSourceRequest));
            // Entries come from the first inner array of result; each is read for a uri and a
            // status string.
            JSONArray responseArray = getSourceJSONResponse.getJSONArray("result").getJSONArray(0);

            for(int i = 0; i < responseArray.length(); i++){
                JSONObject externalInputItem = responseArray.getJSONObject(i);
                String activeInputURI = externalInputItem.getString("uri");

                // Stops at the first entry whose URI equals the playing one, so any later entry
                // with the same URI is ignored.
                if(activeInputURI.equals(outputURI)){
                    String isActiveString = externalInputItem.getString("status");
                    if(isActiveString.equals("true")) {
                        isActive = true;
                    }else{
                        isActive = false;
                    }
                    break;
                }
            }

            /* An input that is not listed or not active gives null. */
            if(!isActive){
                avInput = null;
            }
        }

        return avInput;
    }

    /**
     * Reads result[0][0].volume from getVolumeInformation, so the value belongs to whichever
     * output the display lists first. A missing key throws JSONException.
     */
    @Override
    public int getVolume() throws Exception {
        String uri = String.format("http://%s/sony/audio", host);
        String braviaGetVolumeRequest = "{\"method\":\"getVolumeInformation\",\"id\":33,\"params\":[],\"version\":\"1.0\"}";

        JSONObject volumeJSON = new JSONObject(HTTPRequest.httpRequest(uri, "POST", braviaGetVolumeRequest));
        return volumeJSON.getJSONArray("result").getJSONArray(0).getJSONObject(0)
                .getInt("volume");
    }

    /**
     * Scans every installed package and copies the versionName of the three known package names
     * into deviceInformation; an absent package leaves its field unset. Packages are listed for
     * the machine running this code, so the result matches the display only when the code runs on
     * it.
     */
    public void getAppVersionsViaPackageManager(Context context, DeviceInformation deviceInformation) {
        List<PackageInfo> packageInfoList =
                context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        for(PackageInfo packageInfo : packageInfoList){
            switch (packageInfo.packageName){
                case "com.ixveza.manage":
                    deviceInformation.setTeosSignageVersion(packageInfo.versionName);
                    break;
                case "com.ixveza.teoscontrol":
                    deviceInformation.setTeosControlVersion(packageInfo.versionName);
                    break;
                case "com.tdmsignage.teosconnect":
                    deviceInformation.setTeosConnectVersion(packageInfo.versionName);
                    break;
            }
        }
    }

    /**
     * Each version is fetched in its own try block, so one failed lookup does not stop the others;
     * a failure just leaves that field unset.
     */
    public void getAppVersionsViaNetwork(DeviceInformation deviceInformation) {
        try {
            deviceInformation.setTeosSignageVersion(teosSignageVersion());
        } catch (Exception ignored) {
        }
        try {
            deviceInformation.setTeosConnectVersion(teosConnectVersion());
        } catch (Exception ignored) {
        }
        try {
            deviceInformation.setTeosControlVersion(teosControlVersion());
        } catch (Exception ignored) {
        }
    }

    /**
     * System information is required: a failed request, or a missing macAddr, model, language or
     * serial key, ends the method with an exception. The firmware and app versions are optional
     * and their failures are swallowed, so those fields may stay unset in the returned object.
     */
    @Override
    public DeviceInformation getDeviceInformation(Context applicationContext) throws IOException, JSONException {
        String uri = String.format("http://%s/sony/system", host);
        String braviaGetSystemInformationRequest = "{\"method\":\"getSystemInformation\",\"id\":33,\"params\":[],\"version\":\"1.0\"}";

        String responseBody = HTTPRequest.httpRequest(uri, "POST", braviaGetSystemInformationRequest);
        JSONObject result = new JSONObject(responseBody).getJSONArray("result").getJSONObject(0);

        DeviceInformation deviceInformation = new DeviceInformation();
        deviceInformation.setMACAddress(result.getString("macAddr"));
        deviceInformation.setDeviceBrand("Sony");
        deviceInformation.setDeviceModel(result.getString("model"));
        deviceInformation.setLanguage(result.getString("language"));
        deviceInformation.setSerialNumber(result.getString("serial"));

        /* Get firmware version. We ignore possible exceptions. */
        try {
            // Firmware data comes from a separate service on port 20335 of the same host, which
            // answers with a JSON object holding "version".
            uri = String.format("http://%s:20335/firmware/api/v1/information", host);
            String firmwareVersionResponse = HTTPRequest.httpRequest(uri, "GET", null);
            String firmwareVersion = new JSONObject(firmwareVersionResponse).getString("version");
            deviceInformation.setFirmwareVersion(firmwareVersion);
        } catch (Exception ignored) {
        }

        // Only these two exact host strings select the local path; any other name for the local
        // machine takes the network path.
        if (host.equals("localhost") || host.equals("127.0.0.1")) {
            /* Running on the panel itself, so the app versions come from the package manager. */
            getAppVersionsViaPackageManager(applicationContext, deviceInformation);
            // Version of the app running this code, which matches the display only on this local
            // path.
            deviceInformation.setTeosCloudControlVersion(BuildConfig.VERSION_NAME);

            /* This is simply the location where we execute at. */
            deviceInformation.setIpAddress(getDevice().getLocalIpAddress());
        } else {
            getAppVersionsViaNetwork(deviceInformation);
            // For a remote display, the configured host doubles as its address, whether it is a
            // name or a numeric IP.
            deviceInformation.setIpAddress(host);
        }
        return deviceInformation;
    }

    /**
     * Maps each supported AVInput to the same extInput URI that getInput recognizes, then sends
     * setPlayContent to /sony/avContent. Any other enum value throws before a request is sent, and
     * a null inputType throws NullPointerException at the switch.
     */
    @Override
    /**
     * Switches to the given external input.
     * @param inputType The input to switch to.
     * @throws UnsupportedOperationException The input specified is not supported.
     */
    public void setInput(AVInput inputType) throws Exception {
        String uri = String.format("http://%s/sony/avContent", host);
        String targetInput;
        switch(inputType){
            case HDMI_1:
                targetInput = "extInput:hdmi?port=1";
                break;
            case HDMI_2:
                targetInput = "extInput:hdmi?port=2";
                break;
            case HDMI_3:
                targetInput = "extInput:hdmi?port=3";
                break;
            case HDMI_4:
                targetInput = "extInput:hdmi?port=4";
                break;
            case AV_1:
                targetInput = "extInput:composite?port=1";
                break;
            case AV_2:
                targetInput = "extInput:composite?port=2";
                break;
            case PC_DSUB:
                targetInput = "extInput:dsub?port=1";
                break;
            default:
                throw new UnsupportedOperationException("Unknown input type.");
        }

        String setInputRequest =
                String.format("{\"method\":\"%s\",\"id\":%s,\"params\":[{\"uri\":\"%s\"}],\"version\":\"%s\"}",
                "setPlayContent", 101, targetInput, "1.0");

        HTTPRequest.httpRequest(uri, "POST", setInputRequest);
    }

    @Override
    public void setAudioMute(boolean audioMute) throws Exception {
        String uri = String.format("http://%s/sony/audio", host);
        // The boolean is written as a bare JSON value; for example, setAudioMute(true) sends
        // {"status":true}.
        String setAudioMuteRequest = String.format("{\"method\":\"%s\",\"id\":%s,\"params\":[{\"status\":%s}],\"version\":\"1.0\"}", "setAudioMute", 601, audioMute);

        HTTPRequest.httpRequest(uri, "POST", setAudioMuteRequest);
    }

    /**
     * Locale.ROOT keeps %d in ASCII digits whatever the default locale. For example, setVolume(30)
     * sends setAudioVolume version 1.2 with "volume":"30", ui "on" and target "speaker".
     */
    @Override
    /** The Bravia API takes the volume as a string parameter. */
    public void setVolume(int percentage) throws Exception {
        String uri = String.format("http://%s/sony/audio", host);
        String setAudioVolumeRequest =
                String.format(Locale.ROOT,"{\"method\":\"%s\",\"id\":%s,\"params\":[{\"volume\":\"%d\",\"ui\":\"on\",\"target\":\"speaker\"}],\"version\":\"1.2\"}",
                "setAudioVolume", 98, percentage);

        HTTPRequest.httpRequest(uri, "POST", setAudioVolumeRequest);
    }

    /**
     * Same request as setVolume, but the value carries a plus sign and asks for a relative step:
     * increaseVolume(5) sends "volume":"+5".
     */
    @Override
    public void increaseVolume(int percentage) throws Exception {
        String uri = String.format("http://%s/sony/audio", host);
        String setAudioVolumeRequest =
                String.format(Locale.ROOT,"{\"method\":\"%s\",\"id\":%s,\"params\":[{\"volume\":\"+%d\",\"ui\":\"on\",\"target\":\"speaker\"}],\"version\":\"1.2\"}",
                "setAudioVolume", 98, percentage);

        HTTPRequest.httpRequest(uri, "POST", setAudioVolumeRequest);
    }

    /**
     * Mirror of increaseVolume with a minus sign: decreaseVolume(5) sends "volume":"-5".
     */
    @Override
    public void decreaseVolume(int percentage) throws Exception {
        String uri = String.format("http://%s/sony/audio", host);
        String setAudioVolumeRequest =
                String.format(Locale.ROOT,"{\"method\":\"%s\",\"id\":%s,\"params\":[{\"volume\":\"-%d\",\"ui\":\"on\",\"target\":\"speaker\"}],\"version\":\"1.2\"}",
                "setAudioVolume", 98, percentage);

        HTTPRequest.httpRequest(uri, "POST", setAudioVolumeRequest);
    }

    /**
     * Sends setPowerStatus with the boolean written as a bare JSON true or false.
     */
    @Override
    public void setPowerStatus(boolean powered) throws Exception {
        String uri = String.format("http://%s/sony/system", host);
        String setPowerStatusRequest = String.format("{\"method\":\"%s\",\"id\":%s,\"params\":[{\"status\":%s}],\"version\":\"1.0\"}", "setPowerStatus", 55, powered);

        HTTPRequest.httpRequest(uri, "POST", setPowerStatusRequest);
    }

    /**
     * Sends requestReboot; the response body is discarded.
     */
    @Override
    public void reboot() throws Exception {
        String uri = String.format("http://%s/sony/system", host);
        String rebootRequest = "{\"method\":\"requestReboot\",\"id\":10,\"params\":[],\"version\":\"1.0\"}";

        HTTPRequest.httpRequest(uri, "POST", rebootRequest);
    }

    @Override
    /** Setting channels is not supported in Sony by API. */
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("Sony does not support setting the channel.");
    }

    /**
     * Channel steps go through the IR button path, so they depend on the TCP socket rather than
     * the JSON API.
     */
    @Override
    public void setChannelUp() throws Exception {
        pressButton(Button.CHANNEL_UP);
    }

    @Override
    public void setChannelDown() throws Exception {
        pressButton(Button.CHANNEL_DOWN);
    }

    @Override
    protected void startSignageApp(String launchParameters) throws IOException {
        startAndroidApp(TEOS_SIGNAGE_URI, launchParameters);
    }

    /**
     * Sends setActiveApp to /sony/appControl with appUri and params placed verbatim inside JSON
     * string literals, so neither may contain unescaped quotes or backslashes.
     */
    @Override
    public void startAndroidApp(String appUri, String params) throws IOException {
        String uri = String.format("http://%s/sony/appControl", host);
        String startAppRequest =
                String.format(
                        "{\"method\":\"%s\",\"id\":%s,\"params\":[{\"uri\":\"%s\",\"data\":\"%s\"}],\"version\":\"1.0\"}",
                        "setActiveApp", 101, appUri, params);

        HTTPRequest.httpRequest(uri, "POST", startAppRequest);
    }

    /**
     * Maps each supported Button to a two-digit IRCC code; any other value throws
     * IllegalStateException before the socket is opened.
     */
    @Override
    public void pressButton(Button button) throws Exception {
        String buttonCode;
        switch (button) {
            case HOME:
                buttonCode = "06";
                break;
            case BACK:
                buttonCode = "08";
                break;
            case UP:
                buttonCode = "09";
                break;
            case DOWN:
                buttonCode = "10";
                break;
            case RIGHT:
                buttonCode = "11";
                break;
            case LEFT:
                buttonCode = "12";
                break;
            case CONFIRM:
                buttonCode = "13";
                break;
            case CHANNEL_UP:
                buttonCode = "33";
                break;
            case CHANNEL_DOWN:
                buttonCode = "34";
                break;
            case MUTE:
                buttonCode = "32";
                break;
            case YELLOW:
                buttonCode = "16";
                break;
            case BLUE:
                buttonCode = "17";
                break;
            case RED:
                buttonCode = "14";
                break;
            case GREEN:
                buttonCode = "15";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + button + ".");
        }

        // The IR code is sent over the TCP socket; a reply of all zeros means success.
        String IRCCRequest = "*SCIRCC" + StringModifiers.padLeftZerosUpToLength(buttonCode, 16) + "\n";
        // The command is *SCIRCC, then the code left-padded with zeros to 16 characters, then a
        // newline; HOME gives *SCIRCC0000000000000006, the same 24 bytes as a reply.
        String responseBraviaIRCC = sendSingleBraviaTCPRequest(IRCCRequest);

        // An exact match is required, so any other reply raises IOException even though the
        // display did answer.
        if(!responseBraviaIRCC.equals("*SAIRCC0000000000000000\n")){
            throw new java.io.IOException("Invalid signal received.");
        }
    }

    /**
     * Asks the local firmware service to fetch the firmware at the given path on the TEOS base URL and update.
     */
    public void updateFirmware(String connectUrl, int dryRun) throws IOException {
        String uri = getDevice().getTeosManageSettings().getTeosBaseUrl() + connectUrl;
        String psk = getDevice().getProtocolExtras().get("ip_control_psk");
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("url", uri);
            jObject.put("update", true);
            jObject.put("dryRun", dryRun);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> properties = new HashMap<>();
        // The X-Auth-PSK header is added only when the device has an ip_control_psk extra;
        // otherwise the request is sent without it.
        if (psk != null) {
            properties.put("X-Auth-PSK", psk);
        }
        String uri2 = "http://127.0.0.1:20335/firmware/api/v1/requests";
        String response = HTTPRequest.httpRequest(uri2, "POST", jObject.toString(), properties,
                "application/json");
        // The response is only logged, not parsed; the request state can be fetched afterwards
        // with getFirmwareUpdateState.
        Log.d("BraviaDeviceService", "Update firmware response: " + response);
    }

    /**
     * Returns the raw body of a GET on the same local requests endpoint, leaving parsing to the
     * caller.
     */
    public String getFirmwareUpdateState() throws IOException {
        return HTTPRequest.httpRequest("http://127.0.0.1:20335/firmware/api/v1/requests", "GET",
                null);
    }

    /**
     * One firmware request entry with public fields for callers to fill; instances sort by
     * ascending id.
     */
    public static class FirmwareUpdate implements Comparable<FirmwareUpdate> {
        public int id;
        public String state;
        public String fileName;
        public int dryRun;

        @Override
        public int compareTo(FirmwareUpdate firmwareUpdate) {
            // Integer.compare avoids the overflow that subtracting the ids could cause when they
            // lie far apart.
            return Integer.compare(this.id, firmwareUpdate.id);
        }
    }

    /**
     * Sends one command over the simple IP control TCP socket and reads the 24 byte reply.
     * @param command The command, like *SEAMUT################\n.
     * @return The reply of the device.
     * @throws java.io.IOException When the device cannot be reached or the reply has an invalid length.
     */
    private String sendSingleBraviaTCPRequest(String command) throws IOException {
        /* A new socket is opened for every command, and closed also when the write or read throws. */
        int bytesReadBraviaCount;
        // Sized to the fixed 24-byte frame: a 7-character header, 16 data characters and a
        // newline.
        byte[] inputBuffer = new byte[24];

        // Connects to port 20060 on the same host the HTTP calls use.
        try (Socket singleIRCCCommandSocket = new Socket(this.host, 20060)) {
            InputStream socketInputStream = singleIRCCCommandSocket.getInputStream();
            OutputStream socketOutputStream = singleIRCCCommandSocket.getOutputStream();

            socketOutputStream.write(command.getBytes(StandardCharsets.UTF_8));
            socketOutputStream.flush();

            // Only one read is made, so the count is whatever arrived in that call; -1 at end of
            // stream, or a reply delivered in pieces, fails the length check below.
            bytesReadBraviaCount = socketInputStream.read(inputBuffer, 0, 24);
            socketOutputStream.close();
            socketInputStream.close();
        }

        if(bytesReadBraviaCount != 24){
            throw new IOException("Signal received is of invalid length, expected 24 got:"+ bytesReadBraviaCount +".");
        }

        // Decoded as UTF-8 and returned with its trailing newline, which callers include in their
        // exact comparisons.
        return new String(inputBuffer, StandardCharsets.UTF_8);
    }

    /**
     * Any completed getSystemInformation request counts as reachable; the response body is not
     * inspected. An IOException mentioning 403 escapes as a SecurityException instead of returning
     * false, so callers can tell refused access from a missing display; every other failure gives
     * false.
     */
    @Override
    public boolean noOp(){
        boolean result;

        try{
            HTTPRequest.httpRequest(String.format("http://%s/sony/system", host), "POST",
                    "{\"method\":\"getSystemInformation\",\"id\":33,\"params\":[],\"version\":\"1.0\"}");
            result = true;
        }catch( IOException braviaIOException) {
            if (braviaIOException.getMessage() != null
                    && braviaIOException.getMessage().contains("403")) {
                throw new SecurityException();
            } else {
                result = false;
            }
        }catch (Exception braviaException){
            result = false;
        }

        return result;
    }

    /**
     * Nothing to release, since no socket or connection is kept in a field between calls.
     */
    @Override
    public void close() {

    }
}
