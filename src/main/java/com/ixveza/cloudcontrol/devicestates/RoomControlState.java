/*
 * Holds a required presentation ID and an optional screensaver for the room control state, read
 * from and written to the same JSON keys; equals and hashCode use both fields.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomControlState extends TeosSignageState {
    private final int presentationId;
    private Screensaver screensaver;

    /*package*/ RoomControlState(JSONObject json) throws JSONException {
        super("room_control");
        presentationId = json.getInt("presentation_id");
        try {
            // getJSONObject throws JSONException for a missing or JSON-null screensaver, and the
            // empty catch turns that into a null field rather than a failed parse.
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
    public boolean equals(Object o) {
        if (o instanceof RoomControlState) {
            final RoomControlState state = (RoomControlState) o;
            return state.presentationId == presentationId &&
                    Objects.equals(screensaver, state.screensaver);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(presentationId, screensaver);
    }
}
