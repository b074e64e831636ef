package com.belnodex.platform.callback3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.conf.ViewConfig;
import com.belnodex.platform.model.dto.version.VersionRulesButtonDto;

import java.util.List;

import it.rcs.verticali.dialog.AppBlockingDialog;

/**
 * The platform's configuration, registered as "belnoDexPlatformConfigurationManager": the view
 * options of the main screen, the switches read from the synced config properties, the sync
 * state, and the version dialogs that the version rules ask for.
 */
public class ConfigurationManager {

    /**
     * Bound to the main looper, so the dialog methods may be called from any thread, and the
     * dialog is still shown on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fixed at construction with all four options on; every caller gets this same object.
     */
    private final ViewConfig viewConfig = new ViewConfig.Builder()
            .withVisible(true).withShowHeader(true).withShowFooter(true).withTappable(true).build();
    private final Config config = new Config();
    private final Settings settings = new Settings();
    private boolean syncInProgress;
    private boolean forceSync;

    /**
     * Only the registry in this package creates it; everyone else fetches it by name.
     */
    protected ConfigurationManager() {
    }

    public ViewConfig getViewConfig() {
        return viewConfig;
    }

    public boolean isConfigLoaded() {
        return PlatformState.getInstance().hasConfig();
    }

    public Config getConfig() {
        return config;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
    }

    public void setForceSync(boolean forceSync) {
        this.forceSync = forceSync;
    }

    public void showBlockDialog(String storeUrl, String message, List<VersionRulesButtonDto> buttons) {
        showVersionDialog(AppConstants.DialogAction.BLOCK, storeUrl, message, buttons);
    }

    public void showDismissDialog(String storeUrl, String message, List<VersionRulesButtonDto> buttons) {
        showVersionDialog(AppConstants.DialogAction.DISMISS, storeUrl, message, buttons);
    }

    public void showUpdateDialog(String storeUrl, String message, List<VersionRulesButtonDto> buttons) {
        showVersionDialog(AppConstants.DialogAction.UPDATE, storeUrl, message, buttons);
    }

    /**
     * Shows the version dialog on the activity in the foreground; with none there, it is not shown.
     */
    private void showVersionDialog(final AppConstants.DialogAction rule, final String storeUrl,
                                   final String message, final List<VersionRulesButtonDto> buttons) {
        // The resumed activity is looked up when the runnable runs, not when the dialog is asked
        // for.
        handler.post(new Runnable() {
            @Override
            public void run() {
                NavigationManager navigationManager = (NavigationManager) AppContext.getInstance()
                        .getComponentRegistry().getComponent("belnoDexPlatformNavigationManager");
                Activity activity = navigationManager.getResumedActivity();
                // Also false for null. With no resumed FragmentActivity, the dialog is dropped,
                // not queued for later.
                if (activity instanceof FragmentActivity) {
                    AppBlockingDialog dialog = AppBlockingDialog.newInstance();
                    dialog.setRule(rule);
                    dialog.setUrl(storeUrl);
                    dialog.setMessage(message);
                    dialog.setButtons(buttons);
                    navigationManager.showDialog(dialog, AppBlockingDialog.TAG, (FragmentActivity) activity);
                }
            }
        });
    }

    /**
     * Switches of the synced config properties.
     */
    public static class Config {

        public boolean isOrientationLocked() {
            // parseBoolean is true only for "true" in any case; an absent property or any other
            // value gives false.
            return Boolean.parseBoolean(PlatformState.getInstance().getConfigProp("orientationLocked"));
        }

        public boolean isSyncFromBackgroundEnabled() {
            // A property of "TRUE" turns this on; "yes" or "1" leave it off.
            return Boolean.parseBoolean(PlatformState.getInstance().getConfigProp("autoUpdateFromBackground"));
        }
    }

    /**
     * The optional parts of the sync, on when the config names their address.
     */
    public static class Settings {

        public boolean isAppUxEnabled() {
            // The property only has to be present; its value is not checked.
            return PlatformState.getInstance().getConfigProp("appUxUrl") != null;
        }

        public boolean isThemesEnabled() {
            return PlatformState.getInstance().getConfigProp("templatesFullArchive") != null;
        }
    }
}
