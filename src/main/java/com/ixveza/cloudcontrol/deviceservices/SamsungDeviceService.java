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
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Controls a Samsung display over MDC through one TCP socket, opened in the constructor and held
 * until close(). Every request writes a frame and reads the reply on the same streams.
 */
public class SamsungDeviceService extends DeviceService {
    private Socket connection;
    private int byteArrayBufferSize;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Default constructor for Samsung commands over the MDC protocol.
     *
     * @param device whose host the MDC socket connects to on port 1515
     * @throws Exception when the socket cannot be opened
     */
    public SamsungDeviceService(Device device) throws Exception {
        // The socket is opened right away, so construction fails if the display cannot be reached
        // on port 1515.
        connection = new Socket(device.getHost(), 1515);
        inputStream = connection.getInputStream();
        outputStream = connection.getOutputStream();
        // Reply buffer size used by most requests. The model-name query passes 256 instead because
        // its reply can be longer.
        byteArrayBufferSize = 48;
    }

    /**
     * Reboots a Samsung display.
     *
     * @throws Exception
     */
    @Override
    public void reboot() throws Exception {
        // Built as bytes AA 11 01 01 02 plus checksum 0x15 (0x11+0x01+0x01+0x02 = 21).
        byte[] mdcCommand = generateMDCByteCommandSamsung("AA11010102");
        // The frame is sent three times. Holding the lock on this instance keeps other
        // synchronized blocks on it from running between the repeats.
        synchronized (this) {
            for (int i = 0; i < 3; i++) {
                TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
            }
        }
    }

    /**
     * Creates an MDC byte command for a Samsung display from a hex string and
     * appends the checksum byte.
     *
     * @param commandString the command specifier
     * @return the MDC command in a byte array
     */
    private byte[] generateMDCByteCommandSamsung(String commandString) {
        // One byte per hex pair plus one trailing checksum byte, e.g. "AA110100" gives 5 bytes.
        byte[] byteCommand = new byte[commandString.length() / 2 + 1];
        // The checksum is the sum of all bytes after the 0xAA header
        int checksum = 0;
        byteCommand[0] = (byte) 0xAA;
        for (int i = 2; i < commandString.length(); i += 2) {
            int c = Integer.parseInt(commandString.substring(i, i + 2), 16);
            byteCommand[i / 2] = (byte) c;
            checksum += c;
        }
        // Whichever branch runs, the checksum byte ends up as the low 8 bits of the sum. For a sum
        // of 200, (byte) gives -56, toHexString gives "ffffffc8", and the last two characters "c8"
        // parse back to 0xC8.
        String checksumHex;
        if (checksum > 127)
            checksumHex = Integer.toHexString((byte) checksum);
        else
            checksumHex = Integer.toHexString(checksum);
        if (checksumHex.length() > 2)
            checksumHex = checksumHex.substring(checksumHex.length() - 2);
        else if (checksumHex.length() == 1)
            checksumHex = StringModifiers.addLeftCharacterPadding(checksumHex, '0', 1);
        if (checksumHex.length() > 2 && checksumHex.startsWith("-"))
            checksumHex = "-" + checksumHex;
        else if (checksumHex.length() > 2)
            checksumHex = checksumHex.substring(checksumHex.length() - 2);
        byteCommand[byteCommand.length - 1] = (byte) Integer.parseInt(checksumHex, 16);
        return byteCommand;
    }

