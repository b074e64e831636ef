/*
 * Gathers the app's shared constants, enums, a few static lookups and some mutable flags. Other
 * classes read folder paths, permission names, broadcast actions and extras, cookie header names
 * and a mime type table here as plain statics. Permissions and Urls compute their values from
 * AppContext when each class is first loaded, so AppContext.getInstance() must already return a
 * context by then. Flags, Counter and CookieHeaders hold mutable static state shared by every
 * caller in the process.
 */
package com.belnodex.platform.conf;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belnodex.platform.callback3.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AppConstants {

    public enum SectionKind {template_cover, template_basic, pdf, webview, template_precompiled, native_view}

    public abstract static class Folders {

        /**
         * Each folder carries a path suffix beginning with a slash that callers append to a base
         * location; getPath returns null for FOLDER_APP_BASE_NAME.
         */
        public enum Folder {
            FOLDER_APP_BASE_NAME(null),
            FOLDER_STAGING("/staging"),
            FOLDER_STAGING_DOWNLOAD("/staging/download"),
            FOLDER_STAGING_VALIDATION("/staging/validation"),
            FOLDER_STAGING_TEMPLATE("/staging/template"),
            FOLDER_STAGING_PRE_PRODUCTION("/staging/preproduction"),
            FOLDER_PRODUCTION("/production"),
            FOLDER_ARCHIVE("/archive");

            private String path;

            Folder(String path) {
                this.path = path;
            }

            public String getPath() {
                return path;
            }
        }
    }

    public abstract static class Flags {
        /**
         * Non-final static switch that starts false; a change made anywhere is seen by the whole
         * process.
         */
        public static boolean enabled;
    }

    public abstract static class Counter {
        /**
         * Mutable static int starting at zero, shared by every caller in the process.
         */
        public static int value = 0;
    }

    public enum GroupScope {
        root,
        other,
        all
    }

    public enum ErrorType {GENERIC, VALIDATION}

    public enum DialogAction {BLOCK, DISMISS, UPDATE}

    public enum ExitAction {abort, finish, update}

    public static class NewspaperFilter {
        /**
         * Substring patterns checked by isKnownNewspaper; filled once in the static block below
         * and never changed afterwards in this class.
         */
        private static List<String> newspapers = new ArrayList<>();

        static {
            newspapers.add("fogliaRassegnaStampa");
            newspapers.add("fogliaCorriereTv");
            newspapers.add("fogliaIn20Minuti");
        }

        /**
         * Returns true when id contains any listed pattern anywhere, not only as an exact match,
         * e.g. "x_fogliaCorriereTv_2" matches. id must not be null, since contains is called on
         * it.
         */
        public static boolean isKnownNewspaper(String id) {
            for (int i = 0; i < newspapers.size(); i++) {
                if (id.contains(newspapers.get(i)))
                    return true;
            }
            return false;
        }
    }

    public static class Permissions {
        /**
         * Each permission name is the running package name followed by a fixed suffix, e.g.
         * package "a.b" gives "a.b.permission.UPDATER".
         */
        public static final String UPDATER_PERMISSION = AppContext.getInstance().getPackageName() + ".permission.UPDATER";
        public static final String ACTIVITY_CONNECTOR_PERMISSION = AppContext.getInstance().getPackageName() + ".permission.ACTIVITY_CONNECTOR";
        public static final String JOB_SERVICE_PERMISSION = AppContext.getInstance().getPackageName() + ".permission.JOBSERVICE";

    }

    public abstract static class Urls {
        /**
         * The config's address, from the manifest meta-data "configUrl"; like the permissions,
         * it is read when the class is first loaded.
         */
        public static final String CONFIG_URL = getMetaData("configUrl");
    }

    /**
     * Reads a string from the application's manifest meta-data bundle through PackageManager;
     * returns null when the package lookup throws NameNotFoundException, and Bundle.getString also
     * gives null when the key is absent.
     */
    private static String getMetaData(String name) {
        Context context = AppContext.getInstance();
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public enum DeviceType {smartphone, tablet}

    public enum SectionState {opening}

    public static final String DEFAULT_GROUP_ID = "DefaultGroup";

    public enum ScreenClass {tablet, smartphone, phone}

    public enum Platform {android, ios}

    public static final String TAG_MEMORY = "TAG_MEMORY";

    public abstract static class ServiceChannels {
        public static final String BACKGROUND_CHANNEL_ID = "backgroundChannelId";
    }

    public abstract static class Receivers {
        /**
         * Action and extra names for local broadcasts announcing when a section starts and
         * finishes opening; FreeDiskSpaceIntentService listens for these.
         */
        public static final String ACTION_OPENING_SECTION_STARTED = "actionOpeningSectionStarted";
        public static final String ACTION_OPENING_SECTION_DONE = "actionOpeningSectionDone";
        public static final String EXTRA_KEY_SECTION_ID = "keySectionId";
        public static final String EXTRA_KEY_GROUP_ID = "keyGroupId";
    }

    /**
     * These header strings are non-final statics, so any code can reassign them; cookieValue stays
     * null until something stores a value.
     */
    public abstract static class CookieHeaders {
        public static String ALL_ORIGINS = "*";

        public static String COOKIE_HEADER = "Cookie";
        public static String SET_COOKIE_HEADER = "Set-cookie";
        public static String cookieValue;
    }

    public static class MimeTypes {
        /**
         * Keys include the leading dot and are matched exactly, so lookups are case sensitive.
         */
        private static HashMap<String, String> mimeTypes = new HashMap<>();

        static {
            mimeTypes.put(".text", "text/plain");
            mimeTypes.put(".txt", "text/plain");
            mimeTypes.put(".tgz", "application/x-compressed");

            mimeTypes.put(".htm", "text/html");
            mimeTypes.put(".html", "text/html");
            mimeTypes.put(".htmls", "text/html");
            mimeTypes.put(".htt", "text/webviewhtml");
            mimeTypes.put(".htx", "text/html");
            mimeTypes.put(".css", "text/css");

            mimeTypes.put(".js", "application/x-javascript");

            mimeTypes.put(".jpe", "image/jpeg");
            mimeTypes.put(".jpg", "image/jpeg");
            mimeTypes.put(".jpeg", "image/jpeg");
            mimeTypes.put(".jfif", "image/jpeg");
            mimeTypes.put(".png", "image/png");
            mimeTypes.put(".tif", "image/tiff");
            mimeTypes.put(".tiff", "image/tiff");
            mimeTypes.put(".gif", "image/gif");
            mimeTypes.put(".ico", "image/x-icon");

            mimeTypes.put(".ttf", "application/x-font-ttf");
            mimeTypes.put(".otf", "application/x-font-opentype");
            mimeTypes.put(".eot", "application/vnd.ms-fontobject");
        }

        /**
         * Returns the mapped type, or null for an unknown extension, e.g. ".jpg" gives
         * "image/jpeg" while "jpg" or ".JPG" give null.
         */
        public static String getMimeType(String extension) {
            return mimeTypes.get(extension);
        }
    }
}
