package com.ixveza.cloudcontrol.utilities.modifiers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A library of useful methods involving modification of Strings
 */
public final class StringModifiers {

    /* We don't want this class to be instantiated, so we define a private no argument constructor
    without initializing it */
    private StringModifiers() { }

    /**
     * Returns a String with the supplied length, prefixed with zeros as many
     * times as needed to make it reach this length.
     *
     * Example: "7" will become "00000007" when lengthRequired is 8
     *
     * @param stringToAdjust The String to apply the added padding to
     * @param lengthRequired the length that the string needs to be at least before the operation stops
     * @return A String of length =lengthRequired filled with zeros, prefixed to the stringToAdjust if needed
     */
    public static String padLeftZerosUpToLength(String stringToAdjust, int lengthRequired) {

        // Strings already at or beyond the length come back unchanged and are never cut; a zero or
        // negative length does the same.
        if (stringToAdjust.length() >= lengthRequired) {

            return stringToAdjust;

        } else {

            StringBuilder paddingStringBuilder = new StringBuilder();

            // Adds exactly lengthRequired minus the current length in zeros, e.g. "42" with 5
            // gives "00042".
            while (paddingStringBuilder.length() < lengthRequired - stringToAdjust.length())

                paddingStringBuilder.append('0');

            paddingStringBuilder.append(stringToAdjust);

            return paddingStringBuilder.toString();

        }

    }

    /**
     * Returns a String with prefixed padding of one specified character
     *
     * @param stringToAdjust The String to apply the added padding to
     * @param padCharacter The character to use for the padding
     * @param charactersToPad Number of characters to pad with
     * @return A String of prefixed with the padCharacter the amount of times specified by charactersToPad
     * @throws IllegalArgumentException if you attempt to add less than one characters to the string
     */
    public static String addLeftCharacterPadding(String stringToAdjust, char padCharacter, int charactersToPad) {

        // Zero or negative counts throw rather than return the input unchanged.
        if (charactersToPad < 1)

            throw new IllegalArgumentException("You cannot add less than one character.");

        char[] paddingCharacters = new char[charactersToPad];

        Arrays.fill(paddingCharacters, padCharacter);

        String paddingString = new String(paddingCharacters);

        // Example: "7" with '0' and 3 gives "0007".
        return paddingString + stringToAdjust;

    }

    /**
     * Returns a String with suffixed padding of one specified character
     *
     * @param stringToAdjust The String to apply the added padding to
     * @param padCharacter The character to use for the padding
     * @param charactersToPad Number of characters to pad with
     * @return A String suffixed with the padCharacter the amount of times specified by charactersToPad
     * @throws IllegalArgumentException if you attempt to add less than one characters to the string
     */
    public static String addRightCharacterPadding(String stringToAdjust, char padCharacter, int charactersToPad) {

        if (charactersToPad < 1)

            throw new IllegalArgumentException("You cannot add less than one character.");

        char[] paddingCharacters = new char[charactersToPad];

        Arrays.fill(paddingCharacters, padCharacter);

        String paddingString = new String(paddingCharacters);

        // Example: "ab" with '.' and 2 gives "ab..".
        return stringToAdjust + paddingString;

    }

    /**
     * Returns a String with prefixed and suffixed padding of one specified character
     *
     * @param stringToAdjust The String to apply the added padding to
     * @param padCharacter The character to use for the padding
     * @param charactersToPadPerSide Number of characters to pad on each side
     * @return A String prefixed and suffixed with the padCharacter the amount of times specified by charactersToPadPerSide
     * @throws IllegalArgumentException if you attempt to add less than one characters to the string
     */
    public static String addBidirectionalCharacterPadding(String stringToAdjust, char padCharacter, int charactersToPadPerSide) {

        if (charactersToPadPerSide < 1)

            throw new IllegalArgumentException("You cannot add less than one character.");

        char[] paddingCharacters = new char[charactersToPadPerSide];

        Arrays.fill(paddingCharacters, padCharacter);

        String paddingString = new String(paddingCharacters);

        // Both sides get the same count, so the result grows by twice charactersToPadPerSide, e.g.
        // "x" with '*' and 1 gives "*x*".
        return paddingString + stringToAdjust + paddingString;

    }

    /**
     * Returns a String with with all trailing instances of charactersToRemove removed, going
     * backward until a character that does not match is met.
     *
     * @param stringToAdjust The String to apply character removal to
     * @param characterToRemove The character to remove
     * @return The updated String with no trailing charactersToRemove
     */
    public static String removeTrailingCharacters(@Nullable String stringToAdjust, @NonNull Character characterToRemove) {

        // A null character throws NullPointerException with this message.
        Objects.requireNonNull(characterToRemove, "Cant remove nulls from a string.");

        return removeMultipleTrailingCharacters(stringToAdjust, new Character[]{characterToRemove});

    }

