/*
 * Device state named standby that carries no content; any two instances are equal and share the
 * class hash code.
 */
package com.ixveza.cloudcontrol.devicestates;

import org.json.JSONObject;

public class StandbyState extends DeviceState
{
    public StandbyState()
    {
        super("standby");
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json)
    {
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof StandbyState;
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode();
    }
}
