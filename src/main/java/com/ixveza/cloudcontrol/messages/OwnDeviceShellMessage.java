package com.ixveza.cloudcontrol.messages;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;
import com.ixveza.cloudcontrol.utilities.AdbUtil;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

/*
A message for the own device that runs a shell command over ADB and answers with its output, or
with the error
 */
public abstract class OwnDeviceShellMessage implements IncomingMessage {
    @JsonProperty("device_id")
    public int deviceId;

    @JsonProperty("correlation_id")
    public String correlationId;

    abstract String command();

    /**
     * @return The answer made of the command's output
     */
    abstract String result(byte[] output);

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, MessageSender messageSender) {
        final Device ownDevice = devicesProvider.getOwnDevice();
        if (ownDevice == null || ownDevice.getId() != deviceId) {
            return;
        }

        try {
            byte[] output = AdbUtil.shell("127.0.0.1", command(), context);
            messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, true, result(output)));
        } catch (Exception e) {
            messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, String.valueOf(e)));
        }
    }
}
