/*
 * Device state named teos_connect whose only content is whether casting is active, written under
 * the casting key; two states are equal when that flag matches.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TeosConnectState extends DeviceState
{
    private final boolean casting;

    /**
     * Public, unlike the JSON-built states, so callers create it directly from a boolean.
     */
    public TeosConnectState(boolean casting)
    {
        super("teos_connect");

        this.casting = casting;
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException
    {
        json.put("casting", casting);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TeosConnectState that = (TeosConnectState) o;
        return casting == that.casting;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(casting);
    }
}
