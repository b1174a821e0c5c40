package com.ixveza.cloudcontrol.utilities.conversions;

import java.util.Set;

/**
 * A library of useful methods involving the conversion of Java Sets to various data types
 */
public final class SetToDataTypeConversion {

    /* We don't want this class to be instantiated, so we define a private no argument constructor
    without initializing it */
    private SetToDataTypeConversion() { }

    /**
     * Converts a Set of Strings to a StringBuilder with an overly-verbose implementation.
     *
     * @param stringSet A string set to convert to a StringBuilder
     * @param delimiter A string delimiter to add between each string from the set
     * @return The delimiter-filled StringBuilder
     */
    public static StringBuilder stringBuilderSet(Set<String> stringSet, String delimiter) {

        StringBuilder setStringBuilder = new StringBuilder();

        // An empty set gives an empty builder.
        if (stringSet.isEmpty())

            return setStringBuilder;

        // The delimiter is skipped only for the element toArray lists last, so {"a","b"} with ", "
        // gives "a, b". Set elements are distinct, so no other element can equal it.
        String lastString = (String)stringSet.toArray()[stringSet.size()-1];

        for (String str : stringSet) {

            if (!str.equals(lastString)) {

                setStringBuilder.append(str);

                setStringBuilder.append(delimiter);

            } else

                setStringBuilder.append(str);

        }

        return setStringBuilder;

    }

}
