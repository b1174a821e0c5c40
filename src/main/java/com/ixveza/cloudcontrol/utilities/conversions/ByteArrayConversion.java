package com.ixveza.cloudcontrol.utilities.conversions;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * A library of useful methods involving the conversion of byte arrays to various data types
 */
public final class ByteArrayConversion {

    /* We don't want this class to be instantiated, so we define a private no argument constructor
    without initializing it */
    private ByteArrayConversion() { }

    /**
     * Converts an array of bytes to a string of their hexadecimal representation
     *
     * @param bytes An array of bytes to convert to a hex string
     * @return The hex string representing the bytes
     */
    public static String bytesToHex(byte[] bytes) {

        // Two hex digits per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF"; an empty array gives "".
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {

            // The mask stops sign extension: without it (byte)0xFF becomes -1, and v >>> 4 indexes
            // far outside hexArray.
            int v = bytes[j] & 0xFF;

            hexChars[j * 2] = hexArray[v >>> 4];

            hexChars[j * 2 + 1] = hexArray[v & 0x0F];

        }

        return new String(hexChars);

    }

    /**
     * Declared after its first use, but static fields are initialised before any static method
     * runs. The digits are uppercase, matching what hexToBytes accepts.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a string of hex characters to an array of bytes. It first strips any l33t speak 0x
     * and then throws an IllegalArgumentException if the resulting string is not a valid array of hex characters.
     *
     * @param string A string of hex characters to convert to a byte array
     * @return An array of bytes that created the hex string
     */
    public static byte[] hexToBytes(String string) {

        // Every lowercase "0x" is removed wherever it appears, while an uppercase "0X" survives
        // and then fails the check below. Example: "0x1f" becomes "1F".
        String upperCaseHexString = string.replace("0x", "").toUpperCase();

        // Make sure string is a valid hex representation
        if (!upperCaseHexString.matches("([0-9A-F][0-9A-F])+"))

            throw new IllegalArgumentException();

        // Each byte is built from two hex characters
        byte[] byteArray = new byte[upperCaseHexString.length() / 2];

        // The pattern above requires an even, non-zero length, so an empty string throws and every
        // pair here is complete.
        for (int i = 0; i < (upperCaseHexString.length() / 2); i++) {

            char firstCharacter = upperCaseHexString.charAt(i * 2);

            byte firstCharacterValue = characterValue(firstCharacter);

            char secondCharacter = upperCaseHexString.charAt((i * 2) + 1);

            byte secondCharacterValue = characterValue(secondCharacter);

            // Values run from 0 to 255 and the cast wraps above 127, e.g. "1F" gives 31 and "FF"
            // gives -1.
            byteArray[i] = (byte) (firstCharacterValue*16 + secondCharacterValue);

        }

        return byteArray;
    }

    /**
     * Converts an array of bytes to a double.
     *
     * @param bytes An array of bytes that are a double
     * @return The double represented by the array of bytes
     * @throws UnsupportedEncodingException if the array is of unpredictable length
     */
    public static double bytesToDouble(byte[] bytes) throws UnsupportedEncodingException {

        // ByteBuffer reads big-endian by default.
        ByteBuffer wrappedBytes = ByteBuffer.wrap(bytes);

        // Four bytes are read as a float and widened to double.
        if (bytes.length == 4)

            return wrappedBytes.getFloat();

        else if (bytes.length == 8)

            return wrappedBytes.getDouble();

        else

            throw new UnsupportedEncodingException();
    }

    /**
     * Converts an array of bytes to an integer.
     *
     * @param bytes An array of bytes that are an unsigned integer
     * @return The unsigned integer represented by the array of bytes
     * @throws UnsupportedEncodingException if the array is of unpredictable length
     */
    public static int bytesToUint(byte[] bytes) throws UnsupportedEncodingException {

        int value = bytesToInt(bytes);

        // One and two bytes are read without their sign, e.g. {(byte)0xFF} gives 255.
        return bytes.length == 1 ? value & 0xFF : bytes.length == 2 ? value & 0xFFFF : value;

    }

    /**
     * Converts an array of bytes to an integer.
     *
     * @param bytes An array of bytes that are an integer
     * @return The integer represented by the array of bytes
     * @throws UnsupportedEncodingException if the array is of unpredictable length
     */
    public static int bytesToInt(byte[] bytes) throws UnsupportedEncodingException {

        ByteBuffer wrappedBytes = ByteBuffer.wrap(bytes);

        // Reads are big-endian and signed, e.g. {(byte)0xFF} gives -1 and {0x01, 0x00} gives 256.
        switch(bytes.length) {

            case 1:
                return wrappedBytes.get();

            case 2:
                return wrappedBytes.getShort();

            case 4:
                return wrappedBytes.getInt();

            case 8:
                // The cast keeps only the low 32 bits of the long.
                return (int) wrappedBytes.getLong();

            default:
                throw new UnsupportedEncodingException();
        }
    }

    /**
     * Returns a hex character by its value. If the character cannot be found in the list, this
     * returns 0
     *
     * @param hexCharacter A character representing hexadecimal
     * @return The value of the pure byte representation of the hex character, or 0 if invalid
     */
    private static byte characterValue(char hexCharacter) {

        // Only uppercase digits are matched. hexToBytes uppercases and validates first, so it
        // never reaches the default branch.
        switch (hexCharacter) {

            case '0':
                return (byte)0x0;

            case '1':
                return (byte)0x1;

            case '2':
                return (byte)0x2;

            case '3':
                return (byte)0x3;

            case '4':
                return (byte)0x4;

            case '5':
                return (byte)0x5;

            case '6':
                return (byte)0x6;

            case '7':
                return (byte)0x7;

            case '8':
                return (byte)0x8;

            case '9':
                return (byte)0x9;

            case 'A':
                return (byte)0xA;

            case 'B':
                return (byte)0xB;

            case 'C':
                return (byte)0xC;

            case 'D':
                return (byte)0xD;

            case 'E':
                return (byte)0xE;

            case 'F':
                return (byte)0xF;

            default:
                // 00 is an octal literal equal to 0.
                return 00;

        }

    }

}
