package it.rcs.verticali.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.activity.BaseActivity;
import com.belnodex.platform.broadcastreceiver.ConfigurationStatusReceiver;
import com.belnodex.platform.broadcastreceiver.RelativeStatusReceiver;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.callback3.BaseEvent;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.conf.SyncService;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.credentials.Credentials;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.StorageException;
import com.belnodex.platform.fragment.pager.PagerFragmentFactory;
import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.model.dto.drawer.DrawerMenuItemDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.util.ForegroundServiceHelper;
import com.belnodex.platform.webview.WebViewController;

import it.rcs.oggi.R;
import it.rcs.verticali.account.AccountFragment;
import it.rcs.verticali.account.InternalBrowserFragment;
import it.rcs.verticali.ads.DfpManager;
import it.rcs.verticali.analytics.AnalyticsTracker;
import it.rcs.verticali.application.MembershipMeter;
import it.rcs.verticali.application.SubscriptionManager;
import it.rcs.verticali.ads.SplashDialogFragment;
import it.rcs.verticali.archive.ArchiveManager;
import it.rcs.verticali.deeplink.DeepLinkParser;
import it.rcs.verticali.model.KeyList;
import it.rcs.verticali.model.LoginHolder;
import it.rcs.verticali.model.UserProfile;
import it.rcs.verticali.model.BaseBean;
import it.rcs.verticali.model.ReaderBean;
import it.rcs.verticali.model.SectionBean;
import it.rcs.verticali.model.Subscriptions;
import it.rcs.verticali.section.SectionRepository;
import it.rcs.verticali.section.adapter.SectionPagerAdapter;
import it.rcs.verticali.toolbar.ToolbarStyler;
import it.rcs.verticali.ui.customview.VerticaliDeUserHeaderDrawer;
import it.rcs.verticali.ui.drawer.DrawerController;
import it.rcs.verticali.util.AppUtils.Navigation.OpenType;
import it.rcs.verticali.update.VerticaliDeAlarmReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's main screen: it starts the config sync behind the splash, then styles its toolbar,
 * fills its drawer from the synced structure and shows the sections one beside the other, each a
 * pager of its pages; a drawer entry opens its section. It hosts a section's PDF page, whose SDK
 * events it takes no action on.
 */
public class VerticaliDEActivity extends BaseActivity implements VideoCallback, com.lansano.config.ArchiveCallback {

    private static final String ACCOUNT_TAG = "account";
    private static final String BROWSER_TAG = "browser";

    private final DrawerController drawerController = new DrawerController();
    private SplashDialogFragment splash;

    private final ConfigurationStatusReceiver introReceiver = new ConfigurationStatusReceiver() {
        @Override
        public void onConfigurationSuccess() {
            ((DfpManager) getManager("googleDFPManager")).initialize(0, PlatformState.getInstance().getLastPage());
            SectionRepository.getInstance().loadSections();
            // The synced config gives the update timer's interval.
            VerticaliDeAlarmReceiver.scheduleTimer(VerticaliDEActivity.this);
            // The sections side by side are downloaded on the engine's low-priority queue, where
            // each page fills when its section completes; -1 names none to open when ready.
            new PlatformBroadcaster(VerticaliDEActivity.this).queueSectionsLow(SectionRepository.getInstance().getIndices(), -1);
            ((ViewPager) findViewById(R.id.section_pager)).setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
            splash.loadIntroAd();
            ((SubscriptionManager) getManager("verticaliDeRuna4Manager")).start(storedLoginListener, null);
            // A deep link (platformde://openPlatformReader/<date>/<section>/...) opens its section.
            BaseBean link = getIntent().getData() == null ? null : DeepLinkParser.getInstance().parseLink("platformde://openPlatformReader/", getIntent().getDataString());
            if (link instanceof ReaderBean) {
                openContent(getIntent().getDataString(), (ReaderBean) link);
            }
        }

        @Override
        public void onConfigurationFailedWithCode(int errorCode) {
            onFailed();
        }

        @Override
        public void onConfigurationFailed(String errorMessage) {
            onFailed();
        }

        @Override
        public void onAppUiAvailable() {
        }
    };

    // A structure link's structure could not be had: its loading dialog goes.
    private final RelativeStatusReceiver relativeReceiver = new RelativeStatusReceiver() {
        @Override
        public void onRelativeSuccess(SectionDto section) {
        }

        @Override
        public void onRelativeFailed(String errorMessage) {
            dismissLoadingDialog();
        }
    };

