/*
 * Controls a video conferencing unit over HTTP: commands are XML documents POSTed to /putxml, and
 * status is read with GETs on /getxml or status.xml. Every request carries a Basic Authorization
 * header that the constructor builds once from the device's username and password extras.
 * Responses go through XMLParser, whose maps are keyed by slash-joined element paths, and the text
 * is turned into booleans or ints; a missing or unrecognised value throws. Relative volume changes
 * read the current level and then send an absolute level through setAudioVolume. Operations with
 * no counterpart on this unit throw UnsupportedOperationException.
 */
package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;
import com.ixveza.cloudcontrol.utilities.parsers.XMLParser;
import com.ixveza.cloudcontrol.utilities.security.BasicBase64Credentials;
import com.ixveza.cloudcontrol.utilities.validation.NumberInputRangeValidation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public class CiscoVideoConferencingDeviceService extends DeviceService {

	/**
	 * Host taken from the device and put into every URL with a plain http scheme.
	 */
	private final String ipAddress;
	/**
	 * Immutable one-entry header map shared by every request, so the credentials are encoded only
	 * once per service.
	 */
	private final Map<String, String> basicAuthorization;

	public CiscoVideoConferencingDeviceService(Device device) {
		ipAddress = device.getHost();
		basicAuthorization = Collections.singletonMap("Authorization",
				"Basic " + BasicBase64Credentials.usernamePasswordBase64Encoder(device.getProtocolExtras().get("username"), device.getProtocolExtras().get("password")));
	}

	@Override
	public void decreaseVolume(int volumeDifference) throws Exception {
		
		// The difference must pass the range check with bounds 1 and 100 before any request is
		// made.
		if (!NumberInputRangeValidation.intValueWithinRange(volumeDifference,1,100)) {
			throw new IllegalArgumentException("Values need to range between 100 and 1");
		}

		// Needs two requests, a GET and then a POST, and is not atomic; the result is clamped at
		// zero, so a volume of 7 minus 10 gives -3 and sends 0.
		this.setAudioVolume(Math.max(this.getVolume() - volumeDifference, 0));	
	}

	@Override
	public void increaseVolume(int volumeDifference) throws Exception {

		if (!NumberInputRangeValidation.intValueWithinRange(volumeDifference,1,100)) {
			throw new IllegalArgumentException("Values need to range between 1 and 100");
		}

		// Clamped at the top, so 95 plus 10 gives 105 and sends 100.
		this.setAudioVolume(Math.min(this.getVolume() + volumeDifference, 100));	
	} 

	@Override
	public void reboot() throws IOException {

		String postData;

		// Asks the unit to restart; the call returns no status.
		postData = "<Command><SystemUnit><Boot><Action>Restart</Action></Boot></SystemUnit></Command>";

		HTTPRequest.httpRequest(String.format("http://%s/putxml", this.ipAddress), "POST", postData, this.basicAuthorization, "text/xml; encoding='utf-8'");
	}

	@Override
	public boolean getPowerStatus() throws Exception {

		// The tag name "State" is requested, but the result map is keyed by the full path, so the
		// lookup uses "Status/Standby/State" and yields null when it is absent.
		String powerStatus = XMLParser.getXMLTagValues(HTTPRequest.httpRequest(String.format("http://%s/getxml?location=/Status/Standby/State",this.ipAddress), "GET", null, this.basicAuthorization, null), "State").get("Status/Standby/State");
		
		// Null means the response did not contain the standby path at all.
		if (powerStatus == null) {
			throw new NullPointerException("The request failed to retrieve any meaningful information and gave null.");
		}
		
		// Standby state "Off" is reported as true and "Standby" as false; any other text reaches
		// the exception below.
		if (powerStatus.equals("Off")) {
			return true;
		}

		if (powerStatus.equals("Standby")) {
			return false;
		}

		
		throw new UnsupportedOperationException("An invalid power status has been reported." + powerStatus);
		
	}

	@Override
	public ArrayList<Double> lampHours() {
		throw new UnsupportedOperationException("Cisco video Conferencing does not have any lamps.");
	}

	@Override
	public DeviceInformation getDeviceInformation(Context context) throws IOException {

		// Fetches the whole status document once and collects six tag names; the result is keyed
		// by full path, so the specific paths below pick one occurrence each.
		Map<String, String> deviceInformation = XMLParser.getMultipleXMLTagValues(HTTPRequest.httpRequest(String.format("http://%s/status.xml",this.ipAddress), "GET", null, this.basicAuthorization, null), new HashSet<String>(Arrays.asList("Model","SerialNumber","MacAddress","DisplayName","Name","Version")));
		DeviceInformation deviceInformationCurrent = new DeviceInformation();

		deviceInformationCurrent.setIpAddress(this.ipAddress);
		deviceInformationCurrent.setMACAddress(deviceInformation.get("Status/Network/Ethernet/MacAddress"));
		deviceInformationCurrent.setSerialNumber(deviceInformation.get("Status/SystemUnit/Hardware/Module/SerialNumber"));
		// The model is read from the camera branch of the status tree.
		deviceInformationCurrent.setDeviceModel(deviceInformation.get("Status/Cameras/Camera/Model"));
		deviceInformationCurrent.setFirmwareVersion(deviceInformation.get("Status/SystemUnit/Software/Version"));
		// The brand is a constant and not read from the device.
		deviceInformationCurrent.setDeviceBrand("Cisco");

		return deviceInformationCurrent;

	}

	@Override
	public boolean getAudioMuteStatus() throws IOException {

		// Same pattern as the power query: the tag is requested by name and the value is looked up
		// by its full path.
		String audioMuteStatus = XMLParser.getXMLTagValues(HTTPRequest.httpRequest(String.format("http://%s/getxml?location=/Status/Audio/VolumeMute",this.ipAddress), "GET", null, this.basicAuthorization, null), "VolumeMute").get("Status/Audio/VolumeMute");

		if (audioMuteStatus == null) {
			throw new NullPointerException("The request failed to retrieve any meaningful information and gave null.");
		}
		
		// "On" means muted and "Off" means not muted; any other value throws below.
		if (audioMuteStatus.equals("On")) {
			return true;
		}

		if (audioMuteStatus.equals("Off")) {
			return false;
		}

		throw new UnsupportedOperationException("An invalid mute status for Cisco devices has turned up." + audioMuteStatus);
	}

	@Override
	public AVInput getInput() {
		throw new UnsupportedOperationException("Cisco Video Conferencing does not support get input.");
	}

	@Override
	public int getVolume() throws Exception {

		// Requests the whole Audio subtree and picks the Volume path from it.
		String audioVolume = XMLParser.getXMLTagValues(HTTPRequest.httpRequest(String.format("http://%s/getxml?location=/Status/Audio", this.ipAddress), "GET", null, this.basicAuthorization, null), "Volume").get("Status/Audio/Volume");

		if (audioVolume == null) {
			throw new NullPointerException("The request failed to retrieve any meaningful information and gave null.");
		}
	
		// Throws NumberFormatException if the unit returns non-numeric text.
		return Integer.parseInt(audioVolume);
	
	}

	@Override
	public void setInput(AVInput avInput) {
		throw new UnsupportedOperationException("Cisco Video Conferencing does not support setting input.");
	}

	@Override
	public void setAudioMute(boolean mute) throws IOException {

		String postData, muteValueToSend;

		// Mute and Unmute are sent as empty elements inside the Volume command.
		if (mute) muteValueToSend = "<Mute/>";
		else muteValueToSend = "<Unmute/>";

		postData =  String.format("<Command><Audio><Volume>%s</Volume></Audio></Command>", muteValueToSend);

		HTTPRequest.httpRequest(String.format("http://%s/putxml",this.ipAddress), "POST", postData, this.basicAuthorization, "text/xml; encoding='utf-8'");

	}

	@Override
	public void setChannel(int channel) {

		throw new UnsupportedOperationException("Cisco video conferencing is not a display and therefore does not support switching tv channels.");
	}

	@Override
	public void setChannelUp() {

		throw new UnsupportedOperationException("Cisco video conferencing is not a display and therefore does not support switching tv channels.");

	}

	@Override
	public void setChannelDown() {

		throw new UnsupportedOperationException("Cisco video conferencing is not a display and therefore does not support switching tv channels.");

	}

	@Override
	public void setVolume(int volume) throws Exception {
		
		// Uses the single-argument range check, unlike the relative methods, which pass explicit
		// bounds.
		if (!NumberInputRangeValidation.intValueWithinRange(volume)) {
			throw new IllegalArgumentException("Values need to range between 0 and 100");
		}

		this.setAudioVolume(volume);
		
	}

	/**
	 * Does no validation, so every caller must validate or clamp first.
	 */
	private void setAudioVolume(int volume) throws IOException {

		String postData;

		// The level is concatenated as a decimal number, so volume 40 produces <Level>40</Level>.
		postData = "<Command><Audio><Volume><Set command=\"True\"><Level>" +  volume + "</Level></Set></Volume></Audio></Command>";

		HTTPRequest.httpRequest(String.format("http://%s/putxml", this.ipAddress), "POST", postData, this.basicAuthorization, "text/xml; encoding='utf-8'");

	}

	@Override
	public void setPowerStatus(boolean powerStatus) throws Exception {

		String postData;

		// false activates standby and true deactivates it.
		if (!powerStatus) postData = String.format("<Command><Standby>%s</Standby></Command>", "<Activate/>");
		else postData = String.format("<Command><Standby>%s</Standby></Command>", "<Deactivate/>");

		HTTPRequest.httpRequest(String.format("http://%s/putxml", this.ipAddress), "POST", postData, this.basicAuthorization, "text/xml; encoding='utf-8'");

	}

	@Override
	public void close() {

		//NO-OP, this class does not need to release resources.
	}

	@Override
	public void pressButton(Button button) {

		throw new UnsupportedOperationException("Cisco video Conferencing does not have any buttons.");
	}
}
