package com.ixveza.cloudcontrol;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The device groups are copied into a HashSet, so duplicates collapse and later changes to the
 * caller's collection do not affect them.
 */
class ConsumedQueue {
    public final String name;
    final String consumerTag;
    final Set<Integer> boundDeviceGroups;
    ConsumedQueue(String name, String consumerTag, Collection<Integer> boundDeviceGroups) {
        this.name = name;
        this.consumerTag = consumerTag;
        this.boundDeviceGroups = new HashSet<>(boundDeviceGroups);
    }

    ConsumedQueue(String queueName, String consumerTag) {
        this.name = queueName;
        this.consumerTag = consumerTag;
        this.boundDeviceGroups = new HashSet<>();
    }
}