    /**
     * The stored login run at start: the drawer shows its outcome (a refused user's credentials are
     * gone), and an error is logged.
     */
    private final SubscriptionManager.SubscriptionListener storedLoginListener = new SubscriptionManager.SubscriptionListener() {
        @Override
        public void onReady(Runnable callback) {
            drawerController.refreshUserHeader();
        }

        @Override
        public void onUnavailable() {
        }

        @Override
        public void onError(Throwable error, String message, String techidentifier, Runnable callback) {
            ((LogManager) lookup("belnoDexPlatformLogManager")).error("TAG_PRODUCT", "stored login failed: " + message);
            drawerController.refreshUserHeader();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        drawerController.setActivity(this);

        splash = SplashDialogFragment.newInstance();
        splash.setIntroCallback(new SplashDialogFragment.IntroCallback() {
            @Override
            public void onFinished() {
                splash.dismissAllowingStateLoss();
            }
        });
        splash.show(getSupportFragmentManager(), SplashDialogFragment.TAG);
        LocalBroadcastManager.getInstance(this).registerReceiver(introReceiver,
                new IntentFilter("belnoDexPlatformConfigurationStatusIntentAction"));
        LocalBroadcastManager.getInstance(this).registerReceiver(relativeReceiver,
                new IntentFilter("belnoDexPlatformRelativeStatusIntentAction"));

        Bundle extras = new Bundle();
        extras.putString("actionToSync", "syncAllData");
        ForegroundServiceHelper.startServiceWithExtras(this, SyncService.class, extras);
        // The PDF newspaper SDK; without a valid licence the app goes on without it.
        ArchiveManager.getInstance().loadConfiguration();
    }

    /**
     * The analytics session follows the screen in the foreground; back in it, the PDF SDK checks
     * for updated editions.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((AnalyticsTracker) getManager("omnitureTracker")).startSession();
        ArchiveManager.getInstance().checkForUpdates();
    }

    @Override
    protected void onPause() {
        ((AnalyticsTracker) getManager("omnitureTracker")).endSession();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(introReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(relativeReceiver);
        drawerController.detach();
        super.onDestroy();
    }

    public Object getManager(String name) {
        return lookup(name);
    }

    @Override
    protected void setupActionBar() {
        ToolbarStyler.applyStyle(this, getSupportActionBar(), "topbar.homescreen");
    }

    @Override
    protected void setupDrawer() {
        drawerController.setupDrawer(this, true);
        drawerController.loadMenu(this);
        drawerController.refreshUserHeader();
        drawerController.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof VerticaliDeUserHeaderDrawer) {
                    openAccount();
                    return;
                }
                Object item = parent.getItemAtPosition(position);
                if (item instanceof DrawerMenuItemDto) {
                    // The menu's own position, below the header.
                    int menuPosition = position - ((ListView) parent).getHeaderViewsCount();
                    drawerController.setSelectedPosition(menuPosition);
                    drawerController.selectItem(menuPosition);
                    openSection(((IDrawerMenu) item).getTitle());
                    toggleDrawer();
                }
            }
        });
    }

    @Override
    protected void invalidateMenuAdapter() {
        drawerController.refreshMenu();
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onFailed() {
        Toast.makeText(this, R.string.connection_unavailable, Toast.LENGTH_LONG).show();
        splash.dismissAllowingStateLoss();
    }

    /**
     * A page's closesection link: the shown section and its history entry go, back to the section
     * shown before it or to the sections side by side.
     */
    @Override
    public void clear() {
        FragmentManager fragments = getSupportFragmentManager();
        Fragment section = fragments.findFragmentByTag(PagerFragmentFactory.TAG);
        if (section == null) return;
        NavigationHistory.getInstance().pop();
        int stacked = fragments.getBackStackEntryCount();
        if (stacked > 0 && PagerFragmentFactory.TAG.equals(fragments.getBackStackEntryAt(stacked - 1).getName())) {
            fragments.popBackStack();
        } else {
            fragments.beginTransaction().remove(section).commit();
        }
    }

    private void openAccount() {
        toggleDrawer();
        if (DeviceUtils.isTablet(this)) {
            AccountFragment.newInstance().show(getSupportFragmentManager(), ACCOUNT_TAG);
        } else {
            replaceFragmentWithBackStack(R.id.content_frame, AccountFragment.newInstance(), ACCOUNT_TAG);
        }
    }

    /**
     * An address opens in the app's browser; any other name is the key of a section.
     */
    @Override
    public void onOpenUrl(String url) {
        if (url.startsWith("http")) {
            replaceFragmentWithBackStack(R.id.content_frame, InternalBrowserFragment.newInstance(url), BROWSER_TAG);
        } else {
            openSection(url);
        }
    }

    /**
     * A page's openApp link opens the app it names by its schema, else its store address.
     */
    @Override
    public boolean onCustomAction(String action) {
        if (action.startsWith("platformde://openApp")) {
            SectionBean app = (SectionBean) DeepLinkParser.getInstance().parseLink("platformde://openApp", action);
            if (app == null) {
                return true;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPrimary())));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getSecondary())));
            }
            return true;
        }
        return super.onCustomAction(action);
    }

    /**
     * The user logs out: the login, the stored credentials and the subscription data are dropped.
     */
    @Override
    public void onFinish() {
        ((ValueHolder<?>) lookup("belnoDexPlatformUserManager")).setValue(null);
        StorageManager storage = (StorageManager) lookup("belnoDexPlatformStoreCredentialsManager");
        storage.clear();
        storage.reset();
        storage.remove("multiSubscriptionData");
        drawerController.refreshUserHeader();
    }

    /**
     * Content with a price type goes through the metered paywall: it opens, or the login section
     * opens, or the subscription check runs, which opens the content or the address it redirects to.
     */
    private void openContent(String address, final ReaderBean content) {
        final MembershipMeter meter = (MembershipMeter) getManager("verticaliDeDRMManager");
        final SubscriptionManager subscriptions = (SubscriptionManager) getManager("verticaliDeRuna4Manager");
        StorageManager storage = (StorageManager) lookup("belnoDexPlatformStoreCredentialsManager");
        try {
            Subscriptions expired = (Subscriptions) storage.get("expiredSubs");
            meter.openContent(address, content.getLink(), content.getTitle(), new MembershipMeter.AccessCallback() {
                @Override
                public void onAccessResult(OpenType type) {
                    if (type == OpenType.OPEN) {
                        meter.commitPendingMeter();
                        openSection(content.getSection());
                    } else if (type == OpenType.OPEN_LOGIN) {
                        onOpenUrl("idLoginSection");
                    } else if (type == OpenType.OPEN_SUBSCRIPTION) {
                        subscriptions.checkMembership(PlatformState.getInstance().getConfigProp("runa4.applicationId"), new SubscriptionManager.RetryCallback() {
                            @Override
                            public void onRetry(Runnable callback) {
                                openSection(content.getSection());
                            }

                            @Override
                            public void onRedirect(String url, String overrideUrl, Runnable callback) {
                                // The subscription check gives no address, only its status.
                                if (url != null) {
                                    onOpenUrl(url);
                                }
                            }
                        }, null);
                    }
                }
            }, (Subscriptions) storage.get("multiSubscriptionData"), (KeyList) storage.get("singleIssueData"),
                    expired != null ? expired : new Subscriptions(), content.getDate());
        } catch (NetworkException e) {
            ((LogManager) lookup("belnoDexPlatformLogManager")).logException("TAG_PRODUCT", e);
        }
    }

    /**
     * A section is in, or failed: the loading dialog of a structure link goes.
     */
    @Override
    public void onSectionUpdated(RenderState section, boolean viewSupported) {
        dismissLoadingDialog();
    }

    @Override
    public void onEvent(WebViewController alert) {
    }

    /**
     * A login result from a page: the user is kept for the stored login and shown in the drawer.
     */
    @Override
    public <T extends BaseEvent> void onGenericEvent(T event) {
        if (event instanceof LoginHolder && ((LoginHolder) event).getLogin() != null) {
            UserProfile user = ((LoginHolder) event).getLogin();
            StorageManager storage = (StorageManager) lookup("belnoDexPlatformStoreCredentialsManager");
            Credentials credentials = new Credentials();
            credentials.setUsername(user.getUsername());
            credentials.setPassword(user.getPassword());
            Map<String, String> profile = new HashMap<>();
            profile.put("runaid", user.getIdUser());
            profile.put("name", user.getName());
            profile.put("surname", user.getSurname());
            try {
                storage.saveEntry(credentials);
                storage.saveAll(profile);
                ((AnalyticsTracker) getManager("omnitureTracker")).trackLogin();
            } catch (StorageException e) {
                ((LogManager) lookup("belnoDexPlatformLogManager")).logException("TAG_PRODUCT", e);
            }
            drawerController.refreshUserHeader();
        }
    }

    @Override
    public void onAlternateEvent(WebViewController alert) {
    }

    @Override
    public void onBackground() {
    }

    @Override
    public void onForeground() {
    }
}
