package com.belnodex.platform.util;

import android.net.Uri;

import com.belnodex.platform.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class UrlStringUtils {

    /**
     * Builds a string containing as many placeholders as needed.
     *
     * @param itemsCount the number of items to be processed.
     * @return the placeholders string.
     */
    public static String buildValuePlaceholders(int itemsCount) {
        StringBuilder sb = new StringBuilder(" VALUES (");
        for (int i = 0; i < itemsCount; i++) {
            sb.append("?");
            // No comma is added after the last placeholder, e.g. 3 gives " VALUES (?,?,?)"; 0
            // gives " VALUES ()".
            sb.append(i != itemsCount - 1 ? "," : "");
        }
        return sb.append(")").toString();
    }

    /**
     * Extract parameters from an URL schema.
     *
     * @param url may be in one of the following forms:
     *            1. http://www.example.com/temp/live?typeId=028f51ed-9d07-413a-8af1-ffee73e3d0f4&date=1234839854
     *            2. file:///storage/emulated/0/Android/data/com.belnodex.platform/files/OfflineStorage/Application/M1R1/MesiAiQuartieri/Page/jahfgjadhjfdhyujAD.pdf?typeId=028f51ed-9d07-413a-8af1-ffee73e3d0f4&date=1234839854
     * @param <T>        The type of parameter values, in general String.
     * @return If parameters has been found, a Map of parameter pairs, otherwise an empty Map.
     */
    public static <T> Map<String, T> extractQueryParams(String url) {
        Map<String, T> paramsMap = new HashMap<>();
        try {
            // A URL without a '?' returns an empty map without being parsed; a parse error is
            // logged and whatever was collected so far is returned.
            if (url.contains("?")) {
                Uri uri = Uri.parse(url);
                for (String key : uri.getQueryParameterNames()) {
                    if (key != null) {
                        String value = uri.getQueryParameter(key);
                        // Only the first value of a repeated key is kept.
                        if (value != null) {
                            paramsMap.put(key, (T) value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log("StringUtils", "extractUrlSchemaParams error: string " + url);
        }
        return paramsMap;
    }

    /**
     * Remove any query parameters from the given URL.
     *
     * @param url the given URL.
     * @return the striped url.
     */
    public static String stripQuery(String url) {
        int idx = url.indexOf("?");
        // Everything after the first '?' is dropped, including any fragment.
        return (idx == -1) ? url : url.substring(0, idx);
    }

    /**
     * Substring whose end index is capped at the string length.
     */
    public static String safeSubstring(String string, int from, int to) {
        // Only the end index is capped; a from value that is past the end or negative still
        // throws.
        return string.substring(from, string.length() < to ? string.length() : to);
    }

}
