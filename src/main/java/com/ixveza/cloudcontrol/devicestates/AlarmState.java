/*
 * Carries one presentation ID for the alarm state, serialized under presentation_id; equals and
 * hashCode both rest on that ID alone, so they stay consistent.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmState extends TeosSignageState {
    private final int presentationId;

    /*package*/ AlarmState(JSONObject json) throws JSONException {
        super("alarm");
        // getInt throws JSONException when presentation_id is missing, so parsing an alarm message
        // without it fails.
        presentationId = json.getInt("presentation_id");
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException {
        json.put("presentation_id", presentationId);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AlarmState) {
            final AlarmState state = (AlarmState) o;
            return state.presentationId == presentationId;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(presentationId);
    }
}
