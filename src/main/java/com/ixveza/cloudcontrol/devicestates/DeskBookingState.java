/*
 * Holds the presentation and calendar IDs plus an optional screensaver for the desk booking state,
 * using the same JSON keys for reading and writing; both IDs are required.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DeskBookingState extends TeosSignageState {
    private final int presentationId;
    private final int calendarId;
    private Screensaver screensaver;

    /*package*/ DeskBookingState(JSONObject json) throws JSONException {
        super("desk_booking");
        presentationId = json.getInt("presentation_id");
        calendarId = json.getInt("calendar_id");
        // The field starts as null; a missing or JSON-null screensaver, or one
        // Screensaver.fromJSON rejects with JSONException, is swallowed so it stays null.
        try {
            screensaver = Screensaver.fromJSON(json.getJSONObject("screensaver"));
        }
        catch (JSONException e) {}
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException {
        json.put("presentation_id", presentationId);
        json.put("calendar_id", calendarId);
        // A null screensaver is written as JSONObject.NULL, so the key is always present and
        // reading the message back yields null again.
        json.put("screensaver", screensaver != null ? screensaver.toJSON() : JSONObject.NULL);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DeskBookingState) {
            final DeskBookingState state = (DeskBookingState) o;
            return state.presentationId == presentationId && state.calendarId == calendarId &&
                    Objects.equals(screensaver, state.screensaver);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(presentationId, calendarId, screensaver);
    }
}
