/*
 * Shared base for the signage-type states; it passes the state name to DeviceState.
 */
package com.ixveza.cloudcontrol.devicestates;

public abstract class TeosSignageState extends DeviceState
{
    public TeosSignageState(String stateName)
    {
        super(stateName);
    }
}
