/*
 * Holds the known devices in memory keyed by ID together with the list of custom protocols, with
 * every method synchronized on the instance so threads share one view. putDevice merges into an
 * existing entry instead of replacing it, and trimDevices drops every ID outside the kept set. The
 * own device is looked up by its ID on each call, so it is null until a device with that ID has
 * been put.
 */
package com.ixveza.cloudcontrol;

import com.ixveza.cloudcontrol.customprotocol.CustomProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores the known devices and custom protocols.
 */
public class Repository implements DevicesProvider, CustomProtocolProvider {
    /**
     * null means the protocols were never set, which protocolsNotInitialized tells apart from an
     * empty list.
     */
    private List<CustomProtocol> protocols = null;
    /**
     * Stays 0 until setOwnDeviceId is called, so getOwnDevice finds only a device stored under ID
     * 0.
     */
    private int ownDeviceId = 0;
    private final HashMap<Integer, Device> devicesById = new HashMap<>();

    Repository() { }

    @Override
    public synchronized Device getOwnDevice() {
        return devicesById.get(ownDeviceId);
    }

    @Override
    public synchronized void setOwnDeviceId(int ownDeviceId) {
        this.ownDeviceId = ownDeviceId;
    }

    @Override
    public synchronized Device getDevice(int deviceId) {
        return devicesById.get(deviceId);
    }

    /**
     * Linear scan that returns the first device whose consumer tag equals the argument, or null.
     */
    @Override
    public synchronized Device getDevice(String consumerTag) {
        for (Device device: devicesById.values()) {
            if (device.getConsumerTag().equals(consumerTag))
                return device;
        }
        return null;
    }

    @Override
    public synchronized List<Device> getDevicesInGroup(int groupId) {
        List<Device> result = new ArrayList<>();
        for (Device device: devicesById.values()) {
            if (device.getDeviceGroupIds().contains(groupId))
                result.add(device);
        }
        return result;
    }

    @Override
    public synchronized Collection<Device> allDevices() {
        // A copy made under the lock, so the caller can iterate while other threads put and trim.
        return new ArrayList<>(devicesById.values());
    }

    @Override
    public synchronized void putDevice(Device device) {
        // The stored instance is updated in place, so references already handed out see the new
        // data.
        Device storedDevice = devicesById.get(device.getId());
        if (storedDevice != null) {
            storedDevice.updateFromOtherDevice(device);
        } else {
            devicesById.put(device.getId(), device);
        }
    }

    @Override
    public synchronized void trimDevices(Set<Integer> keepIds) {
        // Works on a copy of the keys so removal does not disturb the map's key set; for keys {1,
        // 2, 3} and keepIds {2}, devices 1 and 3 are removed, and kept IDs that are absent change
        // nothing.
        Set<Integer> removeIds = new HashSet<>(devicesById.keySet());
        removeIds.removeAll(keepIds);
        for (int removeId: removeIds) {
            devicesById.remove(removeId);
        }
    }

    @Override
    public synchronized CustomProtocol getCustomProtocolById(int id) {
        // Returns null both when protocols were never set and when no protocol has that ID.
        if (protocols != null) {
            for (CustomProtocol protocol: protocols) {
                if (protocol.getId() == id)
                    return protocol;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean protocolsNotInitialized() {
        return this.protocols == null;
    }

    @Override
    public synchronized void setCustomProtocols(List<CustomProtocol> customProtocols) {
        this.protocols = customProtocols;
    }
}
