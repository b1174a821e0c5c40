/*
 * Device state named signage that holds the presentation shown and an optional screensaver; it is
 * built from a JSON object and written back through addStateContentsToJSON.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SignageState extends TeosSignageState
{
    private final int presentationId;

    private Screensaver screensaver;

    /**
     * presentation_id must be present. Any JSONException while reading the screensaver, whether
     * from a missing key, a JSON null or an incomplete screensaver object, leaves screensaver
     * null.
     */
    SignageState(JSONObject teosManageJSON) throws JSONException
    {
        this(teosManageJSON.getInt("presentation_id"), null);

        try
        {
            this.screensaver = Screensaver.fromJSON(teosManageJSON.getJSONObject("screensaver"));
        }
        catch (JSONException ex)
        {
        }
    }

    private SignageState(int presentationId, Screensaver screensaver)
    {
        super("signage");

        this.presentationId = presentationId;
        this.screensaver = screensaver;
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException
    {
        json.put("presentation_id", presentationId);
        // A null screensaver is written as JSONObject.NULL, so every output has the screensaver
        // key.
        json.put("screensaver", this.screensaver != null ? screensaver.toJSON() : JSONObject.NULL);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SignageState)
        {
            SignageState other = (SignageState)o;

            return presentationId == other.presentationId
                && Objects.equals(screensaver, other.screensaver);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(presentationId, screensaver);
    }
}
