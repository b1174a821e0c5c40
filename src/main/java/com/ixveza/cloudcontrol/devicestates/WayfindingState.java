/*
 * Device state named wayfinding that is identified by a solution id instead of a presentation id
 * and has an optional screensaver; it is built from JSON and written back under the same keys.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class WayfindingState extends TeosSignageState
{
    private int solutionId;

    private Screensaver screensaver;

    WayfindingState(JSONObject teosManageJSON) throws JSONException
    {
        super("wayfinding");

        // solution_id is required: a missing or non-numeric value throws JSONException from the
        // constructor.
        this.solutionId = teosManageJSON.getInt("solution_id");
        this.screensaver = null;

        // A failed screensaver read is swallowed, which keeps the null set just above.
        try
        {
            this.screensaver = Screensaver.fromJSON(teosManageJSON.getJSONObject("screensaver"));
        }
        catch (JSONException ex)
        {
        }
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException
    {
        json.put("solution_id", solutionId);
        json.put("screensaver", this.screensaver != null ? screensaver.toJSON() : JSONObject.NULL);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WayfindingState that = (WayfindingState)o;
        return solutionId == that.solutionId && Objects.equals(screensaver, that.screensaver);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(solutionId, screensaver);
    }
}
