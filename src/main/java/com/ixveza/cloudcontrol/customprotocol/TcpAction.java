/*
 * Describes a raw TCP exchange loaded from JSON, sends it, and converts the reply into a typed
 * value. The constructor reads host, port, body and response settings. execute fills bracketed
 * placeholders in host, port and text body from the action parameters, opens a socket, sends the
 * body through TCPRequest.makeTCPRequest, and hands the reply to parseResponse. The byte[]
 * parseResponse can slice the reply, converts it by responseDataType and then by the inherited
 * resultType. For boolean results it matches against the inherited true/false values, reading them
 * as hex when the value is still a byte array.
 */
package com.ixveza.cloudcontrol.customprotocol;

import android.util.Base64;

import com.ixveza.cloudcontrol.utilities.conversions.ByteArrayConversion;
import com.ixveza.cloudcontrol.utilities.networking.TCPRequest;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpAction extends CustomProtocolAction {

    private String host;
    /**
     * Kept as text rather than a number so it can contain placeholders. It is parsed as a base-10
     * int only after substitution in execute, so a leftover placeholder there throws
     * NumberFormatException.
     */
    private String port;
    /**
     * Selects which body is loaded: only textBody is set when true and only bytesBody
     * (Base64-decoded) when false, the other staying null.
     */
    private boolean bodyIsText;
    private byte[] bytesBody;
    private String textBody;
    /**
     * Decides in execute whether the reply is decoded as US-ASCII text and passed to the String
     * overload of parseResponse, or passed on as raw bytes to the overload below.
     */
    private boolean responseIsText;
    private String responseDataType;

    TcpAction(JSONObject object) throws JSONException {
        super(object);
        host = object.getString("host");
        port = object.getString("port");
        bodyIsText = object.getBoolean("body_is_text");
        if(bodyIsText) {
            textBody = object.getString("text_body");
        } else {
            bytesBody = Base64.decode(object.getString("bytes_body"), Base64.DEFAULT);
        }
        responseIsText = object.getBoolean("response_is_text");
        responseDataType = object.getString("response_data_type");
    }

    @Override
    public Object execute(Map<String, String> actionParams) throws Exception {

        // Works on local copies so the stored templates keep their placeholders for later calls.
        String host = this.host;
        String port = this.port;
        String textBody = this.textBody;

        for (Map.Entry<String, String> entry : actionParams.entrySet()) {
            // Keys with a null value are skipped, so their placeholders stay in place, as in HttpAction.
            if (entry.getValue() == null) {
                continue;
            }
            host = host.replace("[" + entry.getKey() + "]", entry.getValue());
            port = port.replace("[" + entry.getKey() + "]", entry.getValue());

            // Checks the field because textBody is null for byte bodies, which get no substitution
            // at all.
            if(this.textBody != null) {
                textBody = textBody.replace("[" + entry.getKey() + "]", entry.getValue());
            }
        }

        final byte[] result;
        // try-with-resources closes the socket once the request returns, before the reply is
        // parsed.
        try (Socket s = new Socket(host, Integer.parseInt(port, 10))) {
            // A text body is encoded as US-ASCII, where each non-ASCII character becomes '?'.
            result = TCPRequest.makeTCPRequest(s.getInputStream(), s.getOutputStream(), 4096, bodyIsText ? textBody.getBytes(StandardCharsets.US_ASCII) : bytesBody);
        }

        if(responseIsText) {
            return parseResponse(new String(result, StandardCharsets.US_ASCII));
        } else {
            return parseResponse(result);
        }
    }

    private Object parseResponse(byte[] result) throws UnsupportedEncodingException {

        byte[] resultPostParse = result;
        Object resultObject = result;
        String responseDataType = null;

        switch (this.responseParseMethod) {
            case BYTE_OFFSET_LENGTH:
                // parseExpression has the form "offset;length": for "2;4" on a 10-byte reply,
                // bytes 2 to 5 are kept. copyOfRange pads with zeros when offset plus length runs
                // past the end, and throws when the offset itself is past it or the length is
                // negative.
                int firstIndex = Integer.parseInt(this.parseExpression.split(";")[0], 10);
                int length = Integer.parseInt(this.parseExpression.split(";")[1], 10);

                responseDataType = this.responseDataType;
                resultPostParse = Arrays.copyOfRange(result, firstIndex, firstIndex + length);
                resultObject = resultPostParse;
                break;
            case REGULAR_EXPRESSION:
            case JSON_PATH:
            case XPATH:
            case LINE_COLUMN_LENGTH:
                throw new UnsupportedOperationException();
            // NONE keeps the whole reply and only applies the declared data type.
            case NONE:
                responseDataType = this.responseDataType;
                break;
        }

        // Convert response to the declared data type
        switch (responseDataType) {
            // A data type name matching none of these cases leaves the bytes unconverted.
            case "string":
                resultObject = new String(resultPostParse, StandardCharsets.US_ASCII);
                break;
            case "int":
                resultObject = ByteArrayConversion.bytesToInt(resultPostParse);
                break;
            case "uint":
                resultObject = ByteArrayConversion.bytesToUint(resultPostParse);
                break;
            case "float":
                resultObject = ByteArrayConversion.bytesToDouble(resultPostParse);
                break;
        }

        // Convert result to specified type.
        switch (resultType.replace("?", "")) {
            // The "?" in resultType is dropped first, so "int?" selects the same case as "int"; a
            // type matching no case yields null.
            case "string":
                return resultObject != null ? resultObject.toString() : null;
            case "double":
                // Only Strings are parsed here; values already converted above are returned
                // unchanged.
                return resultObject instanceof String ? Double.parseDouble((String) resultObject) : resultObject;
            case "int":
            case "uint":
                return resultObject instanceof String ? Integer.parseInt((String) resultObject, 10) : resultObject;
            case "bool":
                return compareToTrueFalseValues(resultObject);
        }

        return null;
    }


    /**
     * true is tested before false, so a value equal to both returns true. No match, or a type
     * other than Double, Integer, String or byte[], returns null. Doubles match within 0.0001:
     * with true value "1", 1.00005 returns true.
     */
    private Boolean compareToTrueFalseValues(Object inputObject) {
        if (inputObject instanceof Double) {
            double trueCompare = Double.parseDouble(parseBooleanTrueValue);
            double falseCompare = Double.parseDouble(parseBooleanFalseValue);
            if (Math.abs((Double) inputObject - trueCompare) < 0.0001) {
                return true;
            } else if (Math.abs((Double) inputObject - falseCompare) < 0.0001) {
                return false;
            }
            return null;
        } else if (inputObject instanceof Integer) {
            int trueCompare = Integer.parseInt(parseBooleanTrueValue);
            int falseCompare = Integer.parseInt(parseBooleanFalseValue);
            if (((Integer) inputObject) == trueCompare) {
                return true;
            } else if (((Integer) inputObject) == falseCompare) {
                return false;
            }
            return null;
        } else if (inputObject instanceof String) {
            if (parseBooleanTrueValue.equals(inputObject)) {
                return true;
            } else if (parseBooleanFalseValue.equals(inputObject)) {
                return false;
            }
            return null;
        } else if (inputObject instanceof byte[]) {
            // Both configured values are read as hex. One with an odd digit count becomes null and
            // so never matches, since inputObject is non-null here.
            byte[] trueCompare = stringToByteArray(parseBooleanTrueValue);
            byte[] falseCompare = stringToByteArray(parseBooleanFalseValue);

            if (byteArraysEqual(trueCompare, (byte[]) inputObject)) {
                return true;
            } else if (byteArraysEqual(falseCompare, (byte[]) inputObject)) {
                return false;
            } else {
                return null;
            }
        }

        return null;
    }

    private boolean byteArraysEqual(byte[] one, byte[] two) {
        if (one == null && two == null) {
            // Strange, but they're equal
            return true;
        } else if (one == null || two == null) {
            // Strange, but they're not equal
            return false;
        } else if (one.length != two.length) {
            return false;
        } else {
            for (int i = 0; i < one.length; i++) {
                if (one[i] != two[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    private byte[] stringToByteArray(String input) {
        // Removes every "0x" or "0X". Any non-hex characters are then dropped, and an odd digit
        // count returns null.
        input = input.toLowerCase().replace("0x", "");
        final String hexChars = "0123456789abcdef";

        // Keep only hex digits
        StringBuilder procInput = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            if (hexChars.indexOf(input.charAt(i)) != -1) {
                procInput.append(input.charAt(i));
            }
        }

        String cmd = procInput.toString();
        int len = cmd.length();

        // An input with no hex digits has length zero and returns an empty array rather than null.
        if (len % 2 != 0) {
            return null;
        }

        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            // Each digit pair forms one byte, high digit first: "0x0A 0xFF" becomes "0aff" and
            // yields {10, -1} as signed bytes.
            data[i / 2] = (byte) ((Character.digit(cmd.charAt(i), 16) << 4)
                    + Character.digit(cmd.charAt(i + 1), 16));
        }

        return data;
    }
}
