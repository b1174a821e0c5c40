package com.ixveza.cloudcontrol.messages;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;
import com.ixveza.cloudcontrol.TeosConnectLicenseResult;
import com.ixveza.cloudcontrol.deviceservices.AndroidDeviceService;
import com.ixveza.cloudcontrol.deviceservices.DeviceService;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

/*
A message asking TEOS Connect on an Android device to show or hide its welcome page
 */
public class SetShowTeosConnectWelcomePageMessage implements IncomingMessage {
    @JsonProperty("device_id")
    public int deviceId;

    @JsonProperty("correlation_id")
    public String correlationId;

    @JsonProperty("device_group")
    public String deviceGroup;

    @JsonProperty("id")
    public String id;

    @JsonProperty("unique_id")
    public String uniqueId;

    @JsonProperty("enabled")
    public int enabled;

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, MessageSender messageSender) throws Exception {
        Device device = devicesProvider.getDevice(deviceId);
        DeviceService service = device.getService();

        if(!(service instanceof AndroidDeviceService)) {
            throw new UnsupportedOperationException("TEOS Connect only supported on Android devices");
        }

        AndroidDeviceService androidDeviceService = (AndroidDeviceService)service;
        TeosConnectLicenseResult result = androidDeviceService.setShowTeosConnectWelcomePage(deviceGroup, id, uniqueId, enabled);

        boolean success = result.status.equals("OK");

        messageSender.sendToTeos(
                BrokerMessaging.correlatedResponse(correlationId, success, result.result));
    }
}
