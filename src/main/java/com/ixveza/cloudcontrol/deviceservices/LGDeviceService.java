/*
 * Controls an LG display over SNMP through the one UDPSNMPClient built in the constructor. Each
 * operation builds a GET or SET PDU, sends it, and for reads maps the two-character hexadecimal
 * reply to a boolean, an AVInput or an int. Inputs, buttons, channel steps and single-unit volume
 * steps are all sent as key codes on one shared OID. Volume steps above 1 read the current volume
 * and then write the adjusted value, so they take two round trips. Operations the display cannot
 * perform throw UnsupportedOperationException, and close() stops the client.
 */
package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.networking.UDPSNMPClient;
import com.ixveza.cloudcontrol.utilities.validation.InternalUnitValidation;
import com.ixveza.cloudcontrol.utilities.validation.NumberInputRangeValidation;

import java.io.IOException;
import java.util.ArrayList;

import org.snmp4j.PDU;

public class LGDeviceService extends DeviceService {
    /**
     * The SNMP client of this instance's display.
     */
    private final UDPSNMPClient LGSNMP;

    /**
     * Builds the SNMP client for the device's host. If it throws IOException no service object is
     * returned, so nothing is left to close.
     */
    public LGDeviceService(Device device) throws IOException{
        LGSNMP = new UDPSNMPClient(device.getHost());
    }

    @Override
    public ArrayList<Double> lampHours() {
        // Always throws, so callers cannot get lamp hours from this service.
        throw new UnsupportedOperationException("LG display's are not projectors and therefore do not register their lamp hours.");
    }

    @Override
    public void close() throws IOException {
        LGSNMP.stopConnection();
    }

    @Override
    public void reboot() throws  Exception{throw new UnsupportedOperationException();}

    @Override
    public boolean getPowerStatus() throws Exception {
        boolean returnValue;

        PDU PDUGetPowerStatus = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.4.0", "GET", null);
        // The reply comes back as a hexadecimal string, not a number, so the check below compares
        // strings.
        String stringHEXReply = LGSNMP.sendAndReceiveFromPDU(PDUGetPowerStatus);

        // "01" maps to false and "00" to true, which matches setPowerStatus sending "00" for on.
        // Any other reply throws instead of guessing a state, including the same value in a
        // different case or with padding.
        if(stringHEXReply.equals("01"))
            returnValue = false;
        else if(stringHEXReply.equals("00"))
            returnValue = true;
        else
            throw new UnsupportedOperationException();

        return returnValue;
    }

    @Override
    public DeviceInformation getDeviceInformation(Context context) {
        // No SNMP request is sent by this method itself, and the context parameter is not used.
        // Only the IP address and a fixed brand are filled in.
        DeviceInformation deviceInformation = new DeviceInformation();

        //Setting IP-address
        deviceInformation.setIpAddress(LGSNMP.getIpAddress());

        deviceInformation.setDeviceBrand("LG");

        return deviceInformation;
    }

    @Override
    public boolean getAudioMuteStatus() throws Exception {
        boolean returnValue;

        // Uses the same OID that setAudioMute writes, with "00" read as muted and "01" as not
        // muted.
        PDU PDUMute = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.5.0", "GET", null);
        String response = LGSNMP.sendAndReceiveFromPDU(PDUMute);

        // Prints the raw reply to standard output on every call.
        System.out.println(response);

        if(response.equals("01"))
            returnValue = false;
        else if(response.equals("00"))
            returnValue = true;
        else
            throw new UnsupportedOperationException("Unsupported mute state.");

        return returnValue;
    }

