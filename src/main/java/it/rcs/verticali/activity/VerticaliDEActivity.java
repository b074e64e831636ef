package it.rcs.verticali.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belnodex.platform.activity.BaseActivity;
import com.belnodex.platform.broadcastreceiver.ConfigurationStatusReceiver;
import com.belnodex.platform.callback3.BaseEvent;
import com.belnodex.platform.conf.SyncService;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.model.dto.drawer.DrawerMenuItemDto;
import com.belnodex.platform.util.ForegroundServiceHelper;
import com.belnodex.platform.webview.WebViewController;

import it.rcs.oggi.R;
import it.rcs.verticali.ads.SplashDialogFragment;
import it.rcs.verticali.toolbar.ToolbarStyler;
import it.rcs.verticali.ui.drawer.DrawerController;

/**
 * The app's main screen: it starts the config sync behind the splash, then styles its toolbar
 * and fills its drawer from the synced structure; a drawer entry opens its section.
 */
public class VerticaliDEActivity extends BaseActivity implements VideoCallback, com.lansano.config.ArchiveCallback {

    private final DrawerController drawerController = new DrawerController();
    private SplashDialogFragment splash;

    private final ConfigurationStatusReceiver introReceiver = new ConfigurationStatusReceiver() {
        @Override
        public void onConfigurationSuccess() {
            splash.loadIntroAd();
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

        Bundle extras = new Bundle();
        extras.putString("actionToSync", "syncAllData");
        ForegroundServiceHelper.startServiceWithExtras(this, SyncService.class, extras);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(introReceiver);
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
                Object item = parent.getItemAtPosition(position);
                if (item instanceof DrawerMenuItemDto) {
                    drawerController.setSelectedPosition(position);
                    remove2(((IDrawerMenu) item).getTitle());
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

    @Override
    public void clear() {
        onBackPressed();
    }

    @Override
    public void onOpenUrl(String url) {
        remove2(url);
    }

    @Override
    public void onFinish() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onSectionUpdated(RenderState section, boolean viewSupported) {
    }

    @Override
    public void onEvent(WebViewController alert) {
    }

    @Override
    public <T extends BaseEvent> void onGenericEvent(T event) {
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

    // The PDF SDK's events: a section's PDF page (com.lansano.pdf.view2.PdfFragment) reports to
    // its host activity; the launcher takes no action on them.
    @Override public void onAbortPressed() {}
    @Override public void onOpenArticle(String runaId, ArticleType article, GestureType gesture, int pagesCount) {}
    @Override public void onOpenEnrichmentFromInfo(String runaId, EnrichmentType info, GestureType gesture, int pagesCount) {}
    @Override public void onOpenCorrierepediaTerms(String pageType, GestureType gesture, int pagesCount) {}
    @Override public void onScrolledToPage(int fromPageNumber, int toPageNumber) {}
    @Override public void onPageChanged(int pageNumber) {}
    @Override public void onPageViewed(int pageNumber, String section) {}
    @Override public void onActionNotPermitted() {}
    @Override public void onLastPageOpened() {}
    @Override public void onVideoStateChanged(VideoPDIState videoState) {}
    @Override public void onVideoOpened(String subtype, String videoId, String timeString) {}
    @Override public void onVideoClosed(String subtype, String videoId, String timeString) {}
    @Override public void onCoversClosed() {}
    @Override public void onSearch(String text) {}
    @Override public void onFileDownloadProgress(int progress) {}
    @Override public void onConfigurationLoaded(java.util.LinkedHashMap<String, String[]> data, String error) {}
    @Override public void onUpdateAvailable(java.util.LinkedHashMap<String, java.util.ArrayList<String>> availUpd, String error) {}
    @Override public void onRemotePendingProductsLoaded(java.util.ArrayList pendingProductIDs, com.lansano.fileio.DataRecord error) {}
    @Override public void onArchiveReady() {}
    @Override public void onArchiveProgress(com.lansano.fileio.DataRecord error, java.util.Hashtable userInfo, float fileSize) {}
    @Override public void onProductReady(java.util.Hashtable userData, com.lansano.fileio.DataRecord error) {}
    @Override public void onDownloadFinished(com.lansano.archive.ArchiveManager.DownloadStatus status, java.util.Hashtable userInfo) {}
    @Override public void onStatusChanged(com.lansano.archive.ArchiveManager.DownloadStatus status, java.util.Hashtable userInfo) {}
}
