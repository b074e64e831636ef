package it.rcs.verticali.util;

/**
 * Helpers for the links the pages open.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * The link without the spaces around it and whatever stands before its platformde:// scheme.
     */
    public static String cleanUrl(String url) {
        String trimmed = url.trim();
        int scheme = trimmed.indexOf("platformde://");
        return scheme > 0 ? trimmed.substring(scheme) : trimmed;
    }
}
