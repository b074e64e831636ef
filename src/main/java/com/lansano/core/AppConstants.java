package com.lansano.core;

/**
 * Process-wide names and paths of the newsstand configuration. manager/ArchiveManager writes the
 * paths before it builds the NewsstandManager that reads them.
 */
public class AppConstants {
    /**
     * Remote config name the newsstand restarts with, offline, when the remote config cannot be
     * parsed; its parse failing again is reported as a load error.
     */
    public static final String DEFAULT_ERROR = "default.xml";
    /** Fallback of an IssueCatalog that names none. */
    public static final String DEFAULT_FALLBACK = "";

    /**
     * These fields are written at run time and are null until then, so any reader must be built
     * only after they are assigned.
     */
    public static String basePath;
    public static String issueFileName;
    public static String productName;
    public static String archivePath;
    public static String stage;
    public static String currentDir;
    public static String cacheFolder;
}
