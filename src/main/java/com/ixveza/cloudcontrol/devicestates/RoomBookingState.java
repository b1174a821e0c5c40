/*
 * Holds the room booking state: a presentation ID, a primary calendar ID, an optional second
 * calendar ID and an optional screensaver. Serialization always writes all four keys, and equality
 * and hashing use all four fields.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomBookingState extends TeosSignageState {
    private final int presentationId;
    private final int calendarId;
    private final int calendarId2;
    private Screensaver screensaver;

    /*package*/ RoomBookingState(JSONObject json) throws JSONException {
        super("room_booking");
        presentationId = json.getInt("presentation_id");
        calendarId = json.getInt("calendar_id");
        // An absent calendar_id_2 becomes 0, so a message without it and one with calendar_id_2
        // set to 0 yield equal states; a key present with JSON null still makes getInt throw.
        calendarId2 = json.has("calendar_id_2") ? json.getInt("calendar_id_2") : 0;

        try {
            // A missing screensaver leaves the field null, which is written back as JSON null.
            screensaver = Screensaver.fromJSON(json.getJSONObject("screensaver"));
        }
        catch (JSONException e) {}
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException {
        json.put("presentation_id", presentationId);
        json.put("calendar_id", calendarId);
        json.put("calendar_id_2", calendarId2);
        json.put("screensaver", screensaver != null ? screensaver.toJSON() : JSONObject.NULL);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RoomBookingState) {
            final RoomBookingState state = (RoomBookingState) o;
            return state.presentationId == presentationId &&
                    state.calendarId == calendarId &&
                    state.calendarId2 == calendarId2 &&
                    Objects.equals(screensaver, state.screensaver);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(presentationId, calendarId, calendarId2, screensaver);
    }
}
