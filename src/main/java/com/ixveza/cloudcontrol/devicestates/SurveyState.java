/*
 * Device state named survey with the same content and JSON layout as the signage state, but
 * equality requires the exact same class.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyState extends TeosSignageState
{
    private final int presentationId;

    private Screensaver screensaver;

    SurveyState(JSONObject teosManageJSON) throws JSONException
    {
        super("survey");

        // Throws JSONException out of the constructor if presentation_id is missing or not a
        // number.
        this.presentationId = teosManageJSON.getInt("presentation_id");

        // Any failure reading the screensaver, such as a missing key or an incomplete object, is
        // caught and leaves it null.
        try
        {
            this.screensaver = Screensaver.fromJSON(teosManageJSON.getJSONObject("screensaver"));
        }
        catch (JSONException ex)
        {
            this.screensaver = null;
        }
     }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException
    {
        json.put("presentation_id", presentationId);
        json.put("screensaver", this.screensaver != null ? screensaver.toJSON() : JSONObject.NULL);
   }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Comparing getClass means only another SurveyState can be equal, never a subclass.
        if (o == null || getClass() != o.getClass()) return false;

        SurveyState state = (SurveyState)o;
        return presentationId == state.presentationId && Objects.equals(screensaver, state.screensaver);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(presentationId, screensaver);
    }
}
