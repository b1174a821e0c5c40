package com.ixveza.cloudcontrol.messages;

import android.content.Context;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;
import com.ixveza.cloudcontrol.utilities.AdbUtil;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

/*
A message asking for a screenshot of the own device, taken over ADB
 */
public class SendScreenshotsMessage implements IncomingMessage {
    @JsonProperty("device_id")
    public int deviceId;

    @JsonProperty("correlation_id")
    public String correlationId;

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, MessageSender messageSender) {
        final Device ownDevice = devicesProvider.getOwnDevice();
        if (ownDevice == null || ownDevice.getId() != deviceId) {
            return;
        }

        try {
            byte[] png = AdbUtil.shell("127.0.0.1", "screencap -p", context);
            messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, true,
                    Base64.encodeToString(png, Base64.NO_WRAP)));
        } catch (Exception e) {
            messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, String.valueOf(e)));
        }
    }
}
