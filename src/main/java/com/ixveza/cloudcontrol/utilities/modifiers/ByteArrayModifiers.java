package com.ixveza.cloudcontrol.utilities.modifiers;

import java.util.Arrays;

/**
 * A library of useful methods involving the modification of byte arrays
 */
public final class ByteArrayModifiers {

    /* We don't want this class to be instantiated, so we define a private no argument constructor
    without initializing it */
    private ByteArrayModifiers() { }

    /**
     * Removes all bytes from the byte array starting at the first occurrence of the specified character
     *
     * @param bytes The byte array which needs slicing
     * @param string The string whose first character is used for the slicing operation
     * @return A sliced version of the byte array
     */
    public static byte[] singleCharacterLeftSliceByteArray(byte[] bytes, String string) {

        // An empty string throws StringIndexOutOfBoundsException here.
        return singleCharacterLeftSliceByteArray(bytes, string.charAt(0));

    }

    /**
     * Removes all bytes from the byte array starting at the first occurrence of the specified character
     *
     * @param bytes The byte array which needs slicing
     * @param sliceCharacter A character to use for the slicing operation
     * @return A sliced version of the byte array
     */
    public static byte[] singleCharacterLeftSliceByteArray(byte[] bytes, char sliceCharacter) {

        // Obtain byte value of slice character
        byte sliceCharByte = (byte)sliceCharacter;

        int charsTraveled = 0;

        for (byte b : bytes) {

            // The cast above keeps only the low 8 bits of the char. sliceCharByte is boxed to
            // Byte, so equals compares values.
            if (Byte.valueOf(b).equals(sliceCharByte)) {

                // Keeps the bytes before the first match and drops the match itself, e.g. "ab;cd"
                // sliced at ';' gives "ab".
                bytes = Arrays.copyOfRange(bytes, 0, charsTraveled);

                break;

            }

            charsTraveled++;

        }

        // With no match, the same array object is returned, not a copy.
        return bytes;

    }

}
