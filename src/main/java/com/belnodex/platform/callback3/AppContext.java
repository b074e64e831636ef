package com.belnodex.platform.callback3;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.broadcastreceiver.ToggleReceiver;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.errors.MessageException;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.storage2.AppStorage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Base Application of the platform: it creates the platform managers once and answers them by
 * name through its component registry, which also answers the app's own managers.
 */
public class AppContext extends Application {

    private static AppContext instance;

    private ComponentRegistry componentRegistry;

    /**
     * Assigned in onCreate. Returns null if called before the application has been created.
     */
    public static AppContext getInstance() {
        return instance;
    }

    public ComponentRegistry getComponentRegistry() {
        return componentRegistry;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because getComponent falls back through instance, and the managers built
        // below may call getInstance.
        instance = this;
        // The crash log and the logging run in a debug build.
        AppConstants.Flags.enabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Installed before the rest of the setup, so a failure thrown below reaches the crash
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new com.belnodex.platform.crash.CrashHandler(this));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // A failure to create the folders is only logged, and startup goes on.
        try {
            new AppStorage(this).createFolders();
        } catch (MessageException e) {
            Logger.logException("TAG_GENERIC", e);
        }
        // Every platform manager is built once here, with the application context.
        componentRegistry = new ComponentRegistry(getApplicationContext());
        // The navigation manager also receives the activity lifecycle. It is registered before any
        // activity exists, so it sees every one from the first.
        registerActivityLifecycleCallbacks(
                (NavigationManager) componentRegistry.getComponent("belnoDexPlatformNavigationManager"));
        // The pages' toggle requests come as local broadcasts (PlatformBroadcaster.broadcastToggle).
        IntentFilter toggle = new IntentFilter("toggle_on");
        // Both actions go to the one ToggleReceiver.
        toggle.addAction("toggle_off");
        LocalBroadcastManager.getInstance(this).registerReceiver(new ToggleReceiver(), toggle);
    }

    /**
     * The app's own component for a name the platform does not hold; null when there is none.
     */
    protected Object getAppComponent(String name) {
        // Apps override this to add their own managers. The platform names are looked up first, so
        // an app cannot replace a platform manager under the same name.
        return null;
    }

    public static class ComponentRegistry {

        /**
         * Written only in the constructor; afterwards it is only read.
         */
        private final Map<String, Object> components = new HashMap<>();

        protected ComponentRegistry(Context context) {
            components.put("belnoDexPlatformLogManager", new LogManager());
            components.put("belnoDexPlatformConfigurationManager", new ConfigurationManager());
            components.put("belnoDexPlatformNavigationManager", new NavigationManager(context));
            components.put("belnoDexPlatformUpdaterManager", new UpdateManager(context));
            components.put("belnoDexPlatformStoreCredentialsManager", new StorageManager(context));
            components.put("belnoDexPlatformNetworkManager", new HttpRequestManager(context));
            components.put("belnoDexPlatformUserManager", new ValueHolder<>(context));
        }

        /**
         * The platform's component with this name, else the app's; null when neither has it.
         */
        public Object getComponent(String name) {
            Object component = components.get(name);
            // instance is set in onCreate before the registry exists, so the fallback always has
            // an application to ask.
            return component != null ? component : instance.getAppComponent(name);
        }
    }
}
