/*
 * Holds a required presentation ID and an optional screensaver for the class check-in state, read
 * from and written to the same JSON keys. A missing screensaver stays null and is written as JSON
 * null.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassCheckInState extends TeosSignageState {
    private final int presentationId;
    private Screensaver screensaver;

    /*package*/ ClassCheckInState(JSONObject json) throws JSONException {
        super("class_check_in");
        presentationId = json.getInt("presentation_id");
        screensaver = null;
        try {
            // getJSONObject throws when the key is missing or holds JSON null; the empty catch
            // leaves screensaver null instead of failing the whole state.
            screensaver = Screensaver.fromJSON(json.getJSONObject("screensaver"));
        }
        catch (JSONException e) {}
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException {
        json.put("presentation_id", presentationId);
        json.put("screensaver", screensaver != null ? screensaver.toJSON() : JSONObject.NULL);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ClassCheckInState) {
            final ClassCheckInState state = (ClassCheckInState) obj;

            return this.presentationId == state.presentationId &&
                    Objects.equals(screensaver, state.screensaver);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(presentationId, screensaver);
    }
}
