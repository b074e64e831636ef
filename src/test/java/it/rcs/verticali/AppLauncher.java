package it.rcs.verticali;

import com.belnodex.platform.callback3.AppContext;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rcs.verticali.application.VerticaliDEApplication;

/**
 * Starts the app under Robolectric, its host here, and prints what it set up. Run with the
 * README's start command; it is not a test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static final String[] MANAGERS = {
            "belnoDexPlatformLogManager", "belnoDexPlatformConfigurationManager",
            "belnoDexPlatformNavigationManager", "belnoDexPlatformUpdaterManager",
            "belnoDexPlatformStoreCredentialsManager", "belnoDexPlatformNetworkManager",
            "belnoDexPlatformUserManager", "verticaliDeRuna4Manager", "verticaliDeDRMManager",
            "verticaliDeBookmarkManager", "googleDFPManager", "omnitureTracker"};

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        VerticaliDEApplication app = (VerticaliDEApplication) RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName());
        AppContext.ComponentRegistry registry = app.getComponentRegistry();
        for (String name : MANAGERS) {
            System.out.println("  " + name + " -> " + registry.getComponent(name).getClass().getName());
        }
    }
}
