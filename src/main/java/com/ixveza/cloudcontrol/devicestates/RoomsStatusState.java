/*
 * Holds the rooms status state as three required integers: a template ID, a device group ID and a
 * minute count, each read with getInt and written back under the same key. It has no screensaver
 * field, and equality and hashing compare all three integers.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomsStatusState extends TeosSignageState {
    private final int templateId;
    private final int deviceGroupId;
    private final int minutesBeforeOrange;

    /*package*/ RoomsStatusState(JSONObject json) throws JSONException {
        super("rooms_status");
        templateId = json.getInt("template_id");
        deviceGroupId = json.getInt("device_group_id");
        // getInt throws JSONException for any missing key, so a message lacking one of the three
        // fails to parse as a whole.
        minutesBeforeOrange = json.getInt("minutes_before_orange");
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException {
        json.put("template_id", templateId);
        json.put("device_group_id", deviceGroupId);
        json.put("minutes_before_orange", minutesBeforeOrange);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RoomsStatusState) {
            final RoomsStatusState state = (RoomsStatusState) o;
            return state.templateId == templateId &&
                    state.deviceGroupId == deviceGroupId &&
                    state.minutesBeforeOrange == minutesBeforeOrange;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateId, deviceGroupId, minutesBeforeOrange);
    }
}
