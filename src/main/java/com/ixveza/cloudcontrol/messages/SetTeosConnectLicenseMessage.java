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
A message asking for a TEOS Connect license to be set on an Android device
 */
public class SetTeosConnectLicenseMessage implements IncomingMessage {
    @JsonProperty("device_id")
    public int deviceId;

    @JsonProperty("correlation_id")
    public String correlationId;

    @JsonProperty("data")
    public String data;

    @JsonProperty("digest")
    public String digest;

    @JsonProperty("key_id")
    public String keyId;

    @JsonProperty("version")
    public int version;

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, MessageSender messageSender) throws Exception {
        Device device = devicesProvider.getDevice(deviceId);
        DeviceService service = device.getService();

        if(!(service instanceof AndroidDeviceService)) {
            throw new UnsupportedOperationException("TEOS Connect only supported on Android devices");
        }

        AndroidDeviceService androidDeviceService = (AndroidDeviceService)service;
        TeosConnectLicenseResult result = androidDeviceService.setTeosConnectLicense(data, digest, keyId, version);

        boolean success = result.status.equals("OK");

        messageSender.sendToTeos(
                BrokerMessaging.correlatedResponse(correlationId, success, result.result));
    }
}
