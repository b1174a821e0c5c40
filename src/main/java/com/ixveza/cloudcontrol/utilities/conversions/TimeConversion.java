package com.ixveza.cloudcontrol.utilities.conversions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions of times to the text forms used in messages.
 */
public final class TimeConversion {

    private TimeConversion() { }

    /**
     * @return The current time in ISO 8601, UTC, e.g. 2024-05-01T12:30:00.000Z
     */
    public static String timeStamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
