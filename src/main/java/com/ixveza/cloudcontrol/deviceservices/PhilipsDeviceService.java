package com.ixveza.cloudcontrol.deviceservices;

import android.content.Context;

import com.ixveza.cloudcontrol.AVInput;
import com.ixveza.cloudcontrol.Button;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.utilities.conversions.ByteArrayConversion;
import com.ixveza.cloudcontrol.utilities.modifiers.StringModifiers;
import com.ixveza.cloudcontrol.utilities.networking.TCPRequest;
import com.ixveza.cloudcontrol.utilities.validation.InternalUnitValidation;
import com.ixveza.cloudcontrol.utilities.validation.NumberInputRangeValidation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks to the display in a binary protocol over one TCP connection. Each command is a hex string
 * turned into bytes with an XOR checksum appended, and replies are matched as hex strings.
 */
public class PhilipsDeviceService extends DeviceService {
    /**
     * The volume saved by the last mute of each display, by its address. It is static because
     * every action gets a new service. Before any mute a display restores 0.0.
     */
    private static final Map<InetAddress, Double> audioVolumeBeforeMute = new ConcurrentHashMap<>();
    private Socket connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int byteArrayBufferSize;

    /**
     * Retrieves the TCP Input and Output Stream from the socket.
     *
     * @param deviceInstance The device your want to retrieve information from.
     * @throws java.net.UnknownHostException If the host of the device could not be resolved when opening the socket.
     * @throws IOException          If an I/O error occurs in {@link Socket#getInputStream()} or {@link Socket#getOutputStream()}.
     * @see Socket#getInputStream()
     * @see Socket#getOutputStream()
     */
    public PhilipsDeviceService(Device deviceInstance) throws IOException {
        // The extra is parsed before the socket opens, so a missing value (NullPointerException)
        // or a non-numeric one (NumberFormatException) fails without opening a connection. This
        // local shadows the field and is copied into it once the streams exist.
        int byteArrayBufferSize = Integer.parseInt(Objects.requireNonNull(deviceInstance.getProtocolExtras().get("byteArrayBufferSize")));
        // The Socket constructor connects at once to the fixed port 5000, and every later command
        // shares this one connection and its streams.
        this.connection = new Socket(deviceInstance.getHost(), 5000);
        this.inputStream = connection.getInputStream();
        this.outputStream = connection.getOutputStream();
        this.byteArrayBufferSize = byteArrayBufferSize;
    }

    /**
     * @param hexValue is the commandos without its checksum at the end
     * @return returns the command bytes with an 8 bit XOR checksum stored as the last element of the array.
     */
    private byte[] generatePhilipsByteCommand(String hexValue) {
        // The array holds one byte per hex pair plus a trailing checksum byte, so the input must
        // have an even length. For example, "05010019" becomes 05 01 00 19 1D, since 05^01^00^19 =
        // 1D.
        byte[] command = new byte[((hexValue.length() / 2) + 1)];
        byte checksum = 0;
        int i = 0;
        while (i < hexValue.length()) {
            byte b = (byte) Integer.parseInt(hexValue.substring(i, i + 2), 16);
            command[i / 2] = b;
            i += 2;
            checksum ^= b;
        }
        command[command.length - 1] = checksum;
        return command;
    }

    /**
     * Rebooting is not supported for Philips TV's.
     *
     * @throws Exception Will throw an unsupported exception.
     */
    @Override
    public void reboot() throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieves the current power state of the device.
     *
     * @return Returns true for power being turned on and false for power being turned off.
     * @throws Exception Will throw an exception if an invalid response is binded or the data recieved could not be converted accordingly.
     */
    @Override
    public boolean getPowerStatus() throws Exception {
        boolean status = false;
        String command = "05010019"; // gets internal power state
        byte[] initialCommand = generatePhilipsByteCommand(command);
        byte[] binOut = TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
        String response = ByteArrayConversion.bytesToHex(binOut);
        // The first 6 bytes, checksum included, are compared case-sensitively, so a match needs
        // bytesToHex to produce uppercase digits. A reply shorter than 6 bytes throws
        // StringIndexOutOfBoundsException.
        response = response.substring(0, 12);
        if (response.equals("06010119011E")) { //off
            status = false;
        } else if (response.equals("06010119021D")) { //on
            status = true;
        } else {
            // Any other reply throws instead of being read as off, including a well-formed one
            // with a different checksum.
            throw new UnsupportedOperationException("Error or unimplemented output.");
        }
        return status;
    }

