package com.ixveza.cloudcontrol.devicestates;

import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds information about the device status.
 */
public class DeviceStatus {
    /** The current state of the device; also holds information that makes sense for it. */
    private DeviceState state;

    /** The current power state of the device. By default, this value is not set. */
    private Boolean power = null;

    /** The current volume level of the device. By default, this value is not set. */
    private Integer volume = null;

    /** The current mute state of the device. By default, this value is not set. */
    private Boolean muted = null;

    /** The list of lamp hours. By default, this list is empty. */
    private List<Double> lampHours = new ArrayList<Double>();

    /**
     * Creates a JSONObject that holds the status of the device. It can be sent via the message
     * broker.
     * @param deviceId              The device's ID.
     * @return                      A JSONObject that holds the status of the device. Can be sent
     *                              via the message broker.
     * @throws JSONException        If a JSON-related error occurs.
     */
    public JSONObject toMessage(int deviceId) throws JSONException {
        // state must be set before this call. A new DeviceStatus has none, and state.toJSON()
        // would then throw NullPointerException.
        final JSONObject json = BrokerMessaging.messageTemplate("status");
        json.put("device_id", deviceId);
        // A null power, volume or mute value is dropped by org.json's put rather than sent as
        // null. The field muted goes out under the key "mute".
        json.put("power", power);
        json.put("volume", volume);
        json.put("mute", muted);
        // lamp_hours is always present, and the default empty list is sent as [].
        json.put("lamp_hours", new JSONArray(lampHours));
        json.put("state", state.toJSON());
        return json;
    }

    /**
     * Creates a DeviceStatus with an AuthenticationFailureState. There is no need to set any
     * variables manually.
     * @return  The DeviceStatus.
     */
    public static DeviceStatus authenticationFailureStatus() {
        // Only the state is set. The message therefore has no power, volume or mute keys, and
        // lamp_hours is [].
        final DeviceStatus deviceStatus = new DeviceStatus();
        deviceStatus.setState(new AuthenticationFailureState());
        return deviceStatus;
    }

    /**
     * @return The current power state of the device. Can be `null` if the information is not available.
     */
    public Boolean getPower() {
        return power;
    }

    /**
     * @return The current state of the device.
     */
    public DeviceState getState() {
        return state;
    }

    /**
     * Sets the volume level.
     * @param volume    The new volume level to set.
     */
    public void setVolume(Integer volume) {
        this.volume = volume;
    }

    /**
     * Sets the current state the device is in.
     * @param state     The new state to set.
     */
    public void setState(DeviceState state) {
        this.state = state;
    }

    /**
     * Sets the current power state of the device.
     * @param power     The new power state of the device.
     */
    public void setPower(Boolean power) {
        this.power = power;
    }

    /**
     * Sets the mute status of the device.
     * @param muted     The new mute state to set.
     */
    public void setMuted(Boolean muted) {
        this.muted = muted;
    }

    /**
     * Sets a new list of lamp hours.
     * @param lampHours     The new list of lamp hours.
     */
    public void setLampHours(List<Double> lampHours) {
        // The list is stored, not copied. Later changes made by the caller show up in the next
        // message and in equals and hashCode.
        this.lampHours = lampHours;
    }

    /**
     * Check whether two objects are equal.
     * @param obj   The other object to which the current status will be compared.
     * @return      True, if the current status and the other object are equal. False otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The getClass check means an instance of a subclass never equals a DeviceStatus.
        if (obj == null || getClass() != obj.getClass()) return false;
        DeviceStatus that = (DeviceStatus) obj;
        // The state comparison relies on each state's own equals. lampHours are compared element
        // by element, in order.
        return Objects.equals(state, that.state) &&
                Objects.equals(power, that.power) &&
                Objects.equals(volume, that.volume) &&
                Objects.equals(muted, that.muted) &&
                Objects.equals(lampHours, that.lampHours);
    }

    /**
     * @return      The hash code of this status.
     */
    @Override
    public int hashCode() {
        return Objects.hash(state, power, volume, muted, lampHours);
    }
}
