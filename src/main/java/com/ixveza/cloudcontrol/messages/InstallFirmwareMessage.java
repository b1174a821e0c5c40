/*
 * Handles a firmware install request by acting only when the request's device id equals this
 * device's own id and that device's service is a Bravia service. It then passes the file path and
 * dry-run value to that service's updateFirmware. Otherwise it returns silently and sends nothing
 * back.
 */
package com.ixveza.cloudcontrol.messages;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;
import com.ixveza.cloudcontrol.deviceservices.BraviaDeviceService;
import com.ixveza.cloudcontrol.deviceservices.DeviceService;

public class InstallFirmwareMessage implements IncomingMessage {
    @JsonProperty("device_id")
    public int deviceId;

    @JsonProperty("file_path")
    public String filePath;

    /**
     * Passed as an int straight to updateFirmware, which decides what a nonzero value means.
     */
    @JsonProperty("dry_run")
    public int dryRun;

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, final MessageSender messageSender) throws Exception {
        final Device ownDevice = devicesProvider.getOwnDevice();

        if (ownDevice == null || ownDevice.getId() != deviceId) {
            return;
        }

        DeviceService service = ownDevice.getService();
        if (!(service instanceof BraviaDeviceService)) {
            return;
        }

        BraviaDeviceService braviaDeviceService = (BraviaDeviceService) service;
        braviaDeviceService.updateFirmware(filePath, dryRun);
    }
}