    /**
     * Obtains the power status of the Samsung display.
     *
     * @return a boolean reflecting the power status
     * @throws Exception
     */
    @Override
    public boolean getPowerStatus() throws Exception {
        // Reply frames are matched whole. For "AAFF010341110055" the last byte is the checksum of
        // the bytes after AA: 0xFF+0x01+0x03+0x41+0x11+0x00 = 0x155, whose low byte is 0x55. With
        // value 01 it becomes 0x56.
        byte[] mdcCommand = generateMDCByteCommandSamsung("AA110100");
        String hexString = ByteArrayConversion.bytesToHex(
                TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand));
        // Trailing '0' characters are removed before comparing with the exact frames below.
        hexString = StringModifiers.removeTrailingCharacters(hexString, "0");
        boolean isOn;
        if (hexString.equals("AAFF010341110055"))
            isOn = false;
        else if (hexString.equals("AAFF010341110156"))
            isOn = true;
        else
            throw new UnsupportedOperationException("Reboot or errors are not implemented.");
        return isOn;
    }

    /**
     * Obtain several important states of the Samsung display and stores them in a deviceInformation object.
     * @param context is not used.
     * @return the deviceInformation object to with values.
     * @throws IOException when connecting with the socket fails.
     */
    @Override
    public DeviceInformation getDeviceInformation(Context context) throws IOException {
        final DeviceInformation deviceInformation = new DeviceInformation();
        byte[] mdcCommandSerialNumber = generateMDCByteCommandSamsung("AA0B0100");
        String serialNumber = new String(
                replyData(TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommandSerialNumber)),
                StandardCharsets.UTF_8);
        deviceInformation.setSerialNumber(serialNumber);
        byte[] mdcCommandModelName = generateMDCByteCommandSamsung("AA8A0100");
        // Reads up to 256 bytes and keeps the data as the model name.
        // Non-readable bytes in it are stripped on the next line.
        String deviceModel = new String(
                replyData(TCPRequest.makeTCPRequest(inputStream, outputStream, 256, mdcCommandModelName)),
                StandardCharsets.UTF_8
        );
        deviceModel = StringModifiers.removeNoneHumanReadableCharactersFromString(deviceModel);
        deviceInformation.setDeviceModel(deviceModel);
        // The IP address comes from the connected socket, not from the device's host string.
        deviceInformation.setIpAddress(connection.getInetAddress().getHostAddress());
        deviceInformation.setDeviceBrand("Samsung");
        return deviceInformation;
    }

    /**
     * The reply's data starts at byte 6 and ends before the checksum; the length byte (byte 3)
     * counts the 'A' and the command byte before the data.
     */
    private static byte[] replyData(byte[] reply) {
        return Arrays.copyOfRange(reply, 6, 4 + (reply[3] & 0xFF));
    }

    /**
     * Retrieves the audio mute status boolean of the Samsung display as boolean.
     *
     * @return a boolean based on the mute status
     * @throws Exception
     */
    @Override
    public boolean getAudioMuteStatus() throws Exception {
        byte[] mdcCommand = generateMDCByteCommandSamsung("AA130100");
        String hexString = ByteArrayConversion.bytesToHex(
                TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand));
        hexString = StringModifiers.removeTrailingCharacters(hexString, "0");
        boolean isMuted;
        // Same frame layout as the power reply: the byte before the checksum is 00 for unmuted and
        // 01 for muted.
        if (hexString.equals("AAFF010341130057"))
            isMuted = false;
        else if (hexString.equals("AAFF010341130158"))
            isMuted = true;
        else
            throw new UnsupportedOperationException("An error occurred, " +
                    "the mute status of this Samsung device cannot be retrieved.");
        return isMuted;
    }

    /**
     * Obtains the current input source of a Samsung display as an AVInput enumerator.
     *
     * @return the input as an AVInput enumerator
     * @throws IOException
     */
    @Override
    public AVInput getInput() throws IOException {
        byte[] mdcCommand = generateMDCByteCommandSamsung("AA140100");
        String hexString = ByteArrayConversion.bytesToHex(TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand));
        hexString = StringModifiers.removeTrailingCharacters(hexString, "0");
        // An odd length means the stripping also took the checksum's low '0' (VIDEO, PC_DVI)
        if (hexString.length() % 2 != 0)
            hexString += "0";
        AVInput input;
        // Each case is a complete reply frame, including its checksum. An input reported with any
        // other value, or a frame that differs in any byte, lands in the default and throws.
        switch (hexString) {
            case "AAFF010341140C64":
                input = AVInput.AV_1;
                break;
            case "AAFF010341140D65":
                input = AVInput.AV_2;
                break;
            case "AAFF010341140860":
                input = AVInput.VIDEO;
                break;
            case "AAFF010341140058":
                input = AVInput.NO_INPUT;
                break;
            case "AAFF01034114045C":
                input = AVInput.SVIDEO;
                break;
            case "AAFF01034114146C":
                input = AVInput.PC_DSUB;
                break;
            case "AAFF010341141870":
                input = AVInput.PC_DVI;
                break;
            case "AAFF010341143189":
                input = AVInput.HDMI_3;
                break;
            case "AAFF01034114338B":
                input = AVInput.HDMI_4;
                break;
            case "AAFF010341142179":
                input = AVInput.HDMI_1;
                break;
            case "AAFF01034114237B":
                input = AVInput.HDMI_2;
                break;
            // This reply differs from the others before the input byte. It is matched as-is.
            case "AAFF01034E140166":
                input = AVInput.MAGIC_IWBS;
                break;
            default:
                throw new UnsupportedOperationException("Got input " + hexString + " which is an unknown input type.");
        }
        return input;
    }

    /**
     * Requests to set the source input of a Samsung display.
     *
     * @param avInput the desired input source
     * @throws IOException
     */
    @Override
    public void setInput(AVInput avInput) throws IOException {
        String hexCommand;
        // Only inputs listed here can be set. NO_INPUT and MAGIC_IWBS can be reported by getInput
        // but throw here.
        switch (avInput) {
            case PC_DSUB:
                hexCommand = "AA140101" + "14";
                break;
            case PC_DVI:
                hexCommand = "AA140101" + "18";
                break;
            case VIDEO:
                hexCommand = "AA140101" + "08";
                break;
            case SVIDEO:
                hexCommand = "AA140101" + "04";
                break;
            case AV_1:
                hexCommand = "AA140101" + "0C";
                break;
            case AV_2:
                hexCommand = "AA140101" + "0D";
                break;
            case HDMI_1:
                hexCommand = "AA140101" + "21";
                break;
            case HDMI_2:
                hexCommand = "AA140101" + "23";
                break;
            case HDMI_3:
                hexCommand = "AA140101" + "31";
                break;
            case HDMI_4:
                hexCommand = "AA140101" + "33";
                break;
            default:
                throw new UnsupportedOperationException("Unexpected value: " + avInput + " .");
        }
        byte[] mdcCommand = generateMDCByteCommandSamsung(hexCommand);
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
    }


    /**
     * Retrieves the volume of the Samsung display as an int.
     *
     * @return the volume as an integer
     * @throws Exception
     */
    @Override
    public int getVolume() throws Exception {
        byte[] mdcCommand = generateMDCByteCommandSamsung("AA120100");
        String hexString = ByteArrayConversion.bytesToHex(
                TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand));
        int volume;
        hexString = StringModifiers.removeTrailingCharacters(hexString, "0");
        // The value starts after 12 hex characters (6 bytes) and is followed by the checksum.
        // Volume 0x14 gives "AAFF01034112146A", and substring(12, 14) is 20. An odd length means
        // stripping removed the checksum's low '0'. For volume 10 the frame "AAFF010341120A60"
        // becomes "AAFF010341120A6", and substring(12, 14) is still "0A".
        if (hexString.length() % 2 == 0)
            volume = Integer.parseInt(hexString.substring(12, hexString.length() - 2), 16);
        else
            volume = Integer.parseInt(hexString.substring(12, hexString.length() - 1), 16);
        return volume;
    }

    /**
     * Sets the audio mute status of a Samsung display.
     *
     * @param mute boolean based on wanted mute status
     * @throws Exception
     */
    @Override
    public void setAudioMute(boolean mute) throws Exception {
        byte[] mdcCommand;
        if (mute)
            mdcCommand = generateMDCByteCommandSamsung("AA13010101");
        else
            mdcCommand = generateMDCByteCommandSamsung("AA13010100");
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
        // The call returns only 180 ms after the request completes.
        Thread.sleep(180);
    }

    /**
     * Requests to set the desired volume on a Samsung display.
     *
     * @param desiredVolume int value of the desired volume
     * @throws Exception
     */
    @Override
    public void setVolume(int desiredVolume) throws Exception {
        // The range check runs before any request, so an out-of-range value sends nothing.
        if (!NumberInputRangeValidation.intValueWithinRange(desiredVolume))
            throw new IllegalArgumentException("Values need to range between 0 and 100.");
        // The appended value must be an even number of hex characters so the checksum builder
        // stays byte-aligned.
        byte[] mdcCommand = generateMDCByteCommandSamsung("AA120101" + InternalUnitValidation.validateAudioNumber(desiredVolume));
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
    }

    /**
     * Increases volume of the Samsung display.
     *
     * @param amount by which the volume needs to be increased
     * @throws Exception
     */
    @Override
    public void increaseVolume(int amount) throws Exception {
        // An amount of 1 sends a single step-up command. Amounts 2 to 100 read the volume and
        // write the sum, capped at 100 (e.g. 95 + 10 sets 100). Any other amount throws. The read
        // and the write are separate requests.
        if (amount == 1) {
            byte[] mdcCommand = generateMDCByteCommandSamsung("AA62010100");
            TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
        } else if (NumberInputRangeValidation.intValueWithinRange(amount, 2, 100))
            setVolume(Math.min(getVolume() + amount, 100));
        else
            throw new IllegalArgumentException("Values need to range between 100 and 1.");
    }

    /**
     * Decreases volume of the Samsung display.
     *
     * @param amount by which the volume needs to be decreased
     * @throws Exception
     */
    @Override
    public void decreaseVolume(int amount) throws Exception {
        // Mirror of increaseVolume: 1 sends a single step-down, 2 to 100 subtract with a floor of
        // 0 (e.g. 5 - 10 sets 0), and anything else throws.
        if (amount == 1) {
            byte[] mdcCommand = generateMDCByteCommandSamsung("AA62010101");
            TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
        } else if (NumberInputRangeValidation.intValueWithinRange(amount, 2, 100))
            setVolume(Math.max(getVolume() - amount, 0));
        else
            throw new IllegalArgumentException("Values need to range between 100 and 1.");
    }

    /**
     * Powers the display on or off.
     * <p>
     * Note: the command is sent 3 times.
     *
     * @param power boolean, true is on else off
     * @throws Exception
     */
    @Override
    public void setPowerStatus(boolean power) throws Exception {
        byte[] mdcCommand;
        if (power)
            mdcCommand = generateMDCByteCommandSamsung("AA11010101");
        else
            mdcCommand = generateMDCByteCommandSamsung("AA11010100");
        // As in reboot, the three sends are kept together under the instance lock.
        synchronized (this) {
            for (int i = 0; i < 3; i++) {
                TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
            }
        }
    }

    /**
     * Not implemented.
     *
     * @param channel any
     */
    @Override
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("Samsung does not support this");
    }

    /**
     * Sends the channel up command to the display.
     *
     * @throws IOException
     */
    @Override
    public void setChannelUp() throws IOException {
        byte[] mdcCommand = generateMDCByteCommandSamsung("AA61010100");
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
    }

    /**
     * Sends the channel down command to the display.
     *
     * @throws IOException
     */
    @Override
    public void setChannelDown() throws IOException {
        byte[] mdcCommand = generateMDCByteCommandSamsung("AA61010101");
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
    }

    /**
     * Unsupported, Samsung displays are not projectors therefore do not have lamp hours.
     *
     * @return an array with the lamp hours
     */
    @Override
    public ArrayList<Double> lampHours() {
        throw new UnsupportedOperationException(
                "Samsung display's are not projectors and therefore do not register their lamp hours.");
    }

    /**
     * Closes all the streams of the MDC socket.
     *
     * @throws IOException throws exception.
     */
    @Override
    public void close() throws IOException {
        // Output, input and socket are closed in that order and set to null, so a second close()
        // does nothing. Requests after close() receive null streams.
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
     * Method to press a button on the Samsung display with MDC. The buttons are related
     * to the buttons on the remote control of the display.
     * @param button the desired button that must be pressed.
     * @throws IOException for potential socket reading/ writing errors.
     */
    @Override
    public void pressButton(Button button) throws IOException {
        String hexCommand;
        switch (button) {
            case UP:
                hexCommand = "60";
                break;
            case RIGHT:
                hexCommand = "62";
                break;
            case LEFT:
                hexCommand = "65";
                break;
            case DOWN:
                hexCommand = "61";
                break;
            case CONFIRM:
                hexCommand = "68";
                break;
            case MUTE:
                hexCommand = "0F";
                break;
            case HOME:
                hexCommand = "79";
                break;
            case CHANNEL_UP:
                hexCommand = "12";
                break;
            case CHANNEL_DOWN:
                hexCommand = "10";
                break;
            case VOLUME_UP:
                hexCommand = "07";
                break;
            case VOLUME_DOWN:
                hexCommand = "0B";
                break;
            case BACK:
                hexCommand = "58";
                break;
            case RED:
                hexCommand = "6C";
                break;
            case GREEN:
                hexCommand = "14";
                break;
            case YELLOW:
                hexCommand = "15";
                break;
            case BLUE:
                hexCommand = "16";
                break;
            default:
                throw new UnsupportedOperationException("Unexpected value: " + button + " .");
        }
        // Every button is sent as command B0 with a one-byte key code appended.
        byte[] mdcCommand = generateMDCByteCommandSamsung("AAB00101" + hexCommand);
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, mdcCommand);
    }
}
