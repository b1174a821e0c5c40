/*
 * Registers the application's own device and its delegated devices from an identity message,
 * giving each the server settings and custom protocol provider. Devices left out of the message
 * are removed, and the message queues are then updated.
 */
package com.ixveza.cloudcontrol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class IdentityMessage {
    @JsonProperty("api_version")
    String apiVersion;

    @JsonProperty("device")
    Device device;

    @JsonProperty("delegated_devices")
    List<Device> delegatedDevices;

    @JsonProperty("server")
    TeosManageSettings server;

    void handle(DevicesProvider devicesProvider, CustomProtocolProvider customProtocolProvider, MessageSender messageSender) throws IOException {
        Set<Integer> deviceIds = new HashSet<>();
        HashMap<String, Set<Integer>> queueDeviceGroups = new HashMap<>();
        device.setTeosManageSettings(server);
        device.setCustomProtocolProvider(customProtocolProvider);
        devicesProvider.putDevice(device);
        devicesProvider.setOwnDeviceId(device.getId());
        queueDeviceGroups.put(device.getQueueId(), device.getDeviceGroupIds());
        deviceIds.add(device.getId());
        // Delegated devices share the same server settings and provider.
        for(Device delegatedDevice : delegatedDevices) {
            delegatedDevice.setTeosManageSettings(server);
            delegatedDevice.setCustomProtocolProvider(customProtocolProvider);
            devicesProvider.putDevice(delegatedDevice);
            deviceIds.add(delegatedDevice.getId());
            // Devices sharing a queue id overwrite earlier entries, so the last one wins.
            queueDeviceGroups.put(delegatedDevice.getQueueId(), delegatedDevice.getDeviceGroupIds());
        }
        // Trimming after every put leaves exactly the listed ids, including the own device.
        devicesProvider.trimDevices(deviceIds);
        messageSender.updateActiveQueues(device.getQueueId(), queueDeviceGroups);
    }
}