    /**
     * @throws UnsupportedOperationException Catch the error if you do want to call the lamp hours function on an LCD display because you can't.
     */
    @Override
    public ArrayList<Double> lampHours() {
        throw new UnsupportedOperationException("Philip's display's are not projectors and therefore do not register their lamp hours.");
    }

    /**
     * Closes the input and output stream and sets them to null.
     *
     * @throws IOException Throws an exception if the socket can't be detached from the inputs and outputs.
     */
    @Override
    public void close() throws IOException {
        // Closing a socket's stream also closes the socket, so the later closes act on an already
        // closed socket. Nulling each field makes a repeated close() a no-op.
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Returns instance of DeviceInformation.
     *
     * @return will return DeviceInformation which is the device (firmware version, Brand).
     * @throws IOException Catch the error if the device is not switched on also will error if the device is not reachable
     */
    @Override
    public DeviceInformation getDeviceInformation(Context context) throws IOException {
        DeviceInformation deviceInformation = new DeviceInformation();
        // Returns the device model.
        String command = "060100A100";
        byte[] initialCommand = generatePhilipsByteCommand(command);
        byte[] binOut = TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
        // The whole reply is decoded, header and checksum bytes included, and only what the filter
        // removes is kept out of the model string.
        String response = new String(binOut, StandardCharsets.UTF_8);
        response = StringModifiers.removeNoneHumanReadableCharactersFromString(response);
        deviceInformation.setDeviceModel(response);

        // Returns the firmware version of the Philips TV.
        String command2 = "060100A101";
        byte[] initialCommand2 = generatePhilipsByteCommand(command2);
        byte[] binOut2 = TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand2);
        String response2 = new String(binOut2, StandardCharsets.UTF_8);
        response2 = StringModifiers.removeNoneHumanReadableCharactersFromString(response2);
        deviceInformation.setFirmwareVersion(response2);

        // Returns the IP address of the Philips TV.
        deviceInformation.setIpAddress(connection.getInetAddress().getHostAddress());

        deviceInformation.setDeviceBrand("Philips");
        return deviceInformation;
    }

    /**
     * @return Philips has no mute status bit for its TV.
     * @throws UnsupportedOperationException Always, since Philips displays do not report a mute status.
     */
    @Override
    public boolean getAudioMuteStatus() {
        throw new UnsupportedOperationException("Philips does not support a mute status, please use getAudioVolume for the current state of the volume.");
    }

