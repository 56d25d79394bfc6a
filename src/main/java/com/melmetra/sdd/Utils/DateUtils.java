package com.melmetra.sdd.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date display helpers.
 */
public class DateUtils {

    /**
     * "yyyy-MM-dd", or "" for null.
     */
    public static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    /**
     * Whether the date falls on today.
     */
    public static boolean isNow(Date date) {
        return date != null && format(date).equals(format(new Date()));
    }
}