    @Override
    public AVInput getInput() throws Exception {
        AVInput returnValue;

        // Several codes collapse into one AVInput; for example "90" and "A0" both give HDMI_1, so
        // the exact code is lost after mapping.
        PDU PDUInputGet = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.2.0", "GET", null);

        String hexadecimalInput = LGSNMP.sendAndReceiveFromPDU(PDUInputGet);

        switch(hexadecimalInput){
            case "20":
                returnValue = AVInput.AV_1;
                break;
            case "40":
                returnValue = AVInput.AV_2;
                break;
            case "60":
                returnValue = AVInput.PC_DSUB;
                break;
            case "70":
            case "80":
                returnValue = AVInput.DVI_D;
                break;
            case "90":
            case "A0":
                returnValue = AVInput.HDMI_1;
                break;
            case "91":
            case "A1":
                returnValue = AVInput.HDMI_2;
                break;
            case "92":
            case "A2":
                returnValue = AVInput.HDMI_3;
                break;
            case "95":
            case "A5":
                returnValue = AVInput.DVI_OPS;
                break;
            case "98":
            case "A8":
                returnValue = AVInput.OPS;
                break;
            case "C0":
            case "D0":
                returnValue = AVInput.DISPLAY_PORT_1;
                break;
            case "E0":
                returnValue = AVInput.SUPERSIGN_WEBOS_PLAYER;
                break;
            case "E1":
                returnValue = AVInput.CUSTOM;
                break;
            case "E2":
                returnValue = AVInput.MULTISCREEN;
                break;
            // Any code not listed throws, so an unrecognised input shows up as an exception rather
            // than a default value.
            default:
                throw new UnsupportedOperationException("Unknown input that is not supported for LG displays");
        }
        return returnValue;
    }

    @Override
    public void setInput(AVInput input) throws Exception {
        String remoteControlCode;

        // Inputs are switched by sending a key code to the shared key OID, not by writing the
        // input OID that getInput reads. The values here are therefore a different code set from
        // the ones getInput parses.
        switch(input){
            //Only a few inputs are mapped to LG remote control codes.
            case HDMI_1:
                remoteControlCode = "CE";
                break;
            case HDMI_2:
                remoteControlCode = "CC";
                break;
            case HDMI_3:
                remoteControlCode = "E9";
                break;
            case HDMI_4:
                remoteControlCode = "DA";
                break;
            case AV_1:
                remoteControlCode = "6A";
                break;
            default:
                throw new UnsupportedOperationException("Unknown input for now");
        }

        // The PDU is sent with sendPDU rather than sendAndReceiveFromPDU, so no reply value
        // reaches the caller.
        PDU PDUInputSet = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", remoteControlCode);

        LGSNMP.sendPDU(PDUInputSet);
    }

    @Override
    public int getVolume() throws Exception {
        PDU PDUVolumeGet = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "GET", null);
        String volume =  LGSNMP.sendAndReceiveFromPDU(PDUVolumeGet);

