/*
 * Base for device services: subclasses implement the commands and queries, and this class combines
 * them into a connectivity probe, a coarse state and a status snapshot. getDeviceStatus first
 * calls noOp, then calls each getter on its own, skipping any that fail, and ends with
 * getDeviceState. Each probe uses getPowerStatus, so one snapshot sends several requests for the
 * same power value.
 */
package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.devicestates.DeviceState;
import com.ixveza.cloudcontrol.devicestates.DeviceStatus;
import com.ixveza.cloudcontrol.devicestates.ExternalInputState;
import com.ixveza.cloudcontrol.devicestates.PowerOnState;
import com.ixveza.cloudcontrol.devicestates.StandbyState;
import com.ixveza.cloudcontrol.devicestates.UnknownState;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

abstract public class DeviceService implements AutoCloseable {

    public abstract void setAudioMute(boolean mute) throws Exception;

    public abstract void setInput(AVInput avInput) throws Exception;

    public abstract void setVolume(int volume) throws Exception;

    public abstract void setChannel(int channel) throws IOException;

    public abstract void increaseVolume(int volumeDifference) throws Exception;

    public abstract void decreaseVolume(int volumeDifference) throws Exception;

    public abstract void setPowerStatus(boolean powerStatus) throws Exception;

    public abstract void setChannelUp() throws Exception;

    public abstract void setChannelDown() throws Exception;

    public abstract void close() throws IOException;

    public abstract boolean getPowerStatus() throws Exception;

    public abstract void reboot() throws Exception;

    public abstract DeviceInformation getDeviceInformation(Context context) throws Exception;

    public abstract AVInput getInput() throws Exception;

    public abstract int getVolume() throws Exception;

    public abstract ArrayList<Double> lampHours() throws IOException, JSONException;

    public abstract boolean getAudioMuteStatus() throws Exception;
    
    public abstract void pressButton(Button button) throws Exception;

    /**
     * Returns true if there is a connection, false if there is a connection failure (device is
     * unreachable.)
     *
     * @return true if there is a connection.
     * @throws SecurityException if the power status request throws one
     */
    public boolean noOp() {
	boolean result;
	// Any exception other than SecurityException counts as unreachable; SecurityException is
	// rethrown so that authentication failures stay distinguishable.
	try {
	    getPowerStatus();
	    result = true;
	} catch (SecurityException e) {
	    throw e;
	} catch (Exception e) {
	    result = false;
	}

	return result;
    }

    public DeviceState getDeviceState() throws Exception {
	boolean isOn = false;
	try {
	    // Power off returns standby at once; if power is unsupported, isOn stays false and the
	    // input check decides.
	    if (!getPowerStatus()) {
		return new StandbyState();
	    }
	    isOn = true;
	} catch (UnsupportedOperationException ignored) {
	}

	// Not all devices support INPUT retrieval. Try to retrieve input.
	try {
	    // A known input takes precedence over plain power-on.
	    final AVInput input = getInput();
	    if (input != null) {
		return new ExternalInputState(input);
	    }
	} catch (UnsupportedOperationException | IllegalStateException ignored) {
	}

	// Power on but input unknown gives PowerOnState; if neither is known, the result is
	// UnknownState.
	if (isOn) {
	    return new PowerOnState();
	}

	return new UnknownState();
    }

    public DeviceStatus getDeviceStatus() throws Exception {
	final DeviceStatus deviceStatus = new DeviceStatus();

	try {
	    // A request that is likely be be supported by all devices and
	    // has no side-effects
	    noOp();
	} catch (SecurityException e) {
	    // Only a SecurityException from noOp leads here, and it skips every further request.
	    return DeviceStatus.authenticationFailureStatus();
	}

	try {
	    // Each getter sits in its own try, so one failure leaves only that field unset.
	    deviceStatus.setPower(getPowerStatus());
	} catch (Exception ignored) {
	}

	try {
	    deviceStatus.setVolume(getVolume());
	} catch (Exception ignored) {
	}

	try {
	    deviceStatus.setMuted(getAudioMuteStatus());
	} catch (Exception ignored) {
	}

	try {
	    // A null from lampHours makes the copy throw inside the try, which leaves lamp hours
	    // unset.
	    deviceStatus.setLampHours(new ArrayList<>(lampHours()));
	} catch (Exception ignored) {
	}

	// Not wrapped, so exceptions from getDeviceState other than those it catches reach the caller.
	deviceStatus.setState(getDeviceState());

	return deviceStatus;
    }
}
