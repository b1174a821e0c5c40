package com.ixveza.cloudcontrol;

import com.ixveza.cloudcontrol.deviceservices.AndroidDeviceService;
import com.ixveza.cloudcontrol.deviceservices.DeviceService;
import com.ixveza.cloudcontrol.devicestates.DeviceStatus;
import com.ixveza.cloudcontrol.devicestates.Screensaver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies one incoming action message to a single device or to every device in a group.
 */
class Action {
    private final Collection<Device> devices = new ArrayList<>();
    private final MessageSender messageSender;
    private final JSONObject message;

    /**
     * Both ids must be present or getInt throws. device_id wins when positive; the group is used
     * only when device_id is 0 or less. If both are 0 or less, no devices are added and handle
     * does nothing.
     */
    Action(JSONObject inputMessage, DevicesProvider deviceStore, MessageSender messageSender)
            throws JSONException {
        JSONObject action = inputMessage.getJSONObject("action");
        message = inputMessage;
        int deviceId = action.getInt("device_id");
        int deviceGroupId = action.getInt("device_group_id");
        if (deviceId > 0) devices.add(deviceStore.getDevice(deviceId));
        else if (deviceGroupId > 0) devices.addAll(deviceStore.getDevicesInGroup(deviceGroupId));
        this.messageSender = messageSender;
    }

    void handle() throws Exception {
        JSONObject action = message.getJSONObject("action");
        // Each service is closed right after its device's action, and success is reported once per
        // device. An exception stops the loop, so later devices are skipped.
        for (Device device : devices)
            try (DeviceService deviceService = device.getService()) {
                executeAction(device, deviceService, action);
                if (messageSender != null)
                    messageSender.sendActionSuccess(message);
            }
    }

    /**
     * The status is read 15 seconds later through a fresh service, because the one used for the
     * action is already closed. Failures are only printed.
     */
    private void sendStatusSoon(final MessageSender messageSender, final Device device) {
        Timer deviceStatusTimer = new Timer();
        TimerTask sendDeviceStatusTask = new TimerTask() {
            @Override
            public void run() {
                try (DeviceService deviceService = device.getService()) {
                    device.sendStatus(messageSender, deviceService);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The timer has this one task, so its thread ends with it
                    deviceStatusTimer.cancel();
                }
            }
        };
        deviceStatusTimer.schedule(sendDeviceStatusTask, 15000L);
    }