    /**
     * Retrieves the current selected input/source (e.g: VGA, HDMI, Video, etc.)
     *
     * @return Returns an enum AVInput depending on the current selected input.
     * @throws Exception Will throw an exception if an invalid response is binded or the data recieved could not be converted accordingly.
     */
    @Override
    public AVInput getInput() throws Exception {
        AVInput avSource;
        String AVStatus = "050100AD"; // Returns the status of the current selected source.
        // The frame sent is 05 01 00 AD with the appended checksum A9.
        byte[] initialCommand = generatePhilipsByteCommand(AVStatus);
        byte[] binOut = TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
        String response = ByteArrayConversion.bytesToHex(binOut);
        // Each case string ends with the reply's own XOR checksum (09^01^01^AD^01^00^01^00 = A4
        // for VIDEO), so a reply with any other checksum falls to the default. A reply shorter
        // than 9 bytes throws StringIndexOutOfBoundsException.
        response = response.substring(0, 18); // only the first 9 bytes of the response identify the source
        switch (response) {
            case "090101AD01000100A4":
                avSource = AVInput.VIDEO;
                break;
            case "090101AD02000100A7":
                avSource = AVInput.SVIDEO;
                break;
            case "090101AD03000100A6":
                avSource = AVInput.AV_2;
                break;
            case "090101AD05000100A0":
                avSource = AVInput.PC_DSUB;
                break;
            case "090101AD06000100A3":
                avSource = AVInput.HDMI_2;
                break;
            case "090101AD07000100A2":
                avSource = AVInput.DISPLAY_PORT_2;
                break;
            case "090101AD08000100AD":
                avSource = AVInput.USB_2;
                break;
            case "090101AD09000100AC":
                avSource = AVInput.CARD_DVI_D;
                break;
            case "090101AD0A000100AF":
                avSource = AVInput.DISPLAY_PORT_1;
                break;
            case "090101AD0B000100AE":
                avSource = AVInput.CARD_OPS;
                break;
            case "090101AD0C000100A9":
                avSource = AVInput.USB_1;
                break;
            case "090101AD0D000100A8":
                avSource = AVInput.HDMI_1;
                break;
            case "090101AD0E000100AB":
                avSource = AVInput.DVI_D;
                break;
            case "090101AD0F000100AA":
                avSource = AVInput.HDMI_3;
                break;
            case "090101AD10000100B5":
                avSource = AVInput.BROWSER;
                break;
            case "090101AD11000100B4":
                avSource = AVInput.SMARTCMS;
                break;
            case "090101AD12000100B7":
                avSource = AVInput.DMS;
                break;
            case "090101AD13000100B6":
                avSource = AVInput.INTERNAL_STORAGE;
                break;
            case "090101AD17000100B2":
                avSource = AVInput.PDF_PLAYER;
                break;
            case "090101AD18000100BD":
                avSource = AVInput.CUSTOM;
                break;
            case "090101AD16000100B3":
                avSource = AVInput.MEDIA_PLAYER;
                break;

            default:
                throw new UnsupportedOperationException("Error or unsupported input method.");
        }
        return avSource;
    }

    /**
     * Sets the current selected input of the device.
     *
     * @param input is the AVInput input that will need to be set.
     * @throws IOException if the device is not switched on also will error if the device is not reachable
     */
    @Override
    public void setInput(final AVInput input) throws IOException {
        String command;
        String switchInput;
        // Only nine inputs can be selected here. AV_1 and AV_2 both send code 03, and every other
        // AVInput throws, including sources that getInput can report. PC_DVI sends 0E, which
        // getInput reads back as DVI_D.
        switch (input) {
            case HDMI_1:
                switchInput = "0D";
                // The frame is 09 01 00 AC xx 09 01 00, and lowercase "ac" parses the same as
                // "AC". For HDMI_1 the appended checksum is A1.
                command = "090100ac" + switchInput + "090100";
                break;
            case HDMI_2:
                switchInput = "06";
                command = "090100ac" + switchInput + "090100";
                break;
            case HDMI_3:
                switchInput = "0F";
                command = "090100ac" + switchInput + "090100";
                break;
            case AV_2:
                switchInput = "03";
                command = "090100ac" + switchInput + "090100";
                break;
            case AV_1:
                switchInput = "03";
                command = "090100ac" + switchInput + "090100";
                break;
            case PC_DVI:
                switchInput = "0E";
                command = "090100ac" + switchInput + "090100";
                break;
            case PC_DSUB:
                switchInput = "05";
                command = "090100ac" + switchInput + "090100";
                break;
            case VIDEO:
                switchInput = "01";
                command = "090100ac" + switchInput + "090100";
                break;
            case SVIDEO:
                switchInput = "02";
                command = "090100ac" + switchInput + "090100";
                break;
            default:
                throw new UnsupportedOperationException("A none supported input is detected");
        }
        byte[] initialCommand = generatePhilipsByteCommand(command);
        // The reply is read and discarded, so a rejected switch goes unreported.
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
    }

    /**
     * @return Returns an integer of the audio the range should be 0 - 100.
     * @throws Exception Will throw an exception if the device is not reachable or the response could not be converted.
     */
    @Override
    public int getVolume() throws Exception {
        String VolumeStatus = "05010045"; // Gets the volume level.
        byte[] initialCommand = generatePhilipsByteCommand(VolumeStatus);
        byte[] binOut = TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
        String response = ByteArrayConversion.bytesToHex(binOut);
        // Characters 8 to 10 are the fifth reply byte, so a byte of 0x32 returns 50. The byte is
        // not clamped, so anything from 0 to 255 can come back.
        response = response.substring(8, 10); // isolate the volume value from the response
        return Integer.parseInt(response, 16); //convert hex value of volume to an int and returns it.
    }

