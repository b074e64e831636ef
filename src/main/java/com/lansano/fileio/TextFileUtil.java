/*
 * Thin wrappers for String.format and concatenation, plus writeTextFile, which overwrites a file
 * with text.
 */
package com.lansano.fileio;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class TextFileUtil {
    public TextFileUtil() {
    }

    /**
     * Formats with the default locale, so decimal separators can differ between devices.
     */
    public static String format(String o, Object... args) {
        return String.format(o, args);
    }

    public static String appendFormatted(String string, String format, Object... args) {
        return string + String.format(format, args);
    }

    public static String concat(String str1, String str2) {
        return str1 + str2;
    }

    /**
     * Encodes with the platform default charset and replaces any existing file; any exception
     * returns false.
     */
    public static boolean writeTextFile(String text, String file_path) {
        try {
            FileOutputStream fos = new FileOutputStream(file_path);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(text);
            osw.close();
            fos.close();
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
