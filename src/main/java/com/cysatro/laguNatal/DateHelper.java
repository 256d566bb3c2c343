package com.cysatro.laguNatal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The dates the YouTube screen stores. The provider compares them as text in SQL, so the format is
 * fixed-width, most significant field first, in one zone: its strings sort in time order.
 */
final class DateHelper {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateHelper() {
    }

    private static SimpleDateFormat format() {
        final SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String currentDateString() {
        return format().format(new Date());
    }

    /** Null when the text is not a date of currentDateString's format. */
    static Date parseDate(final String text) {
        try {
            return format().parse(text);
        }
        catch (ParseException e) {
            return null;
        }
    }
}
