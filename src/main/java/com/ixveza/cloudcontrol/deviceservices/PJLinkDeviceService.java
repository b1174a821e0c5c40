/*
 * Controls a PJLink device over a TCP socket on port 4352 that stays open for the object's
 * lifetime. The constructor connects and reads the device's greeting. It keeps either an empty
 * prefix or an MD5 hex digest built from the greeting's random value plus the password. Every
 * later command is that prefix, a PJLink command and a carriage return, exchanged through
 * TCPRequest.makeTCPRequest on the shared streams. Replies are decoded to strings and either
 * matched on a fixed 9-character prefix or split at '='. close() releases the streams and the
 * socket.
 */
package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.conversions.ByteArrayConversion;
import com.ixveza.cloudcontrol.utilities.modifiers.StringModifiers;
import com.ixveza.cloudcontrol.utilities.networking.TCPRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class PJLinkDeviceService extends DeviceService {
    /**
     * Prefix placed before every command. It is empty when the greeting reports no authentication,
     * otherwise it is the hex MD5 digest computed at connect time.
     */
    private String sessionAuthKey;
    private Socket connection;
    private String host;
    private String passWord;
    /**
     * Read-buffer size used for the greeting and most replies; lampHours passes 256 instead.
     */
    private int byteArrayBufferSize;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * A missing password becomes empty, and the object connects at once. A constructed instance
     * therefore always has an open socket and a session prefix; otherwise the constructor threw.
     */
    public PJLinkDeviceService(Device TVDevice) throws Exception {
        String password = TVDevice.getProtocolExtras().get("password");

        //If the password is null it is set to empty string
        if(password == null)
            password = "";

        this.host = TVDevice.getHost();
        this.passWord = password;
        this.byteArrayBufferSize = 48;

        this.connect();
    }

    @Override
    public void reboot() throws Exception {throw new UnsupportedOperationException();}

    private void connect() throws Exception {
        // 4352 is the standard PJLink TCP port.
        this.connection = new Socket(this.host, 4352);

        this.inputStream = this.connection.getInputStream();
        this.outputStream = this.connection.getOutputStream();

        // The caller gets no object to close when construction throws, so the socket is closed here
        try {
            // Must run right after the streams are obtained, because the device sends its greeting
            // on connect, before any command.
            this.acquireSessionAuthenticationKey();
        } catch (Exception e) {
            this.connection.close();
            throw e;
        }
    }

    /**
     * A single read fills at most byteArrayBufferSize bytes. A read returning 0 or -1 means no
     * greeting arrived, and it throws.
     */
    private void acquireSessionAuthenticationKey() throws Exception {
        byte[] bytesFromTV = new byte[byteArrayBufferSize];

        //InputStream read returns the number of bytes read, or -1 at the end of the stream
        if(this.inputStream.read(bytesFromTV) > 0)
            this.sessionAuthKey = handlePJLINKConnectionResponse(bytesFromTV);
        else
            throw new IOException("Could not get PJLink session authentication key");
    }

    /**
     * Example: a greeting starting "PJLINK 0" yields an empty prefix, and one starting "PJLINK 1 "
     * yields the digest. Any other text, such as "PJLINK ERRA", throws.
     */
    private String handlePJLINKConnectionResponse(byte[] tvResponse) throws Exception {
        String sessionAuthBeginMessage = new String(tvResponse, StandardCharsets.UTF_8);

        //Without session authentication
        if(sessionAuthBeginMessage.contains("PJLINK 0"))
            return "";

        //With session authentication
        else if(sessionAuthBeginMessage.contains("PJLINK 1"))
            return generatePJLINKMD5AuthenticationKey(tvResponse);

        //Error or some other message is sent
        else
            throw new UnsupportedOperationException("Error or some other initial message is sent: " + sessionAuthBeginMessage);
    }

    /**
     * "PJLINK 1 " is 9 characters, so characters 9 to 16 are the 8-character random value. For
     * example, greeting "PJLINK 1 abcd1234" with password "pw" hashes "abcd1234pw".
     */
    private String generatePJLINKMD5AuthenticationKey(byte[] tvResponse) throws NoSuchAlgorithmException {
        //GETTING RANDOM 8 byte StringValue (substring is from start index including and end index excluding!)
        String PJLINKNumber = new String(tvResponse).substring(9,17);

        //Concatenate the Random Number with the PJLINK password
        String concatenatedPJLINKKey = String.format("%s%s", PJLINKNumber, this.passWord);

        //Get as byte array and generate a MD5 sum
        byte[] md5SumOfConcatenatedPJLINK = MessageDigest.getInstance("MD5").digest(concatenatedPJLINKKey.getBytes());

        //Converting to hexadecimal
        return ByteArrayConversion.bytesToHex(md5SumOfConcatenatedPJLINK);
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        //POWR - Power status index is %1POWR ? were % == 0x25 with address 1 = id 0x31

        byte[] queryPowerStatusBytes;
        boolean returnValue;
        byte[] tvResponsePowerStatus;
        String stringRepresentation;
        String powerStatusString;

        // With no authentication the bytes sent are just "%1POWR ?\r"; otherwise the digest comes
        // first.
        String pjLinkPowerMessage = this.sessionAuthKey + "%1POWR ?\r";
        queryPowerStatusBytes = pjLinkPowerMessage.getBytes();

        tvResponsePowerStatus = TCPRequest.makeTCPRequest(this.inputStream,
                                                            this.outputStream,
                                                            this.byteArrayBufferSize,
                                                            queryPowerStatusBytes);

        //Parsing the byte response into a string
        stringRepresentation = new String(tvResponsePowerStatus, StandardCharsets.UTF_8);
        // Only the first 9 characters are compared, and for a one-digit status these include the
        // closing carriage return. So only "%1POWR=0\r" and "%1POWR=1\r" are recognised; every
        // other state or error goes to the default branch.
        powerStatusString = stringRepresentation.substring(0,9);

        switch (powerStatusString) {
            case "%1POWR=0\r":
                returnValue = false;
                break;
            case "%1POWR=1\r":
                returnValue = true;
                break;

            //PJLINK authentication error or other response
            default:
                // Authentication failures start with "PJLINK ERRA" and become SecurityException,
                // so a wrong password is distinguishable from other replies.
                if(stringRepresentation.startsWith("PJLINK ERRA"))
                    throw new SecurityException("Invalid PJLINK password");
                else
                    throw new UnsupportedOperationException("Not implemented the other power status features.");
        }
        return returnValue;
    }

    @Override
    public void setInput(AVInput inputValue) throws Exception {
        String hexadecimalInputToSet;
        byte[] queryInputStatusBytes;
        String pjLinkMessage;

        // Each value already carries the closing carriage return, so the message built below
        // appends nothing after it.
        switch (inputValue) {
            case HDMI_1:
                hexadecimalInputToSet = "32\r";
                break;
            case HDMI_2:
                hexadecimalInputToSet = "33\r";
                break;
            case HDMI_3:
                hexadecimalInputToSet = "34\r";
                break;
            case HDMI_4:
                hexadecimalInputToSet = "35\r";
                break;
            case PC_DVI:
                hexadecimalInputToSet = "31\r";
                break;
            case PC_DSUB:
                hexadecimalInputToSet = "12\r";
                break;


            //AV_1 and AV_2 are mapped to the same input.
            case AV_1:
            // Both select code 11, so getInput reports AV_1 after either one.
            case AV_2:
                hexadecimalInputToSet = "11\r";
                break;
            case VIDEO:
                hexadecimalInputToSet = "21\r";
                break;
            case SVIDEO:
                hexadecimalInputToSet = "22\r";
                break;

            default:
                throw new IllegalStateException("Unexpected value: " + inputValue);
        }

        pjLinkMessage = this.sessionAuthKey + "%1INPT "+hexadecimalInputToSet;
        queryInputStatusBytes = pjLinkMessage.getBytes();

        // The reply returned by makeTCPRequest is not examined.
        TCPRequest.makeTCPRequest(this.inputStream,
                                  this.outputStream,
                                  this.byteArrayBufferSize,
                                  queryInputStatusBytes);
    }

    @Override
    public int getVolume() {
        throw new UnsupportedOperationException("PJLINK does not support get audio volume.");
    }

    @Override
    public boolean getAudioMuteStatus() throws Exception{
        // The initial false is always overwritten or replaced by an exception in the switch below.
        boolean returnValue = false;
        byte[] queryAudioMuteStatusBytes;
        byte[] tvResponseAudioMuteStatus;
        String stringRepresentation;
        String audioMuteString;

        //AVMT - Audio Visual Mute status index is %1AVMT ? were % == 0x25 with address 1 = id 0x31
        String pjLinkAudioMuteStatusMessage = this.sessionAuthKey + "%1AVMT ?\r";
        queryAudioMuteStatusBytes = pjLinkAudioMuteStatusMessage.getBytes();

        tvResponseAudioMuteStatus = TCPRequest.makeTCPRequest(this.inputStream,
                                                                    this.outputStream,
                                                                    this.byteArrayBufferSize,
                                                                    queryAudioMuteStatusBytes);

        //Converted the byte response to a string representation
        stringRepresentation = new String(tvResponseAudioMuteStatus, StandardCharsets.UTF_8);

        //Expected %1AVMT=11\r, only the first 9 characters are compared.
        audioMuteString = stringRepresentation.substring(0,9);

        // setAudioMute(true) sends 21, which this switch reads back as muted. Replies 31 and 21
        // give true, 11 and 30 give false, and any other prefix throws with the received text.
        switch(audioMuteString) {
            //Map to mute
            case "%1AVMT=31":
            case "%1AVMT=21":
                returnValue = true;
                break;

            //No mute
            case "%1AVMT=11":
            case "%1AVMT=30":
                returnValue = false;
                break;
            default:
                throw new UnsupportedOperationException("Error or none implemented response on mute status: " + audioMuteString);
        }

        return returnValue;
    }

    @Override
    public AVInput getInput() throws Exception {
        AVInput returnValue;
        byte[] queryInputStatusBytes;
        byte[] tvInputStatusResponse;
        String stringRepresentation;
        String tvInputStatus;


        //INPT - Input status index is %1INPT ? were % == 0x25 with address 1 = id 0x31
        String pjLinkMessageInputStatus = this.sessionAuthKey + "%1INPT ?\r";
        queryInputStatusBytes = pjLinkMessageInputStatus.getBytes();

        // Uses the same shared streams and buffer size as every other query, so replies arrive in
        // request order on the one connection.
        tvInputStatusResponse = TCPRequest.makeTCPRequest(this.inputStream,
                                                                    this.outputStream,
                                                                    byteArrayBufferSize,
                                                                    queryInputStatusBytes);

        //Converted the byte response to a string representation
        stringRepresentation = new String(tvInputStatusResponse);

        //Expected %1INPT=31\r 9 bytes so substring is from 0 to 8
        tvInputStatus = stringRepresentation.substring(0,9);

        // This is the reverse of setInput's table, except that AV_2 is never returned because it
        // shares code 11 with AV_1.
        switch(tvInputStatus){
            case "%1INPT=32":
                returnValue = AVInput.HDMI_1;
                break;
            case "%1INPT=33":
                returnValue = AVInput.HDMI_2;
                break;
            case "%1INPT=34":
                returnValue = AVInput.HDMI_3;
                break;
            case "%1INPT=35":
                returnValue = AVInput.HDMI_4;
                break;
            case "%1INPT=11":
                returnValue = AVInput.AV_1;
                break;
            case "%1INPT=12":
                returnValue = AVInput.PC_DSUB;
                break;
            case "%1INPT=31":
                returnValue = AVInput.PC_DVI;
                break;
            case "%1INPT=21":
                returnValue = AVInput.VIDEO;
                break;
            case "%1INPT=22":
                returnValue = AVInput.SVIDEO;
                break;
            default:
                throw new UnsupportedOperationException("Error or unknown input.");
        }

        return returnValue;
    }

    /**
     * Sends four queries one after another on the same connection. Serial number and MAC address
     * use the "%2" prefix; model and brand use "%1". Each reply has non-readable characters
     * stripped and keeps the text after the first '='; for example "%2SNUM=ABC123\r" gives
     * "ABC123". An error reply such as "%2SNUM=ERR1" is stored as "ERR1", and a reply with nothing
     * after '=' throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public DeviceInformation getDeviceInformation(Context context) throws IOException {
        byte[] queryCommandBytes;
        byte[] tvResponseBytes;
        String interMediateString;
        DeviceInformation deviceInformation = new DeviceInformation();

        //Setting serial-number
        String pjLinkSerialNumQuery = this.sessionAuthKey + "%2SNUM ?\r";
        queryCommandBytes = pjLinkSerialNumQuery.getBytes();

        tvResponseBytes = TCPRequest.makeTCPRequest(this.inputStream,
                this.outputStream,
                this.byteArrayBufferSize,
                queryCommandBytes);

        interMediateString = StringModifiers.removeNoneHumanReadableCharactersFromString(new String(tvResponseBytes,  StandardCharsets.UTF_8));
        deviceInformation.setSerialNumber(interMediateString.split("=")[1]);

        //Setting the mac-address
        String pjLinkMacAddressQuery = this.sessionAuthKey + "%2SRCH\r";
        queryCommandBytes = pjLinkMacAddressQuery.getBytes();

        tvResponseBytes = TCPRequest.makeTCPRequest(this.inputStream,
                this.outputStream,
                this.byteArrayBufferSize,
                queryCommandBytes);

        interMediateString = StringModifiers.removeNoneHumanReadableCharactersFromString(new String(tvResponseBytes,  StandardCharsets.UTF_8));
        deviceInformation.setMACAddress(interMediateString.split("=")[1]);


        //Setting the model
        String pjLinkDeviceModelQuery = this.sessionAuthKey + "%1INF2 ?\r";
        queryCommandBytes = pjLinkDeviceModelQuery.getBytes();

        tvResponseBytes = TCPRequest.makeTCPRequest(this.inputStream,
                this.outputStream,
                this.byteArrayBufferSize,
                queryCommandBytes);

        interMediateString = StringModifiers.removeNoneHumanReadableCharactersFromString(new String(tvResponseBytes,  StandardCharsets.UTF_8));
        deviceInformation.setDeviceModel(interMediateString.split("=")[1]);


        //Setting the Brand
        String pjLinkDeviceBrandQuery = this.sessionAuthKey + "%1INF1 ?\r";
        queryCommandBytes = pjLinkDeviceBrandQuery.getBytes();

        tvResponseBytes = TCPRequest.makeTCPRequest(this.inputStream,
                this.outputStream,
                this.byteArrayBufferSize,
                queryCommandBytes);

        interMediateString = StringModifiers.removeNoneHumanReadableCharactersFromString(new String(tvResponseBytes,  StandardCharsets.UTF_8));
        deviceInformation.setDeviceBrand(interMediateString.split("=")[1]);

        //Setting ip-address
        deviceInformation.setIpAddress(this.host);

        return deviceInformation;
    }

    @Override
    public void setAudioMute(boolean mute) throws Exception {
        String passedAudioMuteValue;

        //Expected %1AVMT=11 when off and expected %1AVMT=21 when on.
        passedAudioMuteValue = mute ? "%1AVMT 21\r": "%1AVMT 20\r";

        String pjLinkMessageSetMute = this.sessionAuthKey + passedAudioMuteValue;
        byte[] byteMessage = pjLinkMessageSetMute.getBytes();

        TCPRequest.makeTCPRequest(this.inputStream,
                                        this.outputStream,
                                        this.byteArrayBufferSize,
                                        byteMessage);
    }

    @Override
    public void setVolume(int numberValue){
        throw new UnsupportedOperationException("Volume is not able to be increased/decreased through PJ-Link.");
    }

    @Override
    public void increaseVolume(int int_step) { throw new UnsupportedOperationException("Volume is not able to be increased/decreased through PJ-Link.");}

    @Override
    public void decreaseVolume(int int_step){ throw new UnsupportedOperationException("Volume is not able to be increased/decreased through PJ-Link.");}

    @Override
    public void setPowerStatus(boolean setOn) throws Exception {
        //POWR - Set power by %1POWR 1\r were % == 0x25

        //on -> 1\r and turn off -> 0\r
        String passedPowerValue = setOn ? "%1POWR 1\r" : "%1POWR 0\r";

        // The session prefix is added here too, so power changes go through the same
        // authentication as queries.
        String pjLinkMessageSetPower = this.sessionAuthKey + passedPowerValue;
        byte[] powerQueryCommand = pjLinkMessageSetPower.getBytes();

        TCPRequest.makeTCPRequest(this.inputStream,
                                    this.outputStream,
                                    this.byteArrayBufferSize,
                                    powerQueryCommand);
    }

    @Override
    public void setChannel(int channelValue){
        throw new UnsupportedOperationException("PJLINK projectors are not display's and therefore do not support channels.");
    }

    @Override
    public void setChannelUp(){
        throw new UnsupportedOperationException("PJLINK projectors are not display's and therefore do not support channels.");
    }

    @Override
    public void setChannelDown(){
        throw new UnsupportedOperationException("PJLINK projectors are not display's and therefore do not support channels.");
    }

    @Override
    public ArrayList<Double> lampHours() throws IOException{
        // The result lists every number after '=', not only hours. For example "%1LAMP=1200 1"
        // yields [1200.0, 1.0].
        ArrayList<Double> returnValue = new ArrayList<>();
        double convertedHours;
        String pjLinkLampQuery = this.sessionAuthKey + "%1LAMP ?\r";
        byte[] lampQueryBytes = pjLinkLampQuery.getBytes();

        // Uses a 256-byte buffer instead of 48, leaving room for replies that list several values.
        byte[] returnMessageBytes = TCPRequest.makeTCPRequest(this.inputStream,
                                                                    this.outputStream,
                                                                    256,
                                                                    lampQueryBytes);

        String stringRepresentation = StringModifiers.removeNoneHumanReadableCharactersFromString(new String(returnMessageBytes));
        String lampNumbers = stringRepresentation.split("=")[1];

        //Check for errors
        if(lampNumbers.toLowerCase().startsWith("err"))
            returnValue.add(-1.0);
        else{
            String[] hourNumberPairs = lampNumbers.split(" ");

            for (String hourNumberPair : hourNumberPairs) {
                // A token that is not a number, including an empty token from two adjacent spaces,
                // throws NumberFormatException.
                convertedHours = Double.parseDouble(hourNumberPair);
                returnValue.add(convertedHours);
            }
        }
        return returnValue;
    }

    @Override
    public void close() throws IOException {
        // Output stream, input stream and socket are closed in turn, and each field is nulled. A
        // second close() call therefore does nothing.
        if(this.outputStream != null) {
            this.outputStream.close();
            this.outputStream = null;
        }

        if(this.inputStream != null){
            this.inputStream.close();
            this.inputStream = null;
        }

        if(this.connection != null){
            this.connection.close();
            this.connection = null;
        }
    }

    @Override
    public void pressButton(Button button){
        // Always throws; PJLink commands here cover no button presses.
        throw new UnsupportedOperationException();
    }
}
