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

import java.io.IOException;

/*
A message for TEOS Connect on an Android device, answered with the result TEOS Connect gives
 */
public abstract class TeosConnectMessage implements IncomingMessage {
    @JsonProperty("device_id")
    public int deviceId;

    @JsonProperty("correlation_id")
    public String correlationId;

    /**
     * Asks TEOS Connect on the device's service.
     */
    abstract TeosConnectLicenseResult call(AndroidDeviceService service) throws IOException;

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, MessageSender messageSender) throws Exception {
        Device device = devicesProvider.getDevice(deviceId);
        DeviceService service = device.getService();

        if(!(service instanceof AndroidDeviceService)) {
            throw new UnsupportedOperationException("TEOS Connect only supported on Android devices");
        }

        TeosConnectLicenseResult result = call((AndroidDeviceService)service);

        boolean success = result.status.equals("OK");

        messageSender.sendToTeos(
                BrokerMessaging.correlatedResponse(correlationId, success, result.result));
    }
}
