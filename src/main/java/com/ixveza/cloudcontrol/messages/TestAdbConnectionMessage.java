package com.ixveza.cloudcontrol.messages;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;
import com.ixveza.cloudcontrol.utilities.AdbUtil;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

import java.nio.charset.StandardCharsets;

/*
A message asking whether the own device can be reached over ADB
 */
public class TestAdbConnectionMessage implements IncomingMessage {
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
            byte[] output = AdbUtil.shell("127.0.0.1", "echo adb_ok", context);
            messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, true,
                    new String(output, StandardCharsets.UTF_8).trim()));
        } catch (Exception e) {
            messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, String.valueOf(e)));
        }
    }
}
