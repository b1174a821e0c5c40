/*
 * Builds one semicolon-separated launch string for the signage app from the public fields a caller
 * sets, the Device passed to the constructor and that device's TeosManageSettings. A caller
 * constructs the object, fills the public fields it needs and then calls toString. The settings
 * object is fetched from the device once, in the constructor, and is read again on each toString.
 * Field positions are fixed by the concatenation order at the end of toString, so a new value has
 * to be appended where the reader expects it.
 */
package com.ixveza.cloudcontrol;

import com.ixveza.cloudcontrol.devicestates.Screensaver;

import java.util.Locale;

public class SignageAppLaunchParameters
{
    public boolean isMeetingRoom = false;
    public int meetingRoomDatasourceId;
    public int templateId = 0;
    public int meetingDisplayAlertTime1 = 0; // Default alert time before a meeting
    public int meetingDisplayAlertTime2 = 0; // Default second alert time before a meeting
    public int meetingDisplayMeetingEndBehavior = 0; // Default end of meeting behavior
    public boolean showTeosConnectInformation = false; // Default show TEOS Connect information
    public int wayfindingSolutionId = 0;
    public int iptvTemplate = 0;
    public String iptvChannelUrl1 = "", iptvChannelUrl2 = "";
    public boolean muteIptv = false;
    public int roomsStatusDeviceGroupId = 0;
    public int roomsStatusMinutesBeforeOrange = 0;
    public int presentationId;
    public int isAlarm = 0;
    public Screensaver screensaver;
    private final Device device;
    private final TeosManageSettings settings;
    /**
     * Selects whether toString writes the device's real video wall values or the fixed placeholder
     * block.
     */
    private final boolean forVideoWall;

    public SignageAppLaunchParameters(final Device device) {
        this(device, false);
    }

    public SignageAppLaunchParameters(final Device device, final boolean forVideoWall)
    {
        this.device = device;
        // toString calls five getters on this object, so the device must return non-null settings.
        this.settings = device.getTeosManageSettings();
        this.forVideoWall = forVideoWall;
    }

    public String toString()
    {
        final String hostAndPresentation = String.format(Locale.ROOT, "%s;%s;%s;%d;%d;%d", settings.getTeosHost(), settings.getPlatformVersion(), settings.getCustomerId(), presentationId, device.getRotation(), device.isAlwaysInFront() ? 1 : 0);
        // The calendar field takes meetingRoomDatasourceId if it is above zero, then the device
        // calendar id if that is above zero, and otherwise "0". With datasource 0 and calendar 12
        // in a meeting room, this part starts ";1;12".
        final String roomAndDevice = String.format(Locale.ROOT, ";%d;%s", isMeetingRoom ? 1 : 0, meetingRoomDatasourceId > 0 ? meetingRoomDatasourceId : device.getCalendarId() > 0 ? device.getCalendarId() : "0") + String.format(Locale.ROOT, ";%d;%s", device.getId(), settings.getBaseProtocol());

        final VideoWall videoWall = device.getVideoWall();
        final String videoWallString;
        if (forVideoWall && videoWall != null) {
            // %f with Locale.ROOT prints six decimals and a dot separator, so 0.05 becomes
            // "0.050000" whatever the device locale.
            videoWallString = String.format(Locale.ROOT, ";%d;%d;%d;%d;%d;%s;%d;%s;%f;%f;%f;%f;%f",
                videoWall.id,
                videoWall.width,
                videoWall.height,
                videoWall.indexX,
                videoWall.indexY,
                videoWall.primaryDeviceId == device.getId() ? "true" : "false",
                videoWall.numberOfDisplays,
                videoWall.spreadContent ? "true" : "false",
                videoWall.rotationAngle,
                videoWall.topBezelFraction,
                videoWall.rightBezelFraction,
                videoWall.bottomBezelFraction,
                videoWall.leftBezelFraction
            );
        } else {
            // Keeps the same thirteen fields as the real block, with -1 as the wall id, so later
            // fields stay at their positions.
            videoWallString = ";-1;0;0;0;0;false;0;false;0;0;0;0;0";
        }
        final String wayfinding = String.format(Locale.ROOT, ";%d", wayfindingSolutionId);
        final String iptv = String.format(Locale.ROOT, ";%d;%s;%s;%d", iptvTemplate, iptvChannelUrl1, iptvChannelUrl2, muteIptv ? 1 : 0);
        final String roomsStatus = String.format(Locale.ROOT, ";%d;%d", roomsStatusDeviceGroupId, roomsStatusMinutesBeforeOrange);
        // Idle time and meeting margins go out in seconds, so a 5-minute idle time becomes 300;
        // without a screensaver all seven fields are 0.
        final String screensaverString =  String.format(Locale.ROOT, ";%d;%d;%d;%d;%d;%d;%d",
                screensaver != null ? 1 : 0,
                screensaver != null ? screensaver.getIdleTimeMinutes() * 60 : 0,
                screensaver != null ? screensaver.isInterruptByTouch() ? 1 : 0 : 0,
                screensaver != null ? screensaver.getPresentationId() : 0,
                screensaver != null ? screensaver.isSurvey() ? 1 : 0 : 0,
                screensaver != null ? screensaver.getMarginBeforeMeetingMinutes() * 60 : 0,
                screensaver != null ? screensaver.getMarginAfterMeetingMinutes() * 60 : 0
        );
        final String signageAppMeetingSettings = String.format(Locale.ROOT, ";%d;%d;%d;%d", templateId, meetingDisplayAlertTime1, meetingDisplayAlertTime2, meetingDisplayMeetingEndBehavior);
        final String teosConnectSettings = String.format(Locale.ROOT, ";%d", showTeosConnectInformation ? 1 : 0);
        // Dots are stripped from the version, so "2.4.1" is sent as "241".
        final String teosManageVersionString = String.format(Locale.ROOT, ";%s", settings.getTeosManageVersion().replace(".", ""));
        final String alarm = ";" + isAlarm;
        // The append order differs from the build order: the screensaver block comes before the
        // meeting settings, and roomsStatus comes after them.
        return hostAndPresentation + roomAndDevice + videoWallString + wayfinding + iptv + screensaverString + signageAppMeetingSettings + roomsStatus + teosConnectSettings + teosManageVersionString + alarm;
    }
}