    /**
     * Sets the audio mute status of the device (enabling/disabling audio)
     */
    @Override
    public void setAudioMute(boolean muteStatus) throws Exception {
        if (muteStatus) {
            // A muted display's 0 is not saved, so muting twice keeps the volume to restore.
            double volume = getVolume();
            if (volume > 0)
                audioVolumeBeforeMute.put(connection.getInetAddress(), volume); // Saves the volume first before muting, to unmute again on the saved volume.

            setVolume(0); // Set the amount of volume you want your mute to have.
        } else {
            // Without an earlier mute this restores 0.
            setVolume(audioVolumeBeforeMute.getOrDefault(connection.getInetAddress(), 0.0).intValue()); // if there has been no volume change the volume will return to what it was before it had been muted.
        }
    }

    @Override
    public void setVolume(int volumeInput) throws Exception {
        byte[] initialCommand;
        if (NumberInputRangeValidation.intValueWithinRange(volumeInput)) {
            // The returned string is spliced into the hex frame, so it has to be exactly two hex
            // digits to keep the command byte-aligned.
            String volume = InternalUnitValidation.validateAudioNumber(volumeInput);
            String command = "07010044" + volume + volume;  // Command to set the volume of the speakers to a 0 - 100 range and sends the parameters volume twice one for the left and one for the right.
            initialCommand = generatePhilipsByteCommand(command);
        } else {
            throw new IllegalArgumentException("Volume needs to range between 0 and 100.");
        }
        // This is reached only after the range check passed, since the else branch throws.
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
    }

    @Override
    public void increaseVolume(int increaseValue) throws Exception {
        byte[] initialCommand;
        String command;
        // A step of 1 uses the display's own volume-up command and needs no prior read.
        if (increaseValue == 1) {
            command = "070100410101";
            initialCommand = generatePhilipsByteCommand(command);
            TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
        } else if (NumberInputRangeValidation.intValueWithinRange(increaseValue, 2, 100)) {
            // Steps above 1 cost two round trips, one to read the volume and one to set it
            // absolutely. For example, 95 + 10 is clamped to 100.
            setVolume(Math.min(getVolume() + increaseValue, 100));
        } else {
            throw new IllegalArgumentException("Values need to range between 1 and 100.");
        }
    }

    @Override
    public void decreaseVolume(int decreaseValue) throws Exception {
        byte[] initialCommand;
        String command;
        if (decreaseValue == 1) {
            command = "070100410000";
            initialCommand = generatePhilipsByteCommand(command);
            TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
        } else if (NumberInputRangeValidation.intValueWithinRange(decreaseValue, 2, 100)) {
            // For example, 3 - 5 is clamped to 0 instead of being passed on as a negative volume.
            setVolume(Math.max(getVolume() - decreaseValue, 0));
        } else {
            throw new IllegalArgumentException("Values need to range between 1 and 100.");
        }
    }

    @Override
    public void setPowerStatus(boolean switchOn) throws IOException {
        byte[] initialCommand;
        if (switchOn) {
            String on = "0601001802"; // Command to let the tv turn on power
            initialCommand = generatePhilipsByteCommand(on);
            // As in setInput, the reply is discarded.
            TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
        } else {
            String off = "0601001801"; // Command to let TV turn off power.
            initialCommand = generatePhilipsByteCommand(off);
            TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, initialCommand);
        }
    }

    @Override
    public void setChannel(int channelNumber) {
        throw new UnsupportedOperationException("Philips TV does not support set channel.");
    }

    @Override
    public void setChannelUp() {
        throw new UnsupportedOperationException("Philips TV does not support set channel Up.");
    }

    @Override
    public void setChannelDown() {
        throw new UnsupportedOperationException("Philips TV does not support channel Down.");
    }

    /**
     * Press a virtual button of the device.
     * Not supported for Philips displays.
    */
    @Override
    public void pressButton(Button buttonInstance) {
        throw new UnsupportedOperationException("Philips does not support button commands.");
    }
}
