/*
 * Controls an Android-based display through HTTP endpoints served by apps on the device, building
 * every URL from the held Device's host. Subclasses supply how apps are started. getDeviceState
 * probes power, input, casting and signage state in a fixed order, catching most probe failures so
 * a powered-on device still gets a state. The launch methods fill a SignageAppLaunchParameters,
 * stop the running signage app, wait, and start it again with the parameters string; launchIPTV
 * first tries a direct request and restarts only if that fails. Version, rescue and license calls
 * parse JSON replies, and two static checks probe local services on 127.0.0.1.
 */
package com.ixveza.cloudcontrol.deviceservices;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.SignageAppLaunchParameters;
import com.ixveza.cloudcontrol.TeosConnectLicenseResult;
import com.ixveza.cloudcontrol.TeosManageSettings;
import com.ixveza.cloudcontrol.devicestates.DeviceState;
import com.ixveza.cloudcontrol.devicestates.ExternalInputState;
import com.ixveza.cloudcontrol.devicestates.PowerOnState;
import com.ixveza.cloudcontrol.devicestates.Screensaver;
import com.ixveza.cloudcontrol.devicestates.StandbyState;
import com.ixveza.cloudcontrol.devicestates.TeosConnectState;
import com.ixveza.cloudcontrol.devicestates.UnknownState;
import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AndroidDeviceService extends DeviceService {
    /**
     * Source of the host for every per-device URL; fixed at construction.
     */
    private final Device device;

    AndroidDeviceService(Device device) {
        super();
        this.device = device;
    }

    Device getDevice() { return this.device; }

    public abstract void startAndroidApp(String packageName, String className) throws IOException;

    /**
     * Receives the parameters already rendered by SignageAppLaunchParameters.toString; each launch
     * method calls it right after stopSignageApp.
     */
    protected abstract void startSignageApp(String launchParameters) throws IOException;

    /**
     * Sends GET /stopapp on port 6541 and then waits 2 seconds before the caller restarts the app.
     * Network errors and interruption are ignored, so a launch still proceeds when nothing was
     * running or the app did not answer.
     */
    private void stopSignageApp() {
        try {
            HTTPRequest.httpRequest(String.format("http://%s:6541/stopapp", device.getHost()), "GET", null);
            Thread.sleep(2000);
        } catch (IOException | InterruptedException ignored) {

        }
    }

    @Override
    public DeviceState getDeviceState() throws Exception {
        if (!getPowerStatus()) {
            return new StandbyState();
        }

        try {
            // A null input means no external source is showing, so probing continues.
            AVInput currentInputValue = getInput();

            if (currentInputValue != null) {
                return new ExternalInputState(currentInputValue);
            }
        } catch (Exception e) {
            // This might not be a problem, continue.
        }

        try {
            // Casting is checked before foreground, and since both share one try, a failure in
            // isCasting also skips the foreground check.
            if (isCasting()) {
                return new TeosConnectState(true);
            }

            if (teosConnectInForeground()) {
                return new TeosConnectState(false);
            }
        } catch (Exception ignored) {

        }

        try {
            DeviceState signageStateObject = signageState();

            // A null result from signageState or an UnknownState means no usable signage state, so
            // the probe falls through to PowerOnState.
            if (signageStateObject != null && !(signageStateObject instanceof UnknownState)) {
                return signageStateObject;
            }
        } catch (Exception ignored) {

        }

        return new PowerOnState();
    }

    /**
     * As in the other launch methods, only the fields given are set; the rest keep the values the
     * SignageAppLaunchParameters constructor gives them.
     */
    public void launchWayfinding(int wayfindingSolutionId, Screensaver screensaver) throws IOException {
        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device);
        launchParameters.wayfindingSolutionId = wayfindingSolutionId;
        launchParameters.screensaver = screensaver;

        stopSignageApp();
        startSignageApp(launchParameters.toString());
    }

    public void launchReception(int presentationId, Screensaver screensaver) throws IOException {
        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device);
        launchParameters.presentationId = presentationId;
        launchParameters.screensaver = screensaver;

        stopSignageApp();
        startSignageApp(launchParameters.toString());
    }

    public void launchSignageSolution(int presentationId, Screensaver screensaver, boolean isMeetingRoom) throws IOException {
        // Passes isMeetingRoom to the constructor, whereas launchRoomBooking and launchRoomControl
        // set the isMeetingRoom field to true after construction.
        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device, isMeetingRoom);
        launchParameters.presentationId = presentationId;
        launchParameters.screensaver = screensaver;

        stopSignageApp();
        startSignageApp(launchParameters.toString());
    }

    public void launchIPTV(int presentationId, int iptvTemplate, String iptvChannelUrl1, String iptvChannelUrl2, boolean muteIptv) throws IOException {
        // A direct startiptv request is tried first without stopping the app. Any exception, from
        // encoding or from the request, falls through to a full stop and restart carrying the same
        // values as parameters.
        try {
            // Locale.ROOT keeps %d output as ASCII digits whatever the default locale is. Channel
            // URLs are encoded, so their own query stays in the parameter.
            final String startIptvUrl = String.format(Locale.ROOT, "http://%s:6541/startiptv?presentationId=%d&template=%d&url1=%s&url2=%s&muted=%s",
                    device.getHost(),
                    presentationId,
                    iptvTemplate,
                    URLEncoder.encode(iptvChannelUrl1, "utf-8"),
                    URLEncoder.encode(iptvChannelUrl2, "utf-8"),
                    muteIptv ? "true" : "false");

            HTTPRequest.httpRequest(startIptvUrl, "GET", null);
        } catch (Exception e) {
            // Exceptions thrown by this fallback are not caught and reach the caller.
            final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device);
            launchParameters.presentationId = presentationId;
            launchParameters.iptvTemplate = iptvTemplate;
            launchParameters.iptvChannelUrl1 = iptvChannelUrl1;
            launchParameters.iptvChannelUrl2 = iptvChannelUrl2;
            launchParameters.muteIptv = muteIptv;

            stopSignageApp();
            startSignageApp(launchParameters.toString());
        }
    }

    public void launchSurvey(int presentationId, Screensaver screensaver) throws IOException {
        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device);
        launchParameters.presentationId = presentationId;
        launchParameters.screensaver = screensaver;

        stopSignageApp();
        startSignageApp(launchParameters.toString());
    }

    /**
     * Sets both the meeting-room flag and the room data source on top of the common presentation
     * and screensaver fields.
     */
    public void launchRoomBooking(int presentationId, int meetingRoomSourceId, Screensaver screensaver) throws IOException {
        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device);
        launchParameters.presentationId = presentationId;
        launchParameters.screensaver = screensaver;
        launchParameters.isMeetingRoom = true;
        launchParameters.meetingRoomDatasourceId = meetingRoomSourceId;

        stopSignageApp();
        startSignageApp(launchParameters.toString());

    }

    public void launchClassCheckIn(int presentationId, Screensaver screensaver) throws IOException {
        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device);
        launchParameters.presentationId = presentationId;
        launchParameters.screensaver = screensaver;

        stopSignageApp();
        startSignageApp(launchParameters.toString());
    }

    /**
     * No screensaver or presentation id is set here; the template and room-status fields carry the
     * configuration.
     */
    public void launchRoomStatus(int templateId, int roomsStatusDeviceGroupId, int roomsStatusMinutesBeforeOrange) throws IOException {
        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device);
        launchParameters.templateId = templateId;
        launchParameters.roomsStatusDeviceGroupId = roomsStatusDeviceGroupId;
        launchParameters.roomsStatusMinutesBeforeOrange = roomsStatusMinutesBeforeOrange;

        stopSignageApp();
        startSignageApp(launchParameters.toString());
    }

    public void launchRoomControl(int presentationId, Screensaver screensaver) throws IOException {
        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device);
        launchParameters.presentationId = presentationId;
        launchParameters.screensaver = screensaver;
        launchParameters.isMeetingRoom = true;

        stopSignageApp();
        startSignageApp(launchParameters.toString());
    }

    public void launchAlarm(int presentationId, boolean isMeetingRoom) throws IOException {
        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device, isMeetingRoom);
        launchParameters.presentationId = presentationId;
        // isAlarm is an int flag, set to 1 to mark this launch as an alarm.
        launchParameters.isAlarm = 1;

        stopSignageApp();
        startSignageApp(launchParameters.toString());
    }

    public void launchMeetingDisplay(
            int templateId,
            int meetingDisplayAlertTime1,
            int meetingDisplayAlertTime2,
            int meetingDisplayMeetingEndBehavior,
            boolean showTeosConnectInformation,
            Screensaver screensaver) throws IOException {

        final SignageAppLaunchParameters launchParameters = new SignageAppLaunchParameters(device);
        launchParameters.isMeetingRoom = true;
        launchParameters.templateId = templateId;
        launchParameters.meetingDisplayAlertTime1 = meetingDisplayAlertTime1;
        launchParameters.meetingDisplayAlertTime2 = meetingDisplayAlertTime2;
        launchParameters.screensaver = screensaver;
        launchParameters.meetingDisplayMeetingEndBehavior = meetingDisplayMeetingEndBehavior;
        launchParameters.showTeosConnectInformation = showTeosConnectInformation;

        stopSignageApp();
        startSignageApp(launchParameters.toString());

    }

    /**
     * Reads /appversion on port 9023, which answers with result and message. A false result or a
     * reply that is not valid JSON becomes an IOException without a message, while request
     * failures propagate as thrown.
     */
    String teosConnectVersion() throws IOException {
        final String baseUrlGetappversion = String.format("http://%s:9023/appversion", device.getHost());
        final String responseGetappversion = HTTPRequest.httpRequest(baseUrlGetappversion, "GET", null);

        try {
            final JSONObject responseJson = new JSONObject(responseGetappversion);
            if (responseJson.getBoolean("result")) {
                return responseJson.getString("message");
            } else {
                throw new IOException();
            }
        } catch (JSONException e) {
            throw new IOException();
        }
    }

    /**
     * Reads AppVersion from /getstatus on port 6541; a missing key or invalid JSON becomes an
     * IOException.
     */
    String teosSignageVersion() throws IOException {

        final String url = String.format("http://%s:6541/getstatus", device.getHost());
        final String response = HTTPRequest.httpRequest(url, "GET", null);

        final JSONObject responseJson;

        try {
            responseJson = new JSONObject(response);
            return responseJson.getString("AppVersion");
        } catch (JSONException e) {
            throw new IOException();
        }
    }

    /**
     * Same pattern as teosSignageVersion but against /system/info on port 5544.
     */
    String teosControlVersion() throws IOException {
        final String url = String.format("http://%s:5544/system/info", device.getHost());
        final String response = HTTPRequest.httpRequest(url, "GET", null);

        try {
            final JSONObject responseJson = new JSONObject(response);
            return responseJson.getString("AppVersion");
        } catch (JSONException e) {
            throw new IOException();
        }
    }

    /**
     * Returns the reply's result flag, and false on any network or JSON failure instead of
     * throwing.
     */
    public boolean requestRescue() {
        final String url = String.format("http://%s:5544/cloudcontrol/startdelayed", device.getHost());

        try {
            final String response = HTTPRequest.httpRequest(url, "GET", null);
            JSONObject responseJson = new JSONObject(response);

            return responseJson.getBoolean("result");
        } catch (JSONException | IOException e) {
            return false;
        }
    }

    public void sendTeosUrlToTeosConnect(TeosManageSettings settings) throws IOException {

        final String baseProtocol = settings.getBaseProtocol();
        final String baseUrl = String.format("%s://%s", baseProtocol, settings.getTeosHost());

        final String setTeosurlUrl = String.format("http://%s:9023/setteosurl?url=%s", device.getHost(), baseUrl);
        HTTPRequest.httpRequest(setTeosurlUrl, "GET", null);
    }

    /**
     * message holds the count as text: "0" gives false, "3" gives true. A false result throws
     * IOException and a non-numeric message throws NumberFormatException; getDeviceState catches
     * both.
     */
    private boolean isCasting() throws IOException, JSONException {
        final String url = String.format("http://%s:9023/getnumberofactivecasts", device.getHost());
        final String response = HTTPRequest.httpRequest(url, "GET", null);
        final JSONObject responseJson = new JSONObject(response);

        if (responseJson.getBoolean("result")) {
            int numberOfActiveCasts = Integer.parseInt(responseJson.getString("message"), 10);
            return numberOfActiveCasts > 0;
        } else {
            throw new IOException();
        }
    }

    /**
     * Unlike isCasting, message is read as a JSON boolean; a false result throws IOException.
     */
    private boolean teosConnectInForeground() throws IOException, JSONException {
        final String url = String.format("http://%s:9023/isappinforeground", device.getHost());
        final String response = HTTPRequest.httpRequest(url, "GET", null);
        final JSONObject responseJson = new JSONObject(response);

        if (responseJson.getBoolean("result")) {
            return responseJson.getBoolean("message");
        } else {
            throw new IOException();
        }
    }

    /**
     * Any failure, including an unreachable app or bad JSON, returns null, which getDeviceState
     * treats like UnknownState.
     */
    public DeviceState signageState() {
        try {
            final String url = String.format("http://%s:6541/state", device.getHost());
            final String response = HTTPRequest.httpRequest(url, "GET", null);
            final JSONObject responseJson = new JSONObject(response);

            return DeviceState.fromJSON(responseJson);
        } catch (Exception ignored) {

        }

        return null;
    }

    /**
     * License endpoints are on port 9020. Each reply is mapped by Jackson onto
     * TeosConnectLicenseResult, so a body that does not fit throws a Jackson exception, which is
     * an IOException subtype.
     */
    public TeosConnectLicenseResult revokeTeosConnectLicense() throws IOException {
        final String url = String.format("http://%s:9020/revokelicense", device.getHost());
        final String response = HTTPRequest.httpRequest(url, "GET", null);
        return new ObjectMapper().readValue(response, TeosConnectLicenseResult.class);
    }

    public TeosConnectLicenseResult setShowTeosConnectWelcomePage(String deviceGroup, String id, String uniqueId, int enabled) throws IOException {
        // Only uniqueId is URL-encoded; deviceGroup and id go into the path as given, and enabled
        // is formatted with %s, so 1 gives a path ending in /1.
        final String url = String.format("http://%s:9020/setWelcomePage/%s/%s/%s/%s", device.getHost(), deviceGroup, id, URLEncoder.encode(uniqueId, "utf-8"), enabled);
        final String response = HTTPRequest.httpRequest(url, "GET", null);
        return new ObjectMapper().readValue(response, TeosConnectLicenseResult.class);
    }

    public TeosConnectLicenseResult setTeosConnectLicense(String data, String digest, String keyId, int version) throws IOException {
        // data and digest are placed in the path unencoded, keyId is encoded, and version is
        // appended as its decimal text.
        final String url = String.format("http://%s:9020/pushlicensev2/%s/%s/%s/%s", device.getHost(), data, digest, URLEncoder.encode(keyId, "utf-8"), version);
        final String response = HTTPRequest.httpRequest(url, "GET", null);
        return new ObjectMapper().readValue(response, TeosConnectLicenseResult.class);
    }

    public static boolean isBravia() {
        try {
            final String url = String.format("http://%s/sony/system", "127.0.0.1");
            HTTPRequest.httpRequest(url, "POST", "{\"method\":\"getSystemInformation\",\"id\":33,\"params\":[],\"version\":\"1.0\"}");
            return true;
        } catch (IOException e) {
            return e.getMessage() != null && (e.getMessage().contains("403") || e.getMessage().contains("503"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends a GET with a fixed User-Agent header to port 5544 on 127.0.0.1. It returns true only
     * when the reply parses as a JSON object, and any failure returns false.
     */
    public static boolean isTeosControl() {
        try {
            final String url = String.format("http://%s:5544/power/state", "127.0.0.1");
            final String response = HTTPRequest.httpRequest(url, "GET", null, Collections.singletonMap("User-Agent", "TEOS Manage"), null);
            new JSONObject(response);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
