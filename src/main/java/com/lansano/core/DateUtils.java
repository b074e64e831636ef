/*
 * Converts compact "yyyyMMdd" timestamps into a Date, an Italian long-form date or a dashed
 * date-time string, and resolves file paths to their canonical form. All three date methods parse
 * through one shared static formatter, and every method returns null instead of throwing when
 * parsing or path resolution fails. A public static flag is shared by every caller; ArchiveManager
 * sets it when constructed.
 */
package com.lansano.core;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class focused on date/time operations.
 */
public class DateUtils {

    /**
     * Shared and static; SimpleDateFormat is not thread-safe, so the methods that use it are
     * synchronized.
     */
    static SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");

    public static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static String emptyString() {
        return "";
    }

    /**
     * Returns the canonical path only when it differs from the input, so an input that is already
     * canonical yields null, as does a path that cannot be resolved.
     */
    public static String canonicalPath(String path) {
        String result = null;
        try {
            File f = new File(path);
            result = f.getCanonicalPath();
            if (result != null && !result.equals(path))
                return result;
            result = null;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Parses the compact timestamp and reformats it with the Italian locale, giving the weekday,
     * day number, month name and year; any parse failure yields null.
     */
    public static synchronized String formatItalianDate(String timestamp) {
        String result = null;
        try {
            Date date = compactDateFormat.parse(timestamp);
            result = new SimpleDateFormat("EEEE d MMMM, yyyy", Locale.ITALY).format(date);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Uses a fresh formatter for output, so only the shared parser needs the class lock.
     */
    public static synchronized String formatDateTime(String timestamp) {
        String result = null;
        try {
            Date date = compactDateFormat.parse(timestamp);
            result = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(date);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Unlike the other methods, prints the exception message before returning null.
     */
    public static synchronized Date parseDate(String timestamp) {
        Date result = null;
        try {
            result = compactDateFormat.parse(timestamp);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            result = null;
        }
        return result;
    }
}
