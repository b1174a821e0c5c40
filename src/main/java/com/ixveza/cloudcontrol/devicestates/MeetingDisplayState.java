/*
 * Holds the meeting display settings: a template ID, two alert times, an end behavior code, a flag
 * for showing TeosConnect information and an optional screensaver. It can be built from a JSON
 * message or directly from values, and either way it serializes all six fields under the same keys
 * the JSON constructor reads. Equality and hashing cover all six fields.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingDisplayState extends TeosSignageState {
    private final int templateId;
    private final int alertTime1;
    private final int alertTime2;
    private final int endBehavior;
    private final boolean showTeosConnectInformation;
    private Screensaver screensaver;

    public MeetingDisplayState(JSONObject json) throws JSONException {
        super("meeting_display");
        templateId = json.getInt("template_id");
        alertTime1 = json.getInt("alert_time_1");
        alertTime2 = json.getInt("alert_time_2");
        endBehavior = json.getInt("end_behavior");
        // getBoolean accepts a JSON boolean or the strings true or false in any case, and throws
        // JSONException for anything else or a missing key.
        showTeosConnectInformation = json.getBoolean("show_teos_connect_information");
        try {
            // A missing or JSON-null screensaver makes getJSONObject throw; the empty catch leaves
            // the field null instead of rejecting the state.
            screensaver = Screensaver.fromJSON(json.getJSONObject("screensaver"));
        }
        catch (JSONException e) {}
    }

    public MeetingDisplayState(int templateId, int alertTime1, int alertTime2, int endBehavior,
                               boolean showTeosConnectInformation, Screensaver screensaver) {
        super("meeting_display");
        this.templateId = templateId;
        this.alertTime1 = alertTime1;
        this.alertTime2 = alertTime2;
        this.endBehavior = endBehavior;
        this.showTeosConnectInformation = showTeosConnectInformation;
        // A null screensaver is allowed here and is written as JSON null by
        // addStateContentsToJSON.
        this.screensaver = screensaver;
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException {
        json.put("template_id", templateId);
        json.put("alert_time_1", alertTime1);
        json.put("alert_time_2", alertTime2);
        json.put("end_behavior", endBehavior);
        json.put("show_teos_connect_information", showTeosConnectInformation);
        json.put("screensaver", screensaver != null ? screensaver.toJSON() : JSONObject.NULL);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MeetingDisplayState) {
            MeetingDisplayState state = (MeetingDisplayState)o;
            return state.templateId == this.templateId &&
                    state.alertTime1 == this.alertTime1 &&
                    state.alertTime2 == this.alertTime2 &&
                    state.endBehavior == this.endBehavior &&
                    state.showTeosConnectInformation == this.showTeosConnectInformation &&
                    Objects.equals(state.screensaver, this.screensaver);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateId, alertTime1, alertTime2, endBehavior,
                showTeosConnectInformation, screensaver);
    }
}
