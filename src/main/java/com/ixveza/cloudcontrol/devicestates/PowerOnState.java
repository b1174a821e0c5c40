package com.ixveza.cloudcontrol.devicestates;

import org.json.JSONObject;

/**
 * This class represents the state of a device when it is currently powered on. It can be used to
 * send information about that event to the server.
 */
public class PowerOnState extends DeviceState {
    /**
     * Constructor of PowerOnState class.
     */
    public PowerOnState() {
        // This type has no case in DeviceState.fromJSON, so JSON from this state parses back to
        // null there.
        super("power_on");
    }

    /**
     * Checks whether another object is also PowerOnState.
     * @param obj   The other object with which this object should be compared.
     * @return      True, if the other object is also PowerOnState.
     */
    @Override
    public boolean equals(Object obj) {
        // All instances are equal and share the class hash. The JSON holds only the type.
        return obj instanceof PowerOnState;
    }

    /**
     * @return The hash code of the class.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /**
     * Adds nothing to the given JSON object.
     * @param json The JSONObject to add the contents to.
     */
    @Override
    protected void addStateContentsToJSON(JSONObject json) { }
}