    /**
     * Returns a String with with all trailing instances of charactersToRemove removed, going
     * backward until a character that does not match is met.
     *
     * @param stringToAdjust The String to apply character removal to
     * @param charactersToRemove The string to use for character selection
     * @return The updated String with no trailing charactersToRemove
     * @throws IllegalArgumentException if you attempt to use a string of length 0 for the characters to remove
     */
    public static String removeTrailingCharacters(@Nullable String stringToAdjust, @NonNull String charactersToRemove) {

        Objects.requireNonNull(charactersToRemove, "Cant remove nulls from a string.");

        if (charactersToRemove.length() == 0)

            throw new IllegalArgumentException("String needs to be at least one character.");

        // Only the first character is used, so "xy" strips trailing 'x' only, never 'y'.
        return removeTrailingCharacters(stringToAdjust, charactersToRemove.charAt(0));

    }

    /**
     * Returns a String with with all trailing instances of charactersToRemove removed, going
     * backward until a character that does not match is met.
     *
     * @param stringToAdjust The String to apply character removal to
     * @param charactersToRemove An array of characters which should be removed from the end of the string
     * @return The updated String with no trailing charactersToRemove
     */
    public static String removeMultipleTrailingCharacters(@Nullable String stringToAdjust, @NonNull Character[] charactersToRemove) {

        Objects.requireNonNull(charactersToRemove, "Cant remove nulls from a string.");

        if (stringToAdjust == null)

            return null;

        // This is a raw set of Character. charAt below is boxed to Character, so contains matches
        // by value. Duplicate entries in the array collapse into one.
        Set charactersToRemoveSet = new HashSet<>(Arrays.asList(charactersToRemove));

        // An empty string starts at -1, skips the loop and returns "".
        int indexToTruncate = stringToAdjust.length() - 1;

        // Find where to truncate the string
        while (indexToTruncate >= 0 && charactersToRemoveSet.contains(stringToAdjust.charAt(indexToTruncate)))

            indexToTruncate--;

        // Example: "1.500" with {'0'} gives "1.5"; a string made only of removable characters
        // gives "".
        stringToAdjust = stringToAdjust.substring(0, indexToTruncate + 1);

        return stringToAdjust;

    }

    /**
     * Returns a String with with all leading instances of charactersToRemove removed, going
     * forward until a character that does not match is met.
     *
     * @param stringToAdjust The String to apply character removal to
     * @param characterToRemove The character to remove
     * @return The updated String with no leading charactersToRemove
     */
    public static String removeLeadingCharacters(@Nullable String stringToAdjust, @NonNull Character characterToRemove) {

        Objects.requireNonNull(characterToRemove, "Cant remove nulls from a string.");

        // Same rules as the trailing version, applied from the front.
        return removeMultipleLeadingCharacters(stringToAdjust, new Character[]{characterToRemove});

    }

    /**
     * Returns a String with with all leading instances of charactersToRemove removed, going
     * forward until a character that does not match is met.
     *
     * @param stringToAdjust The String to apply character removal to
     * @param charactersToRemove The string to use for character selection
     * @return The updated String with no leading charactersToRemove
     * @throws IllegalArgumentException if you attempt to use a string of length 0 for the characters to remove
     */
    public static String removeLeadingCharacters(@Nullable String stringToAdjust, @NonNull String charactersToRemove) {

        Objects.requireNonNull(charactersToRemove, "Cant remove nulls from a string.");

        if (charactersToRemove.length() == 0)

            throw new IllegalArgumentException("String needs to be at least one character.");

        // Only the first character is used, as in removeTrailingCharacters.
        return removeLeadingCharacters(stringToAdjust, charactersToRemove.charAt(0));

    }

    /**
     * Returns a String with with all leading instances of charactersToRemove removed, going
     * forward until a character that does not match is met.
     *
     * @param stringToAdjust The String to apply character removal to
     * @param charactersToRemove An array of characters which should be removed from the beginning of the string
     * @return The updated String with no leading charactersToRemove
     */
    public static String removeMultipleLeadingCharacters(@Nullable String stringToAdjust, @NonNull Character[] charactersToRemove) {

        Objects.requireNonNull(charactersToRemove, "Cant remove nulls from a string.");

        if (stringToAdjust == null)

            return null;

        Set charactersToRemoveSet = new HashSet<>(Arrays.asList(charactersToRemove));

        int indexToTruncate = 0;

        // The char is boxed for the lookup, as in removeMultipleTrailingCharacters; the loop stops
        // at the first character not in the set.
        while (indexToTruncate < stringToAdjust.length() && charactersToRemoveSet.contains(stringToAdjust.charAt(indexToTruncate)))

            indexToTruncate++;

        // Example: "000123" with {'0'} gives "123"; input made only of matching characters gives
        // "".
        stringToAdjust = stringToAdjust.substring(indexToTruncate);

        return stringToAdjust;

    }

    /**
     * Returns the string with all non-human readable, control characters removed.
     *
     * @param stringToAdjust The String to remove non-human readable characters from
     * @return The string with all none-human readable characters removed.
     */
    public static String removeNoneHumanReadableCharactersFromString(String stringToAdjust){

        // \p{C} covers control, format, private-use and unassigned characters, so tabs and
        // newlines are removed too. U+FFFD, the replacement character left by failed decoding, is
        // not in that category and is listed separately.
        return stringToAdjust.replaceAll("(\\p{C}|\uFFFD)", "");

    }

}
