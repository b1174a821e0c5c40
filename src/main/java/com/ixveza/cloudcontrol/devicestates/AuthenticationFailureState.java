package com.ixveza.cloudcontrol.devicestates;

import org.json.JSONObject;

/**
 * This class represents the state of a device when the authentication fails. It can be used to
 * send information about that event to the server.
 */

public class AuthenticationFailureState extends DeviceState {
    /**
     * Constructor of AuthenticationFailureState class.
     */
    public AuthenticationFailureState() {
        // This type has no case in DeviceState.fromJSON, so JSON from this state parses back to
        // null there.
        super("authentication_failure");
    }

    /**
     * Checks whether another object is also AuthenticationFailureState.
     * @param obj   The other object with which this object should be compared.
     * @return      True, if the other object is also AuthenticationFailureState.
     */
    @Override
    public boolean equals(Object obj) {
        // All instances are equal. hashCode returns the class hash, so equal instances share one
        // hash. The JSON holds only the type.
        return obj instanceof AuthenticationFailureState;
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
