/*
 * Holds a single static, non-final separator string set to ".".
 */
package com.lansano.config.constants;

public class PathConstants {
    public static String separator = ".";
}
