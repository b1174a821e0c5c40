/*
 * Holds screensaver settings and converts them to and from org.json objects, using the same six
 * snake_case keys as the Jackson annotations. fromJSONString parses text and hands it to fromJSON.
 * toJSON writes every field back, so an object that is parsed and then written always carries both
 * margin keys, even when the input lacked them. Equality and hashing cover all six fields.
 */
package com.ixveza.cloudcontrol.devicestates;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Screensaver
{
    @JsonProperty("presentation_id")
    private int presentationId;

    @JsonProperty("idle_time")
    private int idleTimeMinutes;

    @JsonProperty("interrupted_by_touch")
    private boolean interruptByTouch;

    /**
     * Minutes kept around a meeting; 0 when fromJSON could not read the key.
     */
    @JsonProperty("margin_before_meeting")
    private int marginBeforeMeetingMinutes;

    @JsonProperty("margin_after_meeting")
    private int marginAfterMeetingMinutes;

    @JsonProperty("is_survey")
    private boolean isSurvey;

    /**
     * Parameter order differs from field order: isSurvey comes second, so positional calls must
     * follow this signature, as fromJSON does.
     */
    public Screensaver(int presentationId, boolean isSurvey, int idleTimeMinutes, boolean interruptByTouch, int marginBeforeMeetingMinutes, int marginAfterMeetingMinutes)
    {
        this.presentationId = presentationId;
        this.idleTimeMinutes = idleTimeMinutes;
        this.interruptByTouch = interruptByTouch;
        this.marginBeforeMeetingMinutes = marginBeforeMeetingMinutes;
        this.marginAfterMeetingMinutes = marginAfterMeetingMinutes;
        this.isSurvey = isSurvey;
    }

    /**
     * A null object gives null rather than an exception. The four required keys throw
     * JSONException when absent or of the wrong type; only the two margins are optional.
     */
    public static Screensaver fromJSON(JSONObject screensaverJSON) throws JSONException
    {
        if (screensaverJSON == null)
        {
            return null;
        }

        int presentationId = screensaverJSON.getInt("presentation_id");
        boolean isSurvey = screensaverJSON.getBoolean("is_survey");
        int idleTime = screensaverJSON.getInt("idle_time");
        boolean interruptByTouch = screensaverJSON.getBoolean("interrupted_by_touch");
        int marginBeforeMeetingMinutes = 0;
        int marginAfterMeetingMinutes = 0;

        // Both margins share one try, so reading stops at the first failure. With
        // margin_before_meeting 5 and no margin_after_meeting the result is 5 and 0. With
        // margin_before_meeting missing, both stay 0 even if margin_after_meeting is 10.
        try
        {
            marginBeforeMeetingMinutes = screensaverJSON.getInt("margin_before_meeting");
            marginAfterMeetingMinutes = screensaverJSON.getInt("margin_after_meeting");
        }
        catch (JSONException ex)
        {
        }

        return new Screensaver(presentationId, isSurvey, idleTime, interruptByTouch, marginBeforeMeetingMinutes, marginAfterMeetingMinutes);
    }

    public static Screensaver fromJSONString(String screensaverJSONString) throws JSONException
    {
        // A null reference and the literal text null both mean no screensaver; any other text must
        // parse as a JSON object, or JSONException is thrown.
        if (screensaverJSONString == null || screensaverJSONString.equals("null"))
        {
            return null;
        }

        JSONObject screensaverJSON = new JSONObject(screensaverJSONString);

        return fromJSON(screensaverJSON);
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("presentation_id", presentationId);
        json.put("is_survey", isSurvey);
        json.put("idle_time", idleTimeMinutes);
        json.put("interrupted_by_touch", interruptByTouch);
        json.put("margin_before_meeting", marginBeforeMeetingMinutes);
        json.put("margin_after_meeting", marginAfterMeetingMinutes);

        return json;
    }

    public int getPresentationId()
    {
        return presentationId;
    }

    public int getIdleTimeMinutes()
    {
        return idleTimeMinutes;
    }

    public int getMarginBeforeMeetingMinutes()
    {
        return marginBeforeMeetingMinutes;
    }

    public int getMarginAfterMeetingMinutes()
    {
        return marginAfterMeetingMinutes;
    }

    public boolean isInterruptByTouch()
    {
        return interruptByTouch;
    }

    public boolean isSurvey()
    {
        return isSurvey;
    }

    @Override
    public boolean equals(Object o)
    {
        // Uses instanceof, so null is never equal and a subclass instance can compare equal.
        if (o instanceof Screensaver)
        {
            Screensaver other = (Screensaver)o;

            return presentationId == other.presentationId
                && isSurvey == other.isSurvey
                && idleTimeMinutes == other.idleTimeMinutes
                && interruptByTouch == other.interruptByTouch
                && marginBeforeMeetingMinutes == other.marginBeforeMeetingMinutes
                && marginAfterMeetingMinutes == other.marginAfterMeetingMinutes;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same six fields that equals compares, only in another order, so equal objects
        // get equal hashes.
        return Objects.hash(presentationId, idleTimeMinutes, marginBeforeMeetingMinutes, marginAfterMeetingMinutes, interruptByTouch, isSurvey);
    }
}
