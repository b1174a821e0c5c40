package com.ixveza.cloudcontrol.devicestates;

import com.ixveza.cloudcontrol.AVInput;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of the device when it displays one of its external inputs.
 */
public class ExternalInputState extends DeviceState {
    /** The external input that is currently being displayed. */
    public final AVInput input;

    /**
     * Constructor for ExternalInputState. The input is expressed as a String in the JSON.
     * @param json              The JSONObject that holds a `input` String, from which this state should
     *                          be created.
     * @throws JSONException    If the `input` key is not present in the JSONObject.
     */
    public ExternalInputState(JSONObject json) throws JSONException {
        // A missing "input" key throws JSONException. AVInput.fromString converts the string.
        this(AVInput.fromString(json.getString("input")));
    }

    /**
     * Creates a new ExternalInputState with the given input.
     * @param input The input to which the device should be changed.
     */
    public ExternalInputState(AVInput input) {
        super("external_input");
        this.input = input;
    }

    /**
     * Adds the input of the state to the JSON object.
     * @param json              The JSONObject to add the input to.
     * @throws JSONException    If a JSON-related error occurs.
     */
    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException {
        // input must not be null here, or toString throws NullPointerException. This string is
        // what fromString reads back, so the two must agree.
        json.put("input", input.toString());
    }

    /**
     * Checks whether two ExternalInputStates are equal. This is the case if the input variables
     * hold the same value.
     * @param o     The object to compare.
     * @return      True, if the input variable holds the same value in both objects.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means subclass instances are never equal to this class.
        if (o == null || getClass() != o.getClass()) return false;
        ExternalInputState that = (ExternalInputState) o;
        // Compares with ==, not equals, so the states are equal only when both hold the same
        // AVInput reference.
        return input == that.input;
    }

    /**
     * @return The hash code of the input variable.
     */
    @Override
    public int hashCode() {
        return Objects.hash(input);
    }
}
