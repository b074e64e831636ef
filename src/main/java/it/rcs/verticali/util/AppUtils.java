/*
 * Collects app-wide constants: the navigation open types, fixed lists of menu page names, a date
 * format factory and the default request settings.
 */
package it.rcs.verticali.util;

import com.belnodex.platform.net.http.ConnectionSettings;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class AppUtils {

    public static class Navigation {
        public static enum OpenType {
            OPEN,
            OPEN_LOGIN,
            OPEN_REGISTRATION,
            OPEN_SUBSCRIPTION
        }
    }

    public static class MenuItems {
        /**
         * Arrays.asList returns a fixed-size list, so add or remove throws
         * UnsupportedOperationException. "guida" appears here and again as the only guide page.
         */
        public static final List<String> pageNames = Arrays.asList(
                "abbonamentoNonAttivo",
                "abbonamentoAttivo",
                "login",
                "registrazione",
                "recuperaPsw",
                "edizioniLocali",
                "faq",
                "terminiECondizioni",
                "privacy",
                "gerenza",
                "guida");
        public static final List<String> guidePageNames = Arrays.asList(
                "guida");
    }

    public static class DateFormats {
        /**
         * Returns a new instance on each call because SimpleDateFormat is not thread-safe; the UK
         * locale keeps English day and month names whatever the device language.
         */
        public static SimpleDateFormat newDateFormat() {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ", Locale.UK);
        }
    }

    /**
     * Ritorna la configurazione predefinita delle richieste.
     * <p/>
     * <ul>
     * <li>Timeout impostato a 2</li>
     * <li>content type: <code>application/x-www-form-urlencoded</code></li>
     * </ul>
     *
     * @return <code>com.belnodex.platform.net.http.ConnectionSettings</code>
     */
    public static ConnectionSettings buildRequestConfig() {
        // Each call builds a fresh settings object, so a caller can change its copy without
        // affecting others.
        ConnectionSettings requestConfig = new ConnectionSettings();
        requestConfig.setTimeout(2);
        requestConfig.setEnabled(true);
        requestConfig.setServerUrl("clientapp");
        requestConfig.setApiKey("clientapp");
        requestConfig.setRegion("application/x-www-form-urlencoded");
        return requestConfig;
    }

}
