package com.ixveza.cloudcontrol;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Returns the Device or List of devices we need to keep track of.
 */
public interface DevicesProvider {
    Device getDevice(String consumerTag);
    Device getDevice(int id);
    Collection<Device> allDevices();
    /**
     * The argument is compared with the ids that Device.getDeviceGroupIds produces.
     */
    List<Device> getDevicesInGroup(int groupId);
    /**
     * The device whose id was last passed to setOwnDeviceId.
     */
    Device getOwnDevice();

    /**
     * Add new Device or update existing Device
     */
    void putDevice(Device device);

    /**
     * Removes all Devices where the id is not part of the parameter
     */
    void trimDevices(Set<Integer> ids);

    /**
     * Sets the id of the device this application runs as.
     */
    void setOwnDeviceId(int id);
}
