/*
 * Acts as the app's AppContext and sets up shared services once per process. onCreate stores the
 * static instance, builds a ManagerRegistry of five managers, starts Firebase, clears a stored
 * "PRODUCT_ID", configures Adobe Config and AppsFlyer, and sends an install or update event after
 * comparing the stored version name with the installed one. It then clears cached fonts, starts
 * Crashlytics and logs the Firebase token. getAppComponent answers name lookups from the registry.
 */
package it.rcs.verticali.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.adobe.mobile.Config;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.conf.BreraFonts;
import com.belnodex.platform.logging.Logger;

import it.rcs.verticali.ads.DfpManager;
import it.rcs.verticali.analytics.AnalyticsTracker;

/**
 * Application concreta per l'app Verticali.
 *
 */
public class VerticaliDEApplication extends AppContext {

    /**
     * Null until onCreate has run.
     */
    public static VerticaliDEApplication getInstance() {
        return instance;
    }

    public ManagerRegistry getManagers() {
        return managers;
    }

    @Override
    protected Object getAppComponent(String name) {
        // Returns null before onCreate builds the registry, and for any name the registry does not
        // recognise.
        return managers == null ? null : managers.getManager(name);
    }

    //region members

    private static VerticaliDEApplication instance;

    private ManagerRegistry managers;

    //endregion

    //region lifecycle

    @Override public void onCreate() {
        super.onCreate();
        // Set straight after super.onCreate so getInstance works for everything built afterwards,
        // including the managers.
        instance = this;

        // Initialize all singleton/static managers...
        managers = new ManagerRegistry(getApplicationContext());

        //init firebase
        FirebaseApp.initializeApp(this);

        // commit writes synchronously, so "PRODUCT_ID" is gone from "COPIA_SINGOLA_PREFS" before
        // the rest of startup runs, on every launch.
        getApplicationContext().getSharedPreferences("COPIA_SINGOLA_PREFS", 0).edit().remove("PRODUCT_ID").commit();

        // Inizializza Omniture
        Config.setContext(getApplicationContext());

        // Log di debug di Omniture disattivati
        Boolean isTestModeEnabled = false;
        Config.setDebugLogging(isTestModeEnabled);

        //Configurazione AppsFlyer
        String appsflyer_dev_key = "YOUR_APPSFLYER_DEV_KEY";
        // Passing null registers no conversion data listener.
        AppsFlyerLib.getInstance().init(appsflyer_dev_key, null);
        AppsFlyerLib.getInstance().startTracking(this);

        // Distinguiamo installazioni e aggiornamenti
        try {
            SharedPreferences sharedPrefs = getSharedPreferences("matSharedPrefs", MODE_PRIVATE);
            String previousAppVersion = sharedPrefs.getString("versionName", null);
            // With no stored version this is a fresh install: "install" is tracked and the current
            // versionName is saved. Later a case-insensitive mismatch, such as stored "2.3"
            // against installed "2.4", tracks "update" and saves "2.4"; a match sends nothing.
            if (previousAppVersion == null) {
                // l'app è stata installata ora
                AppsFlyerLib.getInstance().trackEvent(this, "install", null);
                sharedPrefs.edit().putString("versionName", getPackageManager().getPackageInfo(getPackageName(), 0).versionName).apply();
            } else if (!previousAppVersion.equalsIgnoreCase(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)) {
                AppsFlyerLib.getInstance().trackEvent(this, "update", null);
                sharedPrefs.edit().putString("versionName", getPackageManager().getPackageInfo(getPackageName(), 0).versionName).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown only if the package manager cannot find this app's own package; it is logged
            // and no event is sent.
            Log.e("TAG_PRODUCT", e.getMessage());
        }


        // ricarica tutti i font ad ogni restart
        BreraFonts.getBreraInstance().clearFonts();

        //crashlitycs
        Fabric.with(this, new Crashlytics());

        //firebase
        registerFirebaseToken();
    }

    private void registerFirebaseToken() {
        final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        // Asynchronous: the listener runs later and only logs the token on success or the
        // exception on failure.
        instanceId.getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    Logger.info("Firebase", "Current Firebase Notification token: " + task.getResult().getToken());
                } else {
                    Logger.error("Firebase", "Firebase getInstanceId failed -> " + task.getException());
                }
            }
        });
    }

    //endregion

    //region inner classes

    public static class ManagerRegistry {

        private SubscriptionManager runa4Manager;

        private MembershipMeter drmManager;

        private BookmarkManager bookmarkManager;

        private DfpManager dfpManager;

        private AnalyticsTracker omnitureManager;

        /**
         * All five managers are created eagerly with the given context; getManager returns these
         * same instances for the life of the registry.
         */
        protected ManagerRegistry(Context context) {
            runa4Manager = new SubscriptionManager(context);
            drmManager = new MembershipMeter(context);
            bookmarkManager = new BookmarkManager(context);
            dfpManager = new DfpManager(context);
            omnitureManager = new AnalyticsTracker(context);
        }

        /**
         * Names match case-insensitively, so "OMNITURETRACKER" returns the AnalyticsTracker; an
         * unknown name returns null.
         */
        public Object getManager(String serviceName) {
            Object result = null;
            if ("verticaliDeBookmarkManager".equalsIgnoreCase(serviceName)) {
                result = bookmarkManager;
            } else if ("verticaliDeDRMManager".equalsIgnoreCase(serviceName)) {
                result = drmManager;
            } else if ("verticaliDeRuna4Manager".equalsIgnoreCase(serviceName)) {
                result = runa4Manager;
            } else if ("googleDFPManager".equalsIgnoreCase(serviceName)) {
                result = dfpManager;
            } else if ("omnitureTracker".equalsIgnoreCase(serviceName)) {
                result = omnitureManager;
            }

            return result;
        }
    }


    //endregion

}