        // The reply is parsed as base 16; for example "32" gives 50. A reply that is not
        // hexadecimal throws NumberFormatException.
        return Integer.parseInt(volume,16);
    }

    @Override
    public void setAudioMute(boolean mute) throws Exception {
        String passedMuteValue;

        // true sends "00", which getAudioMuteStatus reads back as muted.
        passedMuteValue = mute ? "00" : "01";

        PDU PDUMuteSet = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.5.0", "SET", passedMuteValue);

        LGSNMP.sendPDU(PDUMuteSet);
    }

    @Override
    public void setVolume(int volumeValue) throws Exception{
        // Rejects the value before any PDU is built, so an out-of-range volume never reaches the
        // display.
        if(!NumberInputRangeValidation.intValueWithinRange(volumeValue))
            throw new IllegalArgumentException("Volume values below 0 and above 100 are not supported." + volumeValue);

        // Converts the checked int into the string carried by the SET. Both step methods use the
        // same conversion.
        String volumeValueString = InternalUnitValidation.validateAudioNumber(volumeValue);

        PDU PDUVolumeSet = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "SET", volumeValueString);
        LGSNMP.sendPDU(PDUVolumeSet);
    }

    @Override
    public void increaseVolume(int int_step) throws Exception {
        //Increase volume by 1 unit
        if(int_step == 1){
            // A step of 1 sends one key code and lets the display apply its own step, avoiding the
            // read-then-write path.
            PDU volumeUp = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", "02");
            LGSNMP.sendPDU(volumeUp);

        }

        //Increase volume by custom increment
        else{
            // Only steps 2 to 100 get past this check, so zero and negative steps throw here.
            if(!NumberInputRangeValidation.intValueWithinRange(int_step, 2, 100)) {
                throw new IllegalArgumentException("Volume values below 0 and above 100 are not supported." + int_step);
            }

            PDU PDUVolumeGet = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "GET", null);
            // Example: a reply of "5A" is 90; a step of 20 then gives min(110, 100) = 100, so the
            // written value never exceeds 100.
            int volume =  Integer.parseInt(LGSNMP.sendAndReceiveFromPDU(PDUVolumeGet),16);

            //Increasing the volume
            volume = Math.min(int_step + volume, 100);

            //Converting to the value string sent to the display
            String stringValueOfInt = InternalUnitValidation.validateAudioNumber(volume);

            PDU PDUVolumeSet = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "SET", stringValueOfInt);
            LGSNMP.sendPDU(PDUVolumeSet);
        }
    }

    @Override
    public void decreaseVolume(int int_step) throws Exception{
        //Decrease volume by 1 unit
        if(int_step == 1){
            // A step of 1 sends one key code on the shared key OID instead of reading and writing
            // the volume.
            PDU volumeDown = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", "03");
            LGSNMP.sendPDU(volumeDown);
        }

        //Decrease volume by custom increment
        else{
            // Same bounds as increaseVolume: steps 2 to 100, and anything else throws.
            if(!NumberInputRangeValidation.intValueWithinRange(int_step, 2, 100)) {
                throw new IllegalArgumentException("Volume values below 0 and above 100 are not supported." + int_step);
            }

            PDU PDUVolumeGet = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "GET", null);
            // Example: a reply of "0A" is 10; a step of 15 then gives max(-5, 0) = 0, so the
            // written value never goes below 0.
            int volume =  Integer.parseInt(LGSNMP.sendAndReceiveFromPDU(PDUVolumeGet),16);

            //Decreasing the volume
            volume = Math.max(volume - int_step, 0);

            //Converting to the value string sent to the display
            String stringValueOfInt = InternalUnitValidation.validateAudioNumber(volume);

            PDU PDUVolumeSet = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "SET", stringValueOfInt);
            LGSNMP.sendPDU(PDUVolumeSet);
        }
    }

    @Override
    public void setPowerStatus(boolean setOn) throws Exception {
        String passedPowerValue;

        //on set to true and off is set to false
        passedPowerValue = setOn ? "00" : "01";

        // Writes the same OID that getPowerStatus reads, so "00" later reads back as on.
        PDU PDUPowerSet = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.4.0", "SET", passedPowerValue);
        LGSNMP.sendPDU(PDUPowerSet);
    }

    @Override
    public void setChannel(int channelValue) {
        // Always throws; there is no direct channel selection.
        throw new UnsupportedOperationException("No known OID and codes available for setting LG tv channels.");
    }

    @Override
    public void setChannelUp() throws IOException {
        // Sends the same key code that pressButton uses for CHANNEL_UP.
        PDU channelUp = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", "00");
        LGSNMP.sendPDU(channelUp);
    }

    @Override
    public void setChannelDown() throws IOException {
        // Sends the same key code that pressButton uses for CHANNEL_DOWN.
        PDU channelDown = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", "01");
        LGSNMP.sendPDU(channelDown);
    }

    @Override
    public void pressButton(Button button) throws Exception {
        String pduSetValue;

        //Setting the PDU set-request value with the converted hexadecimal number
        switch (button) {
            // Each button becomes a two-character hexadecimal key code. All of them go to the same
            // key OID used by setInput and by the single-unit volume steps.
            case HOME:
                pduSetValue = "7C";
                break;
            case BACK:
                pduSetValue = "28";
                break;

            //Navigational
            case UP:
                pduSetValue = "40";
                break;
            case DOWN:
                pduSetValue = "41";
                break;
            case RIGHT:
                pduSetValue = "06";
                break;
            case LEFT:
                pduSetValue = "07";
                break;
            case CONFIRM:
                pduSetValue = "44";
                break;

            //Channel up and down set
            case CHANNEL_UP:
                pduSetValue = "00";
                break;
            case CHANNEL_DOWN:
                pduSetValue = "01";
                break;

            //Mute
            case MUTE:
                pduSetValue = "09";
                break;

            //Color buttons
            case YELLOW:
                pduSetValue = "63";
                break;
            case BLUE:
                pduSetValue = "61";
                break;
            case RED:
                pduSetValue = "72";
                break;
            case GREEN:
                pduSetValue = "71";
                break;
            default:
                // A button without a code throws IllegalStateException, unlike the
                // UnsupportedOperationException used elsewhere in this class.
                throw new IllegalStateException("Unexpected value: " + button);
        }

        // The SET is sent without reading a reply value.
        PDU PDUButtonSet = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", pduSetValue);

        LGSNMP.sendPDU(PDUButtonSet);
    }
}
