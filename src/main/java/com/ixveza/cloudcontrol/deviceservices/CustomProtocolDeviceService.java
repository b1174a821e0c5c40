/*
 * Adapts a user-defined protocol to the DeviceService API. For each operation it looks up a
 * CustomProtocolAction of a given Type and executes it with the device's protocol extras. The
 * protocol is resolved once in the constructor from the device's protocol string, so "custom_12"
 * gives id 12. An operation throws UnsupportedOperationException when the protocol defines no
 * action of the needed type, which getDeviceState relies on to fall back. Results from execute are
 * untyped and are cast or type-checked per method.
 */
package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.CustomProtocolProvider;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.customprotocol.CustomProtocol;
import com.ixveza.cloudcontrol.customprotocol.CustomProtocolAction;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomProtocolDeviceService extends DeviceService {

    private final CustomProtocol protocol;
    private final Map<String, String> configuration;

    public CustomProtocolDeviceService(Device device, CustomProtocolProvider provider) {
	// replace strips every "custom_" occurrence; parseInt with radix 10 throws
	// NumberFormatException for a remainder such as "abc".
	final CustomProtocol customProtocol = provider.getCustomProtocolById(
		Integer.parseInt(device.getProtocol().replace("custom_", ""), 10));

	// An unknown id fails construction, so protocol is never null afterwards.
	if (customProtocol == null) {
	    throw new IllegalArgumentException();
	}

	this.protocol = customProtocol;
	// The extras map is stored by reference and passed to every action.
	this.configuration = device.getProtocolExtras();
    }

    @Override
    public void reboot() throws Exception {
	final CustomProtocolAction action = protocol.getAction(CustomProtocolAction.Type.REBOOT);
	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	action.execute(configuration);
    }

    @Override
    public boolean getPowerStatus() throws Exception {
	final CustomProtocolAction action = protocol.getAction(CustomProtocolAction.Type.GET_DEVICE_POWER_STATUS);
	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	// The cast unboxes the result, so a non-Boolean result throws ClassCastException and a null
	// result throws NullPointerException.
	return (boolean) action.execute(configuration);
    }

    @Override
    public AVInput getInput() throws Exception {
	final CustomProtocolAction action = protocol.getAction(CustomProtocolAction.Type.GET_DEVICE_VOLUME);
	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	final Object actionResult = action.execute(configuration);

	// Any result that is not an AVInput becomes null, which getDeviceState treats as no input
	// known.
	if (actionResult instanceof AVInput) {
	    return (AVInput) actionResult;
	}

	return null;
    }

    @Override
    public void setInput(AVInput avInput) throws Exception {
	final CustomProtocolAction action;

	// Six inputs map to action types; any other value leaves action null and ends in
	// UnsupportedOperationException.
	if (avInput == AVInput.HDMI_1) {
	    action = protocol.getAction(CustomProtocolAction.Type.INPUT_HDMI1);
	} else if (avInput == AVInput.HDMI_2) {
	    action = protocol.getAction(CustomProtocolAction.Type.INPUT_HDMI2);
	} else if (avInput == AVInput.HDMI_3) {
	    action = protocol.getAction(CustomProtocolAction.Type.INPUT_HDMI3);
	} else if (avInput == AVInput.HDMI_4) {
	    action = protocol.getAction(CustomProtocolAction.Type.INPUT_HDMI4);
	} else if (avInput == AVInput.AV_1) {
	    action = protocol.getAction(CustomProtocolAction.Type.INPUT_AV1);
	} else if (avInput == AVInput.AV_2) {
	    action = protocol.getAction(CustomProtocolAction.Type.INPUT_AV2);
	} else {
	    action = null;
	}

	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	action.execute(configuration);
    }

    @Override
    public int getVolume() throws Exception {
	final CustomProtocolAction action = protocol.getAction(CustomProtocolAction.Type.GET_DEVICE_VOLUME);
	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	final Object result = action.execute(configuration);
	// A result that is not an Integer is reported as volume 0.
	if (result instanceof Integer) {
	    return (int) result;
	} else {
	    return 0;
	}
    }

    @Override
    public void setAudioMute(boolean mute) throws Exception {
	final CustomProtocolAction action;

	if (mute) {
	    action = protocol.getAction(CustomProtocolAction.Type.MUTE);
	} else {
	    action = protocol.getAction(CustomProtocolAction.Type.UNMUTE);
	}

	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	action.execute(configuration);
    }

    @Override
    public void setVolume(int volume) throws Exception {
	final CustomProtocolAction action = protocol.getAction(CustomProtocolAction.Type.SET_VOLUME);
	// Copies the configuration so that the "volume" entry (volume 30 becomes "30") reaches only
	// this action and is not added to the shared map.
	final Map<String, String> actionConfiguration = new HashMap<>(configuration);
	actionConfiguration.put("volume", String.valueOf(volume));

	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	action.execute(actionConfiguration);
    }

    @Override
    public void increaseVolume(int volumeDifference) throws Exception {
	// Executes one VOLUME_UP action per call; volumeDifference is not passed to the action.
	final CustomProtocolAction action = protocol.getAction(CustomProtocolAction.Type.VOLUME_UP);

	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	action.execute(configuration);
    }

    @Override
    public void decreaseVolume(int volumeDifference) throws Exception {
	final CustomProtocolAction action = protocol.getAction(CustomProtocolAction.Type.VOLUME_DOWN);

	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	action.execute(configuration);
    }

    @Override
    public void setPowerStatus(boolean powerStatus) throws Exception {
	final CustomProtocolAction action;

	if (powerStatus) {
	    action = protocol.getAction(CustomProtocolAction.Type.POWER_ON);
	} else {
	    action = protocol.getAction(CustomProtocolAction.Type.POWER_OFF);
	}

	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	action.execute(configuration);
    }

    @Override
    public void setChannel(int channel) {
	throw new UnsupportedOperationException();
    }

    @Override
    public void setChannelUp() throws Exception {
	final CustomProtocolAction action = protocol.getAction(CustomProtocolAction.Type.CHANNEL_UP_BUTTON);

	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	action.execute(configuration);
    }

    @Override
    public void setChannelDown() throws Exception {
	final CustomProtocolAction action = protocol.getAction(CustomProtocolAction.Type.CHANNEL_DOWN_BUTTON);

	if (action == null) {
	    throw new UnsupportedOperationException();
	}

	action.execute(configuration);
    }

    @Override
    public void close() {
    }

    /**
     * Returns null; getDeviceStatus copies the result into a new list, and the resulting exception
     * is caught and ignored there.
     */
    @Override
    public ArrayList<Double> lampHours() {
	//Not possible to retrieve lamp hours.
	return null;
    }

    /**
     * Returns null, so callers must handle a missing DeviceInformation.
     */
    @Override
    public DeviceInformation getDeviceInformation(Context context) {
	//Not possible to retrieve information.
	return null;
    }

    @Override
    public boolean getAudioMuteStatus() {
	// Always reports unmuted without querying the device.
	return false;
    }

    @Override
    public void pressButton(Button button) {
	throw new UnsupportedOperationException();
    }

    /**
     * Unlike the base method, this also catches SecurityException, so getDeviceStatus never
     * reports an authentication failure for these devices.
     */
    @Override
    public boolean noOp() {
	try {
	    getPowerStatus();
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }
}
