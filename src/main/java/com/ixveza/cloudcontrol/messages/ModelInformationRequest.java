/*
 * Answers a model query for this device. When the request's device id equals the own device's id,
 * it replies through the sender with a successful correlated response. The payload is the
 * manufacturer and the model joined by a newline. Otherwise nothing is sent.
 */
package com.ixveza.cloudcontrol.messages;

import android.content.Context;
import android.os.Build;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

public class ModelInformationRequest implements IncomingMessage{
    @JsonProperty("device_id")
    public int deviceId;

    /**
     * Echoed into the response by correlatedResponse so the reply can be matched to this request.
     */
    @JsonProperty("correlation_id")
    public String correlationId;

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, MessageSender messageSender) throws Exception {
        final Device ownDevice = devicesProvider.getOwnDevice();
        if (ownDevice != null && ownDevice.getId() == deviceId) {
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;

            messageSender.sendToTeos(
                    BrokerMessaging.correlatedResponse(correlationId, true, manufacturer + "\n" + model));
        }
    }
}
