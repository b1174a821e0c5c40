package com.ixveza.cloudcontrol.devicestates;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the current state of a device and can be used to send that state to the
 * server and also receive the server request for a new state.
 */
public abstract class DeviceState {
    /** The internal type as a String. Is used to identify the state to send via JSON. */
    private final String type;

    /**
     * Constructor to the DeviceState class.
     * @param type The type as a String, to be able to identify the class from JSON.
     */
    public DeviceState(String type) {
        // fromJSON switches on this string and toJSON writes it under "type", so it must match a
        // case in fromJSON for the state to parse back.
        this.type = type;
    }

    /**
     * Converts the given JSONObject into the corresponding DeviceState.
     * @param json          The JSONObject from which the state should be created. Must hold a
     *                      `type` property with a String as value, that determines the type
     *                      of state.
     * @return              The DeviceState that corresponds to the given JSON. Null, if the
     *                      type is not known.
     * @throws JSONException    If a JSON-related error occurs. For example, when a value is
     *                          missing.
     */
    public static DeviceState fromJSON(JSONObject json) throws JSONException {
        // Throws JSONException when "type" is missing.
        final String type = json.getString("type");
        // The case strings match the strings the subclasses pass to their constructors. Changing
        // one side alone breaks parsing of that state.
        switch (type) {
            case "alarm":
                return new AlarmState(json);
            case "room_booking":
                return new RoomBookingState(json);
            case "room_control":
                return new RoomControlState(json);
            case "class_check_in":
                return new ClassCheckInState(json);
            case "desk_booking":
                return new DeskBookingState(json);
            case "wayfinding":
                return new WayfindingState(json);
            case "reception":
                return new ReceptionState(json);
            case "iptv":
                return new IPTVState(json);
            case "survey":
                return new SurveyState(json);
            case "rooms_status":
                return new RoomsStatusState(json);
            case "signage":
                return new SignageState(json);
            case "external_input":
                return new ExternalInputState(json);
            case "meeting_display":
                return new MeetingDisplayState(json);
            // "unknown" is a real state. Any other unmatched string, including "power_on" and
            // "authentication_failure", returns null, so callers must check for null.
            case "unknown":
                return new UnknownState();
            default:
                return null;
        }
    }

    /**
     * Converts the current state into a JSONObject, which can then be sent to the server.
     *
     * @return              A JSONObject that holds all information about this class.
     * @throws JSONException    If a JSON-related error occurs.
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        // The type is written before the subclass contents. A subclass that put its own "type" key
        // would overwrite it, and fromJSON would no longer recognise the result.
        json.put("type", getType());
        addStateContentsToJSON(json);
        return json;
    }

    /**
     * @return The type of this state.
     */
    protected String getType() {
        return type;
    }

    /**
     * Called during conversion to JSONObject. Subclasses should use it to add their key-value
     * pairs as needed.
     * @param json The JSONObject to add the contents to.
     * @throws JSONException    If a JSON-related error occurs.
     */
    protected abstract void addStateContentsToJSON(JSONObject json) throws JSONException;

    /**
     * Check whether two objects are equal.
     * @param obj   The other object to which the current state will be compared.
     * @return      True, if the current state and the other object are equal. False otherwise.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * @return      The hash code of this state.
     */
    @Override
    public abstract int hashCode();
}
