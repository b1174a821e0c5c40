/*
 * Base for one configured control action: the constructor reads the action type, the active flag
 * and the settings for parsing a reply from JSON, and a subclass adds its transport and implements
 * execute. After the subclass gets a raw response, it calls parseResponse, which extracts a string
 * with the configured method and converts it to the result type. The nested Type and
 * ResponseParseMethod enums map each constant to its lowercase JSON name in toString. fromString
 * looks a constant up by that name, which is how the constructor decodes both fields.
 */
package com.ixveza.cloudcontrol.customprotocol;

import com.jayway.jsonpath.JsonPath;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.io.StringReader;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CustomProtocolAction
{
    String resultType;
    String parseExpression;
    String parseBooleanTrueValue;
    String parseBooleanFalseValue;
    ResponseParseMethod responseParseMethod;
    boolean active;
    private Type type;

    /**
     * Every key is required. A missing one throws JSONException, and an unknown parse method or
     * type throws IllegalArgumentException from fromString, which also ends the enclosing
     * CustomProtocol constructor.
     */
    CustomProtocolAction(JSONObject customProtocolAction) throws JSONException
    {
        responseParseMethod = ResponseParseMethod.fromString(customProtocolAction.getString("response_parse_method"));
        type = Type.fromString(customProtocolAction.getString("type"));
        resultType = customProtocolAction.getString("result_type");
        parseExpression = customProtocolAction.getString("parse_expression");
        parseBooleanTrueValue = customProtocolAction.getString("parse_boolean_true_value");
        parseBooleanFalseValue = customProtocolAction.getString("parse_boolean_false_value");
        active = customProtocolAction.getBoolean("active");
    }

    public Type getType()
    {
        return type;
    }

    /**
     * Works in two steps: first it extracts a string with responseParseMethod, then it converts
     * that string by resultType. It returns null when a regex finds nothing, when the line is past
     * the end, or when the method or result type has no case.
     */
    Object parseResponse(String result) throws Exception
    {
        // With NONE both values stay the raw response, so the whole text is converted.
        Object returnResult = result;
        String responseString = result;

        // Extract string
        switch (responseParseMethod)
        {
            case XPATH:
                // The expression is compiled on every call; evaluate returns the string value of
                // the first matching node, or an empty string when nothing matches.
                XPathExpression expr = XPathFactory.newInstance().newXPath().compile(parseExpression);
                returnResult = expr.evaluate(new InputSource(new StringReader(result)));
                responseString = (String) returnResult;
                break;
            case JSON_PATH:
                // Whatever the path selects is turned into text with toString, so a number 42
                // becomes "42".
                responseString = JsonPath.parse(result).read(parseExpression).toString();
                returnResult = responseString;
                break;
            case REGULAR_EXPRESSION:
                Pattern p = Pattern.compile(parseExpression);
                // find searches anywhere in the text, and group() takes the whole match rather
                // than a capture group: "\d+" on "vol=35" yields "35".
                Matcher m = p.matcher(result);
                if (!m.find())
                {
                    return null;
                }
                returnResult = m.group();
                responseString = (String) returnResult;
                break;
            case LINE_COLUMN_LENGTH:
                // The expression is "line;column;length", with 1-based line and column. For
                // "2;3;5" and a second line "abcdefghi" this runs lines[1].substring(2, 7), giving
                // "cdefg".
                int line = Integer.parseInt(parseExpression.split(";")[0]);
                int column = Integer.parseInt(parseExpression.split(";")[1]);
                int length = Integer.parseInt(parseExpression.split(";")[2]);
                // Splitting on "\n" alone leaves any "\r" at the end of each line.
                String[] lines = result.split("\n");
                // Only the line count is checked. A line below 1, or a column or length past the
                // line's end, throws instead of returning null.
                if (lines.length >= line)
                {
                    responseString = lines[line - 1].substring(column - 1, column - 1 + length);
                    returnResult = responseString;
                } else
                {
                    return null;
                }
                break;
            case NONE:
                break;
            // Any parse method without a case above ends here with null.
            default:
                return null;
        }

        switch (resultType)
        {
            case "string":
                break;
            case "int?":
                // parseInt does not trim, so " 35" throws NumberFormatException while "35" gives
                // 35.
                returnResult = Integer.parseInt(responseString, 10);
                break;
            case "bool?":
                // The configured strings are compared first and case-sensitively. With true value
                // "ON", "ON" gives true, but "on" falls through to the fixed fallbacks, matches
                // none of them and throws.
                if (responseString.equals(parseBooleanTrueValue))
                {
                    // Booleans are returned here directly rather than through returnResult.
                    return true;
                }
                else if (responseString.equals(parseBooleanFalseValue))
                {
                    return false;
                }
                else if (responseString.equals("1") || responseString.equalsIgnoreCase("true") || responseString.equalsIgnoreCase("yes"))
                {
                    return true;
                }
                else if (responseString.equals("0") || responseString.equalsIgnoreCase("false") || responseString.equalsIgnoreCase("no"))
                {
                    return false;
                }
                else
                {
                    // Gives the same exception type as a failed int? or double? conversion.
                    throw new NumberFormatException();
                }
            case "double?":
                // Unlike parseInt, parseDouble trims surrounding whitespace, so " 3.5" gives 3.5.
                returnResult = Double.parseDouble(responseString);
                break;
            default:
                // An unknown result type returns null even after extraction succeeded.
                return null;
        }

        return returnResult;
    }

    /**
     * HttpAction fills the parameters into its request, sends it and returns parseResponse's
     * result.
     */
    public abstract Object execute(Map<String, String> parameters) throws Exception;

    /**
     * The string forms are the names used in the JSON "type" field. Several differ from the
     * constant names, such as GET_DEVICE_POWER_STATUS as "get_power_status" and INPUT_HDMI1 as
     * "input_hdmi_1".
     */
    public enum Type
    {
        REBOOT,
        POWER_ON,
        POWER_OFF,
        GET_DEVICE_POWER_STATUS,
        SET_VOLUME,
        MUTE,
        UNMUTE,
        VOLUME_UP,
        VOLUME_DOWN,
        START_ANDROID_APP,
        HOME_BUTTON,
        BACK_BUTTON,
        UP_BUTTON,
        DOWN_BUTTON,
        RIGHT_BUTTON,
        LEFT_BUTTON,
        CONFIRM_BUTTON,
        CHANNEL_UP_BUTTON,
        CHANNEL_DOWN_BUTTON,
        RED_BUTTON,
        GREEN_BUTTON,
        YELLOW_BUTTON,
        BLUE_BUTTON,
        INPUT_HDMI1,
        INPUT_HDMI2,
        INPUT_HDMI3,
        INPUT_HDMI4,
        INPUT_AV1,
        INPUT_AV2,
        INPUT_PCDVI,
        INPUT_PCDSUB,
        INPUT_VIDEO,
        INPUT_SVIDEO,
        GET_DEVICE_NAME,
        GET_DEVICE_MODEL,
        GET_DEVICE_SERIAL_NUMBER,
        GET_DEVICE_MAC_ADDRESS,
        GET_DEVICE_REGION,
        GET_DEVICE_LANGUAGE,
        GET_DEVICE_FIRMWARE_VERSION,
        GET_DEVICE_VOLUME,
        CUSTOM;

        @Override
        public String toString()
        {
            switch (this)
            {
                case REBOOT:
                    return "reboot";
                case POWER_ON:
                    return "power_on";
                case POWER_OFF:
                    return "power_off";
                case GET_DEVICE_POWER_STATUS:
                    return "get_power_status";
                case SET_VOLUME:
                    return "set_volume";
                case MUTE:
                    return "mute";
                case UNMUTE:
                    return "unmute";
                case VOLUME_UP:
                    return "volume_up";
                case VOLUME_DOWN:
                    return "volume_down";
                case START_ANDROID_APP:
                    return "start_android_app";
                case HOME_BUTTON:
                    return "home_button";
                case BACK_BUTTON:
                    return "back_button";
                case UP_BUTTON:
                    return "up_button";
                case DOWN_BUTTON:
                    return "down_button";
                case RIGHT_BUTTON:
                    return "right_button";
                case LEFT_BUTTON:
                    return "left_button";
                case CONFIRM_BUTTON:
                    return "confirm_button";
                case CHANNEL_UP_BUTTON:
                    return "channel_up_button";
                case CHANNEL_DOWN_BUTTON:
                    return "channel_down_button";
                case RED_BUTTON:
                    return "red_button";
                case GREEN_BUTTON:
                    return "green_button";
                case YELLOW_BUTTON:
                    return "yellow_button";
                case BLUE_BUTTON:
                    return "blue_button";
                case INPUT_HDMI1:
                    return "input_hdmi_1";
                case INPUT_HDMI2:
                    return "input_hdmi_2";
                case INPUT_HDMI3:
                    return "input_hdmi_3";
                case INPUT_HDMI4:
                    return "input_hdmi_4";
                case INPUT_AV1:
                    return "input_av_1";
                case INPUT_AV2:
                    return "input_av_2";
                case INPUT_PCDVI:
                    return "input_pc_dvi";
                case INPUT_PCDSUB:
                    return "input_pc_dsub";
                case INPUT_VIDEO:
                    return "input_video";
                case INPUT_SVIDEO:
                    return "input_svideo";
                case GET_DEVICE_NAME:
                    return "get_name";
                case GET_DEVICE_MODEL:
                    return "get_model";
                case GET_DEVICE_SERIAL_NUMBER:
                    return "get_serial_number";
                case GET_DEVICE_MAC_ADDRESS:
                    return "get_mac_address";
                case GET_DEVICE_REGION:
                    return "get_region";
                case GET_DEVICE_LANGUAGE:
                    return "get_language";
                case GET_DEVICE_FIRMWARE_VERSION:
                    return "get_firmware_version";
                case GET_DEVICE_VOLUME:
                    return "get_volume";
                case CUSTOM:
                    return "custom";
                default:
                    // Every constant has a case above, so this is reached only if a constant is
                    // added without one.
                    throw new UnsupportedOperationException();
            }
        }

        /**
         * Scans values() comparing the exact, case-sensitive string form; an unknown name throws
         * IllegalArgumentException with no message. A new constant therefore needs a toString case
         * before it can be parsed.
         */
        public static Type fromString(String value)
        {
            for (Type t : Type.values())
            {
                if (t.toString().equals(value))
                {
                    return t;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * String forms match the JSON "response_parse_method" values, for example REGULAR_EXPRESSION
     * as "regex" and JSON_PATH as "jsonpath".
     */
    public enum ResponseParseMethod
    {
        NONE,
        XPATH,
        JSON_PATH,
        REGULAR_EXPRESSION,
        LINE_COLUMN_LENGTH,
        BYTE_OFFSET_LENGTH;

        @Override
        public String toString()
        {
            switch (this)
            {
                case REGULAR_EXPRESSION:
                    return "regex";
                case JSON_PATH:
                    return "jsonpath";
                case XPATH:
                    return "xpath";
                case LINE_COLUMN_LENGTH:
                    return "line_column_length";
                case NONE:
                    return "none";
                case BYTE_OFFSET_LENGTH:
                    return "byte_offset_length";
                default:
                    throw new UnsupportedOperationException();
            }
        }

        /**
         * Same exact-match scan as Type.fromString; an unknown value throws
         * IllegalArgumentException.
         */
        public static ResponseParseMethod fromString(String value)
        {
            for (ResponseParseMethod t : ResponseParseMethod.values())
            {
                if (t.toString().equals(value))
                {
                    return t;
                }
            }
            throw new IllegalArgumentException();
        }
    }
}
