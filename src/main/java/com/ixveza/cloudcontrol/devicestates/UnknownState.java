/*
 * Fallback device state named unknown with no fields; all instances are equal and share the class
 * hash code.
 */
package com.ixveza.cloudcontrol.devicestates;

import org.json.JSONObject;

public class UnknownState extends DeviceState
{
    public UnknownState()
    {
        super("unknown");
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json)
    {
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UnknownState;
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode();
    }
}