    private void executeTeosAppAction(Device device, AndroidDeviceService deviceService, JSONObject action)
            throws Exception {
        String actionType = action.getString("action_type");
        JSONObject presentationSettings = action.getJSONObject("action_parameters");
        // The screen is powered on before every app action, including alarms and types rejected
        // below.
        deviceService.setPowerStatus(true);
        boolean forVideoWall = action.getBoolean("for_video_wall");
        // Alarms skip the external-input check, so they launch even over an external source.
        if (actionType.equals("alarm")) {
            deviceService.launchAlarm(
                    Integer.parseInt(presentationSettings.getString("presentation_id")), forVideoWall);
            sendStatusSoon(messageSender, device);
            return;
        }

        // If an external input is active and the device blocks on it, nothing is launched and only
        // the current status is sent. A service that cannot report its input throws
        // UnsupportedOperationException, and the launch goes on.
        try {
            if (deviceService.getInput() != null && device.blocksOnExternalInput()) {
                DeviceStatus deviceStatus = deviceService.getDeviceStatus();
                messageSender.sendToTeos(deviceStatus.toMessage(device.getId()));
                return;
            }
        } catch (UnsupportedOperationException ignored) {
            /* Input not available on this device; go on with the launch. */
        }

        switch (actionType) {
            case "room_booking":
            case "desk_booking":
                // Numeric parameters arrive as JSON strings, so a bad value throws
                // NumberFormatException.
                deviceService.launchRoomBooking(
                        Integer.parseInt(presentationSettings.getString("presentation_id")),
                        Integer.parseInt(presentationSettings.getString("calendar_id")),
                        Screensaver.fromJSONString(presentationSettings.getString("screensaver")));
                break;
            case "meeting_display":
                deviceService.launchMeetingDisplay(
                        Integer.parseInt(presentationSettings.getString("template_id")),
                        Integer.parseInt(presentationSettings.getString("alert_time_1")),
                        Integer.parseInt(presentationSettings.getString("alert_time_2")),
                        Integer.parseInt(presentationSettings.getString("end_behavior")),
                        Boolean.parseBoolean(presentationSettings.getString("show_teos_connect_information")),
                        Screensaver.fromJSONString(presentationSettings.getString("screensaver")));
                break;
            case "class_check_in":
                deviceService.launchClassCheckIn(
                        Integer.parseInt(presentationSettings.getString("presentation_id")),
                        Screensaver.fromJSONString(presentationSettings.getString("screensaver")));
                break;
            case "signage":
                deviceService.launchSignageSolution(
                        Integer.parseInt(presentationSettings.getString("presentation_id")),
                        Screensaver.fromJSONString(presentationSettings.getString("screensaver")),
                        forVideoWall);
                break;
            case "room_control":
                deviceService.launchRoomControl(
                        Integer.parseInt(presentationSettings.getString("presentation_id")),
                        Screensaver.fromJSONString(presentationSettings.getString("screensaver")));
                break;
            case "reception":
                deviceService.launchReception(
                        Integer.parseInt(presentationSettings.getString("presentation_id")),
                        Screensaver.fromJSONString(presentationSettings.getString("screensaver")));
                break;
            case "survey":
                deviceService.launchSurvey(
                        Integer.parseInt(presentationSettings.getString("presentation_id")),
                        Screensaver.fromJSONString(presentationSettings.getString("screensaver")));
                break;
            case "wayfinding":
                deviceService.launchWayfinding(
                        Integer.parseInt(presentationSettings.getString("solution_id")),
                        Screensaver.fromJSONString(presentationSettings.getString("screensaver")));
                break;
            case "iptv":
                deviceService.launchIPTV(
                        Integer.parseInt(presentationSettings.getString("presentation_id")),
                        Integer.parseInt(presentationSettings.getString("template")),
                        presentationSettings.getString("channel_1_url"),
                        presentationSettings.getString("channel_2_url"),
                        Boolean.parseBoolean(presentationSettings.getString("muted")));
                break;
            case "android_app":
                deviceService.startAndroidApp(
                        presentationSettings.getString("app_uri"),
                        presentationSettings.getString("data"));
                break;
            case "rooms_status":
                deviceService.launchRoomStatus(
                        Integer.parseInt(presentationSettings.getString("template_id")),
                        Integer.parseInt(presentationSettings.getString("device_group_id")),
                        Integer.parseInt(presentationSettings.getString("minutes_before_orange")));
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // The status refresh is scheduled only after a launch call returns.
        sendStatusSoon(messageSender, device);
    }

    /**
     * Generic device commands are tried first. Any other type is only accepted on Android device
     * services.
     */
    private void executeAction(Device device, DeviceService deviceService, JSONObject action) throws Exception {
        String actionType = action.getString("action_type");
        JSONObject actionParameters = action.getJSONObject("action_parameters");
        switch (actionType) {
            case "set_power_status":
                deviceService.setPowerStatus(actionParameters.getBoolean("status"));
                // Among generic commands, only a power change schedules a status refresh.
                sendStatusSoon(messageSender, device);
                break;
            case "set_input":
                deviceService.setInput(AVInput.fromString(actionParameters.getString("input")));
                break;
            case "set_channel":
                deviceService.setChannel(Integer.parseInt(actionParameters.getString("channel")));
                break;
            case "set_volume":
                deviceService.setVolume(Integer.parseInt(actionParameters.getString("volume")));
                break;
            case "mute":
                // Only the exact string "true" mutes, unlike Boolean.parseBoolean used elsewhere,
                // which ignores case.
                deviceService.setAudioMute(actionParameters.getString("mute").equals("true"));
                break;
            case "decrease_volume":
                deviceService.decreaseVolume(Integer.parseInt(actionParameters.getString("volume_change")));
                break;
            case "increase_volume":
                deviceService.increaseVolume(Integer.parseInt(actionParameters.getString("volume_change")));
                break;
            case "button":
                deviceService.pressButton(Button.fromString(actionParameters.getString("button")));
                break;
            case "reboot":
                deviceService.reboot();
                break;
            default:
                if (!(deviceService instanceof AndroidDeviceService))
                    throw new UnsupportedOperationException();
                executeTeosAppAction(device, (AndroidDeviceService) deviceService, action);
        }
    }

}
