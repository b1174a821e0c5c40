/*
 * Reports this device's firmware update state to the sender once the device id matches and the
 * service is a Bravia service. It builds exactly one correlated response. That response is a
 * success carrying the state when the service reports one, a failure with an empty payload when
 * the state is null, or a failure carrying the exception text when reading the state throws
 * IOException.
 */
package com.ixveza.cloudcontrol.messages;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;
import com.ixveza.cloudcontrol.deviceservices.BraviaDeviceService;
import com.ixveza.cloudcontrol.deviceservices.DeviceService;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

import java.io.IOException;

import org.json.JSONObject;

public class SendFirmwareUpdateStatusMessage implements IncomingMessage {
    @JsonProperty("device_id")
    public int deviceId;

    @JsonProperty("correlation_id")
    public String correlationId;

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, final MessageSender messageSender) throws Exception {
        final Device ownDevice = devicesProvider.getOwnDevice();

        // A missing or non-matching device gets no reply at all, unlike the failure responses
        // built below.
        if (ownDevice == null || ownDevice.getId() != deviceId) {
            return;
        }

        DeviceService service = ownDevice.getService();
        if (!(service instanceof BraviaDeviceService)) {
            return;
        }

        BraviaDeviceService braviaDeviceService = (BraviaDeviceService) service;

        JSONObject updateStatusObject;
        try {
            // The state is read twice, once for the null check and again for the payload. Either
            // read may throw, and the value sent comes from the second read.
            if (braviaDeviceService.getFirmwareUpdateState() != null) {
                updateStatusObject = BrokerMessaging.correlatedResponse(correlationId, true, braviaDeviceService.getFirmwareUpdateState());
            } else {
                updateStatusObject = BrokerMessaging.correlatedResponse(correlationId, false, "");
            }
        } catch (IOException e) {
            updateStatusObject = BrokerMessaging.correlatedResponse(correlationId, false, e.toString());
        }

        messageSender.sendToTeos(updateStatusObject);
    }
}
