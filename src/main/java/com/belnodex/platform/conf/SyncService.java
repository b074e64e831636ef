/*
 * Runs one sync of the app's remote configuration as a foreground service, selected by the
 * "actionToSync" extra of the start intent. A full sync chains config, mapping and version-rule
 * downloads, then starts the themes, structure, UX and messages requests together. When there is
 * no network, it loads the stored copies instead. The update actions fetch only the structure spy,
 * the structure and the optional index. They stage the results for a later update instead of
 * applying them. Callbacks set shared readiness flags, and checkSyncComplete turns them into a
 * single success report or update schedule. The finished flag stops late callbacks from reporting
 * again.
 */
package com.belnodex.platform.conf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.ConfigurationManager;
import com.belnodex.platform.callback3.UpdateManager;
import com.belnodex.platform.db.dao.CacheInfoDao;
import com.belnodex.platform.db.helper.DatabaseHelper;
import com.belnodex.platform.db.model.CacheInfo;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.RequestException;
import com.belnodex.platform.errors.ResourceException;
import com.belnodex.platform.storage2.ThemeFiles;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.MessageUrlXmlDto;
import com.belnodex.platform.model.dto.config.ConfigDto;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.StructureDto;
import com.belnodex.platform.model.dto.structure.spy.SpyDto;
import com.belnodex.platform.model.dto.ux.UxDto;
import com.belnodex.platform.model.dto.ux.UxNavigationBarEntryDto;
import com.belnodex.platform.model.dto.version.VersionRulesButtonDto;
import com.belnodex.platform.model.dto.version.VersionRulesButtonGroupDto;
import com.belnodex.platform.model.dto.version.VersionRulesMessageDto;
import com.belnodex.platform.model.dto.version.VersionRulesRootDto;
import com.belnodex.platform.model.dto.version.VersionRulesRuleDto;
import com.belnodex.platform.model.dto.version.VersionRulesStoreUrlDto;
import com.belnodex.platform.net.RequestCallback;
import com.belnodex.platform.net.RequestQueue;
import com.belnodex.platform.net.download.FileDownloader;
import com.belnodex.platform.net.request.BaseRequest;
import com.belnodex.platform.net.http.NetworkUtils;
import com.belnodex.platform.storage.StoredFileManager;
import com.belnodex.platform.ui.style.UxNavigationCache;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.util.ForegroundServiceHelper;
import com.belnodex.platform.cor.job.JobService;
import com.belnodex.platform.util.SectionHelper;
import com.belnodex.platform.util.XmlDtoReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SyncService extends Service {
    /**
     * Passed to the foreground notification in onCreate; nothing in this class assigns it.
     */
    public static int syncCount;

    /**
     * Broadcasts the sync outcome (success, failure, new structure, update hints) from this
     * service's context.
     */
    private PlatformBroadcaster statusReporter;
    private ConfigurationManager configManager;
    /**
     * Built again on each start command and handed to every request, so that all downloads report
     * their progress through one broadcaster.
     */
    private FileDownloader.ProgressListener downloadListener;

    /**
     * Readiness of the five parts of a full sync. Success is reported only when all five are true
     * and the service has not finished. The offline path and the disabled-feature checks set some
     * of them without a download.
     */
    private boolean configReady = false;
    private boolean structureReady = false;
    private boolean indexReady = false;
    private boolean themesReady = false;
    private boolean uxReady = false;

    /**
     * Cache rows found before the structure and index requests; processIndexAndStructure uses them
     * to choose between inserting and updating the row.
     */
    private CacheInfo structureCacheEntry;
    private CacheInfo indexCacheEntry;

    /**
     * Held until processIndexAndStructure runs. indexResponse stays null when the spy announces no
     * index, so every reader checks it first.
     */
    private BaseRequest.DownloadResult structureResponse;
    private BaseRequest.DownloadResult indexResponse;

    /**
     * Chooses the branch taken in checkSyncComplete, processIndexAndStructure and
     * notifyDataSynced; set only for recognised actions.
     */
    private String syncAction;
    /**
     * Update-mode outcome: new data means a 200 body was parsed; cached data means a stored copy
     * was staged instead. Either one lets checkSyncComplete schedule the update.
     */
    private boolean hasNewData;
    private boolean usingCachedData;
    /**
     * Set by finishService; every completion path checks it, so a late callback after success or
     * failure does nothing more.
     */
    private boolean finished = false;

    @Override
    public void onCreate() {
        statusReporter = new PlatformBroadcaster(this);
        // The configuration manager comes from the shared component registry and must be in place
        // before any command arrives, since onStartCommand uses it at once.
        configManager = (ConfigurationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformConfigurationManager");
        super.onCreate();

        // The channel has to exist before the notification that uses it is posted.
        ForegroundServiceHelper.createDefaultChannel(this, "backgroundChannelId");
        ForegroundServiceHelper.startForegroundNotification(this, this, "backgroundChannelId", syncCount);
        // The page download engine gets the new structure this sync announces, and the section
        // requests that follow it, through its receiver, so it has to be running by then.
        ForegroundServiceHelper.startServiceCompat(this, JobService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no "actionToSync" extra, including a null one, ends the service straight
        // away.
        if (intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("actionToSync")){
            // A fresh progress listener for this run, passed to every request that follows.
            createDownloadListener();

            // Marked before the action is checked; every exit path goes through finishService,
            // which clears the flag again.
            configManager.setSyncInProgress(true);
            String actionToSync = intent.getExtras().getString("actionToSync");

            if ("syncAllData".equalsIgnoreCase(actionToSync)) {
                // Online: the full chain starts with the config file. Offline: the last stored
                // copies are used, but only if stored files were initialised earlier.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    this.syncAction = actionToSync;
                    Logger.info("TAG_CONFIGURATION", "STARTING SYNC SERVICE WITH ACTION " + this.syncAction);
                    downloadConfig();
                }
                else {
                    if (StoredFileManager.isInitialized(getApplicationContext())) {
                        this.syncAction = actionToSync;
                        try {
                            // With everything loaded from storage, all five flags are set so that
                            // checkSyncComplete reports success right away. This includes the
                            // flags for parts that are switched off.
                            loadCachedConfig();
                            this.configReady = true;
                            this.structureReady = true;
                            this.themesReady = true;
                            this.uxReady = true;
                            this.indexReady = true;
                            checkSyncComplete();
                        }
                        catch (NetworkException ex) {
                            failWithException(ex);
                        }
                    }
                    else {
                        // No network and nothing stored, so there is no data to fall back on; the
                        // failure is reported with a code rather than a message.
                        failWithCode(AppConstants.Counter.value);
                        finishService();
                    }
                }
            }
            else if ("syncForUpdatesFromBackground".equalsIgnoreCase(actionToSync) ||
                    "syncForUpdatesFromPushNotification".equalsIgnoreCase(actionToSync) ||
                    "syncForUpdatesFromTimer".equalsIgnoreCase(actionToSync) ||
                    "syncForUpdatesFromTimeSlot".equalsIgnoreCase(actionToSync)){
                this.syncAction = actionToSync;
                Logger.info("TAG_CONFIGURATION", "STARTING SYNC SERVICE WITH ACTION " + this.syncAction);
                // Update actions skip the config, mapping and version-rule steps. The spy URL is
                // read from the config already held in PlatformState.
                downloadStructureSpy();
            } else {
                // Unknown actions end the service without reporting anything.
                finishService();
            }
        } else {
            finishService();
        }

        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent; a new sync needs a new start command.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    private boolean isFinished() {
        return this.finished;
    }

    /**
     * Called after each part completes, from the download threads: one at a time, so the end is
     * reported once. In full-sync mode, a disabled UX or themes feature counts as ready, because
     * no download is made for it.
     */
    private synchronized void checkSyncComplete() {
        boolean isAllSectionsSync = "syncAllData".equalsIgnoreCase(syncAction);

        if (isAllSectionsSync) {
            if (!configManager.getSettings().isAppUxEnabled())
                this.uxReady = true;

            if (!configManager.getSettings().isThemesEnabled())
                this.themesReady = true;
            // The isFinished check makes success reported once: a late callback that arrives after
            // success or failure finds finished set and skips this block.
            if (this.configReady && this.structureReady && this.themesReady && this.uxReady && this.indexReady && !isFinished()) {
                try {
                    // A failure to save the state is only logged; success is still broadcast.
                    PlatformState.getInstance().save();
                }
                catch (RequestException ex) {
                    Logger.error("TAG_CONFIGURATION", "!!!! CANNOT MARSHALL DATA SESSION !!!!");
                    Logger.logException("TAG_CONFIGURATION", ex);
                }
                statusReporter.notifyConfigurationSuccess();
                finishService();
            }
        }
        else if ((this.hasNewData || this.usingCachedData)) {
            if ("syncForUpdatesFromBackground".equalsIgnoreCase(syncAction) && !isFinished()) {
                scheduleUpdate(1, hasNewData, usingCachedData);
                finishService();
            }
            else if ("syncForUpdatesFromPushNotification".equalsIgnoreCase(syncAction) && !isFinished()) {
                scheduleUpdate(4, hasNewData, usingCachedData);
                finishService();
            }
            else if ("syncForUpdatesFromTimer".equalsIgnoreCase(syncAction) && !isFinished()) {
                scheduleUpdate(2, hasNewData, usingCachedData);
                finishService();
            }
            else if ("syncForUpdatesFromTimeSlot".equalsIgnoreCase(syncAction) && !isFinished()) {
                scheduleUpdate(3, hasNewData, usingCachedData);
                finishService();
            }
        }
    }

    /**
     * Each of these failure paths reports and then ends the service. The exception variant sends
     * getMessage(), which may be null.
     */
    private void failWithException(Throwable ex) {
        statusReporter.notifyConfigurationFailed(ex.getMessage());
        finishService();
    }

    private void failWithMessage(String message) {
        statusReporter.notifyConfigurationFailed(message);
        finishService();
    }

    private void failWithCode(int code) {
        statusReporter.notifyConfigurationFailedWithCode(code);
        finishService();
    }

    /**
     * First step of an online full sync. Its success must come before the other steps, because the
     * following URLs are read from the parsed config.
     */
    public void downloadConfig() {
        Logger.info("TAG_CONFIGURATION", "DOWNLOADING CONFIG FILE");

        RequestQueue.getInstance().submitWithListener(AppConstants.Urls.CONFIG_URL, new RequestCallback() {
            // Here the integer callback is handled as a failed download, and its decimal text
            // becomes the failure message.
            @Override
            public void onProgress(int code) {
                Logger.info("TAG_CONFIGURATION", "CONFIG FILE DOWNLOADED WITH ERROR " + code);
                failWithMessage(String.valueOf(code));
            }

            @Override
            public void onError(Throwable ex) {
                Logger.info("TAG_CONFIGURATION", "CONFIG FILE DOWNLOADED WITH ERROR " + ex.getMessage());
                Logger.logException("TAG_CONFIGURATION", ex);
                failWithException(ex);
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "CONFIG FILE DOWNLOADED WITH SUCCESS");
                // Set before saving; if a step below throws, the service fails anyway and the flag
                // is never checked.
                configReady = true;
                try {
                    // Order matters: saveConfigFile puts the config into PlatformState, and
                    // downloadMappingFile then reads its URL from that config.
                    saveConfigFile(result);
                    copyPreloadedDatabase();
                    downloadMappingFile();
                }
                catch (Exception e) {
                    Logger.logException("TAG_CONFIGURATION", e);
                    failWithException(e);
                }
            }
        }, this.downloadListener);
    }
    /**
     * Optional step: whether it succeeds, fails or cannot be read, the chain always continues with
     * the version rules.
     */
    private void downloadMappingFile() {
        Logger.info("TAG_CONFIGURATION", "DOWNLOADING MULTITAG ADV MAPPING FILE");
        String mappingUrl = PlatformState.getInstance().getConfigProp("mappingMultitagADVAndroid");
        RequestQueue.getInstance().submitWithListener(mappingUrl, new RequestCallback() {
            @Override
            public void onProgress(int code) {
                Logger.info("TAG_CONFIGURATION", "MULTITAG ADV MAPPING FILE DOWNLOADED WITH ERROR " + code);
                downloadVersionRules();
            }

            @Override
            public void onError(Throwable ex) {
                Logger.info("TAG_CONFIGURATION", "MULTITAG ADV MAPPING FILE DOWNLOADED WITH ERROR " + ex.getMessage());
                Logger.logException("TAG_CONFIGURATION", ex);
                downloadVersionRules();
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "MULTITAG ADV MAPPING FILE DOWNLOADED WITH SUCCESS");
                try {
                    // The body is decoded with the platform default charset and stored whole as
                    // the last page.
                    String mappingLastPage = new String(result.readBody());
                    PlatformState.getInstance().setLastPage(mappingLastPage);
                    downloadVersionRules();
                }
                catch (Exception ex) {
                    Logger.logException("TAG_CONFIGURATION", ex);
                    downloadVersionRules();
                }
            }
        }, this.downloadListener);
    }
    /**
     * Optional step: any error, or no rule matching this app, leads to downloadAllFiles. Only a
     * matching rule goes to applyVersionRule, which may stop the sync.
     */
    private void downloadVersionRules() {
        Logger.info("TAG_CONFIGURATION", "DOWNLOADING VERSION RULES FILE");
        String versionRulesUrl = PlatformState.getInstance().getConfigProp("versionRulesUrl");
        RequestQueue.getInstance().submitWithListener(versionRulesUrl, new RequestCallback() {
            @Override
            public void onProgress(int code) {
                Logger.info("TAG_CONFIGURATION", "VERSION RULES FILE DOWNLOADED WITH ERROR " + code);
                downloadAllFiles();
            }

            @Override
            public void onError(Throwable ex) {
                Logger.info("TAG_CONFIGURATION", "VERSION RULES FILE DOWNLOADED WITH ERROR " + ex.getMessage());
                Logger.logException("TAG_CONFIGURATION", ex);
                downloadAllFiles();
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "VERSION RULES FILE DOWNLOADED WITH SUCCESS");
                try {
                    // parseVersionRules and findMatchingRule both throw ResourceException. The
                    // catch below turns that into an ordinary continuation.
                    VersionRulesRootDto rules = parseVersionRules(result.readBody());
                    VersionRulesRuleDto matchingRule = findMatchingRule(rules);

                    if (matchingRule == null)
                        downloadAllFiles();
                    else
                        applyVersionRule(matchingRule ,rules);
                }
                catch (Exception e) {
                    Logger.logException("TAG_CONFIGURATION", e);
                    downloadAllFiles();
                }
            }
        }, this.downloadListener);
    }
    /**
     * Starts up to four requests without waiting for any of them. Themes and UX are requested only
     * when they are enabled, and checkSyncComplete counts disabled ones as ready.
     */
    private void downloadAllFiles() {
        if (this.configManager.getSettings().isThemesEnabled())
            downloadThemes();

        downloadStructureSpy();

        if (this.configManager.getSettings().isAppUxEnabled())
            downloadAppUx();

        // Messages have no readiness flag, so a full sync can report success before, or without,
        // this download.
        downloadMessages();
    }

    /**
     * Best-effort download: errors are only logged and never fail or finish the sync.
     */
    private void downloadMessages() {
        Logger.info("TAG_CONFIGURATION", "DOWNLOADING MESSAGES FILE");
        String messageUrl = PlatformState.getInstance().getConfigProp("messageUrl");
        RequestQueue.getInstance().submitWithListener(messageUrl, new RequestCallback() {
            @Override
            public void onProgress(int code) {
                Logger.info("TAG_CONFIGURATION", "MESSAGES FILE DOWNLOADED WITH ERROR " + code);
            }

            @Override
            public void onError(Throwable ex) {
                Logger.info("TAG_CONFIGURATION", "MESSAGES FILE DOWNLOADED WITH ERROR " + ex.getMessage());
                Logger.logException("TAG_CONFIGURATION", ex);
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "MESSAGES FILE DOWNLOADED WITH SUCCESS");
                try {
                    MessageUrlXmlDto messages = XmlDtoReader.parseXml(MessageUrlXmlDto.class, result.readBody());
                    FsUtils.noOp(result.getFilePath());
                    PlatformState.getInstance().setTextMap(messages.getProperties());

                    // The stored file is named after the URL's file name, and that name is
                    // recorded so loadCachedConfig can find the messages offline.
                    String messagesFilename = FsUtils.getFileName(result.getUrl(), true);
                    StoredFileManager.setMessagesFilename(getApplicationContext(), messagesFilename);
                    StoredFileManager.writeObject(getApplicationContext(), messagesFilename, messages);
                }
                catch (Exception ex) {
                    Logger.logException("TAG_CONFIGURATION", ex);
                }
            }
        }, this.downloadListener);
    }

    /**
     * Conditional request: the ETag and Last-Modified from the cache row for this URL are sent, so
     * an unchanged archive is not downloaded again.
     */
    private void downloadThemes() {
        Logger.info("TAG_CONFIGURATION", "DOWNLOADING THEMES FILE");
        final ThemeFiles themeFiles = new ThemeFiles(getApplicationContext());
        final String themesUrl = PlatformState.getInstance().getConfigProp("templatesFullArchive");
        final CacheInfo cacheEntry = CacheInfoDao.getCacheInfo(themesUrl);

        String etag = null;
        String lastModified = null;

        if (cacheEntry != null) {
            etag = cacheEntry.getEtag();
            lastModified = cacheEntry.getLastModified();
        }

        RequestQueue.getInstance().submitWithBodyAndListener(themesUrl, etag, lastModified, new RequestCallback() {
            @Override
            public void onSuccess(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "THEMES FILE NOT MODIFIED");
                themesReady = true;
                checkSyncComplete();
            }

            @Override
            public void onProgress(int code) {
                Logger.info("TAG_CONFIGURATION", "THEMES FILE DOWNLOADED WITH ERROR " + code);
                failWithMessage(String.valueOf(code));
            }

            @Override
            public void onError(Throwable ex) {
                Logger.info("TAG_CONFIGURATION", "THEMES FILE DOWNLOADED WITH ERROR " + ex.getMessage());
                Logger.logException("TAG_CONFIGURATION", ex);
                failWithException(ex);
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "THEMES DOWNLOADED WITH SUCCESS");
                // A 304 can also arrive here and is handled the same way as onSuccess.
                if (result.getStatusCode() == 304) {
                    themesReady = true;
                    checkSyncComplete();
                }
                else {
                    // The cache row, keyed by the archive URL, is inserted the first time and
                    // updated after that, with the new tag and path.
                    if (cacheEntry == null)
                        CacheInfoDao.insertCacheInfo(themesUrl, result.getTag(), result.getPath());
                    else
                        CacheInfoDao.updateCacheInfo(themesUrl, result.getTag(), result.getPath());

                    try {
                        String themesFilename = FsUtils.getFileName(themesUrl, true);
                        saveThemeFiles(result, themesFilename);
                        // After the archive has been extracted into the staging folder, the
                        // downloaded zip is deleted.
                        FsUtils.deleteRecursively(themeFiles.getDownloadFile(themesFilename));
                        themesReady = true;
                        checkSyncComplete();
                    }
                    catch (Exception ex) {
                        Logger.logException("TAG_CONFIGURATION", ex);
                        failWithException(ex);
                    }
                }
            }
        }, this.downloadListener);
    }

    private void downloadAppUx() {

        // Checked again here, so a call made while UX is disabled sends no request.
        if (this.configManager.getSettings().isAppUxEnabled()) {
            Logger.info("TAG_CONFIGURATION", "DOWNLOADING APP UX FILE");
            String appUxUrl = PlatformState.getInstance().getConfigProp("appUxUrl");
            RequestQueue.getInstance().submitWithListener(appUxUrl, new RequestCallback() {
                @Override
                public void onProgress(int code) {
                    Logger.info("TAG_CONFIGURATION", "APP UX DOWNLOADED WITH ERROR " + code);
                    failWithMessage(String.valueOf(code));
                }

                @Override
                public void onError(Throwable ex) {
                    Logger.info("TAG_CONFIGURATION", "APP UX DOWNLOADED WITH ERROR " + ex.getMessage());
                    Logger.logException("TAG_CONFIGURATION", ex);
                    failWithException(ex);
                }

                @Override
                public void onResponse(BaseRequest.DownloadResult result) {
                    // Set before parsing; a parse failure fails the whole sync, so the early flag
                    // is never read.
                    uxReady = true;
                    Logger.info("TAG_CONFIGURATION", "APP UX DOWNLOADED WITH SUCCESS");
                    try {
                        parseAppUx(result.readBody());
                        FsUtils.noOp(result.getFilePath());
                        checkSyncComplete();
                    }
                    catch (Exception ex) {
                        Logger.logException("TAG_CONFIGURATION", ex);
                        failWithException(ex);
                    }
                }
            }, this.downloadListener);
        }
    }

    /**
     * Joins the structure response with the optional index response. Full sync applies both and
     * persists them. The update actions only stage them through the ForUpdate setters and leave
     * the cache rows and stored files untouched.
     */
    private void processIndexAndStructure() {
        boolean isAllSectionsSync = "syncAllData".equalsIgnoreCase(syncAction);

        if (isAllSectionsSync && !isFinished()) {
            // The index cache row is written only when an index request was made.
            if (indexResponse != null) {
                if (indexCacheEntry == null)
                    CacheInfoDao.insertCacheInfo(indexResponse.getUrl(), indexResponse.getTag(), indexResponse.getPath());
                else
                    CacheInfoDao.updateCacheInfo(indexResponse.getUrl(), indexResponse.getTag(), indexResponse.getPath());
            }
            if (structureCacheEntry == null)
                CacheInfoDao.insertCacheInfo(structureResponse.getUrl(), structureResponse.getTag(), structureResponse.getPath());
            else
                CacheInfoDao.updateCacheInfo(structureResponse.getUrl(), structureResponse.getTag(), structureResponse.getPath());

            try {
                // Only a 200 carries a new body. Any other status, such as the not-modified reply
                // passed through onSuccess, falls back to the stored structure.
                if (structureResponse.getStatusCode() == 200){
                    StructureDto structure = XmlDtoReader.parseXml(StructureDto.class, structureResponse.readBody());
                    FsUtils.noOp(structureResponse.getFilePath());
                    // Unsupported sections are removed before the structure is published or
                    // stored, so neither copy contains them.
                    SectionHelper.removeUnsupportedSections(structure);
                    PlatformState.getInstance().setStructure(structure);
                    String structureFilename = FsUtils.getFileName(structureResponse.getUrl(), true);
                    StoredFileManager.setStructureFilename(getApplicationContext(), structureFilename);
                    StoredFileManager.writeObject(getApplicationContext(), structureFilename, structure);
                    // Sent only for a newly downloaded structure; loading the stored copy sends
                    // nothing.
                    notifyDataSynced();
                } else {
                    StructureDto structure = StoredFileManager.loadStructure(getApplicationContext());
                    PlatformState.getInstance().setStructure(structure);
                }
                structureReady = true;

                if (indexResponse!=null) {
                    if (indexResponse.getStatusCode() == 200) {
                        IndexPdeipDto pdeip = XmlDtoReader.parseXml(IndexPdeipDto.class, indexResponse.readBody());
                        FsUtils.noOp(indexResponse.getFilePath());
                        PlatformState.getInstance().setPdeip(pdeip);
                        String indexFilename = FsUtils.getFileName(indexResponse.getUrl(), true);
                        StoredFileManager.setPdeipFilename(getApplicationContext(), indexFilename);
                        StoredFileManager.writeObject(getApplicationContext(), indexFilename, pdeip);
                    } else {
                        String pdeipFilename = StoredFileManager.getPdeipFilename(getApplicationContext());
                        IndexPdeipDto pdeip = StoredFileManager.readObject(getApplicationContext(), pdeipFilename, IndexPdeipDto.class);
                        PlatformState.getInstance().setPdeip(pdeip);
                    }
                }

                // Set even when no index was requested, because the spy may announce no index for
                // this structure.
                indexReady = true;
                checkSyncComplete();
            }
            catch (Exception ex) {
                Logger.logException("TAG_CONFIGURATION", ex);
                failWithException(ex);
            }
        }
        else if (("syncForUpdatesFromBackground".equalsIgnoreCase(syncAction) ||
                "syncForUpdatesFromPushNotification".equalsIgnoreCase(syncAction) ||
                "syncForUpdatesFromTimeSlot".equalsIgnoreCase(syncAction) ||
                "syncForUpdatesFromTimer".equalsIgnoreCase(syncAction)) &&
                !isFinished()) {
            // Structure first: a parse or load failure ends the service and returns, so neither
            // flag is set and checkSyncComplete is never reached.
            try {
                if (structureResponse.getStatusCode() == 200) {
                    StructureDto structure = XmlDtoReader.parseXml(StructureDto.class, structureResponse.readBody());
                    FsUtils.noOp(structureResponse.getFilePath());
                    SectionHelper.removeUnsupportedSections(structure);
                    PlatformState.getInstance().setStructureForUpdate(structure);
                    hasNewData = true;
                }
                else {
                    StructureDto structure = StoredFileManager.loadStructure(getApplicationContext());
                    PlatformState.getInstance().setStructureForUpdate(structure);
                    usingCachedData = true;
                }
            }
            catch (Exception ex) {
                Logger.logException("TAG_CONFIGURATION", ex);
                failWithException(ex);
                return;
            }

            try {
                // A missing or unchanged index falls back to the stored file, if one was ever
                // recorded. With no recorded file nothing is staged for the index, and only the
                // structure's flag counts.
                if (indexResponse!=null && indexResponse.getStatusCode() == 200) {
                    IndexPdeipDto pdeip = XmlDtoReader.parseXml(IndexPdeipDto.class, indexResponse.readBody());
                    FsUtils.noOp(indexResponse.getFilePath());
                    PlatformState.getInstance().setPdeipForUpdate(pdeip);
                    hasNewData = true;
                }
                else {
                    String pdeipFilename = StoredFileManager.getPdeipFilename(getApplicationContext());
                    if (pdeipFilename != null) {
                        IndexPdeipDto pdeip = StoredFileManager.readObject(getApplicationContext(), pdeipFilename, IndexPdeipDto.class);
                        PlatformState.getInstance().setPdeipForUpdate(pdeip);
                        usingCachedData = true;
                    }
                }
            }
            catch (Exception ex) {
                Logger.logException("TAG_CONFIGURATION", ex);
                failWithException(ex);
                return;
            }

            checkSyncComplete();
        }
    }

    /**
     * The store URL, message text and buttons are each the first entry that matches. Any of them
     * is null when nothing matches.
     */
    private void applyVersionRule(VersionRulesRuleDto matchingRule, VersionRulesRootDto rules) {
        String storeUrl = findStoreUrl(rules);
        String messageText = findMessageText(matchingRule.getAction().getValue(), rules);
        List<VersionRulesButtonDto> buttonGroup = findButtonGroup(matchingRule.getAction().getValue(), rules);

        switch (matchingRule.getAction().getValue()) {
            // BLOCK and DISMISS show their dialog and end the service without downloading the
            // rest, so no success broadcast follows.
            case BLOCK:
                configManager.showBlockDialog(storeUrl, messageText, buttonGroup);
                finishService();
                break;
            case DISMISS:
                configManager.showDismissDialog(storeUrl, messageText, buttonGroup);
                finishService();
                break;
            case UPDATE:
                // UPDATE carries on with the full download and shows its dialog at the same time.
                downloadAllFiles();
                configManager.showUpdateDialog(storeUrl, messageText, buttonGroup);
                break;
        }
    }

    /**
     * The spy's structure path is the URL requested, with the cache row's ETag and Last-Modified
     * sent so that an unchanged file is not sent again.
     */
    private void downloadStructure(SpyDto spy) {
        Logger.info("TAG_CONFIGURATION", "DOWNLOADING STRUCTURE FILE");

        this.structureCacheEntry = CacheInfoDao.getCacheInfo(spy.getStructure().getPath());
        final String etag;
        final String lastModified;

        if (this.structureCacheEntry != null) {
            etag = this.structureCacheEntry.getEtag();
            lastModified = this.structureCacheEntry.getLastModified();
        }
        else {
            etag = null;
            lastModified = null;
        }

        RequestQueue.getInstance().submitWithBodyAndListener(spy.getStructure().getPath(), etag, lastModified, new RequestCallback() {
            @Override
            public void onProgress(int code) {
                Logger.info("TAG_CONFIGURATION", "STRUCTURE FILE DOWNLOADED WITH ERROR " + code);
                failWithMessage(String.valueOf(code));
            }

            @Override
            public void onError(Throwable ex) {
                Logger.info("TAG_CONFIGURATION", "STRUCTURE FILE DOWNLOADED WITH ERROR " + ex.getMessage());
                failWithException(ex);
            }

            @Override
            public void onSuccess(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "STRUCTURE FILE NOT MODIFIED");
                structureResponse = result;
                // The index is requested unless both its path and its checksum are empty; if only
                // one is empty, it is still requested. For example, path "" with checksum "x"
                // leads to downloadIndex.
                if (!(spy.getIndex().getPath().equalsIgnoreCase("") && spy.getIndex().getChecksum().equalsIgnoreCase("")))
                    downloadIndex(spy);
                else
                    processIndexAndStructure();
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "STRUCTURE FILE DOWNLOADED WITH SUCCESS");
                structureResponse = result;
                if (!(spy.getIndex().getPath().equalsIgnoreCase("") && spy.getIndex().getChecksum().equalsIgnoreCase("")))
                    downloadIndex(spy);
                else
                    processIndexAndStructure();
            }
        }, this.downloadListener);
    }

    /**
     * Uses the same conditional pattern as the structure request. Both a changed and an unchanged
     * reply lead to processIndexAndStructure, which checks the status code.
     */
    private void downloadIndex(SpyDto spy) {
        Logger.info("TAG_CONFIGURATION", "DOWNLOADING INDEX FILE");

        this.indexCacheEntry = CacheInfoDao.getCacheInfo(spy.getIndex().getPath());
        final String etag;
        final String lastModified;

        if (this.indexCacheEntry != null) {
            etag = this.indexCacheEntry.getEtag();
            lastModified = this.indexCacheEntry.getLastModified();
        }
        else {
            etag = null;
            lastModified = null;
        }

        RequestQueue.getInstance().submitWithBodyAndListener(spy.getIndex().getPath(), etag, lastModified, new RequestCallback() {
            @Override
            public void onProgress(int code) {
                Logger.info("TAG_CONFIGURATION", "INDEX FILE DOWNLOADED WITH ERROR " + code);
                failWithMessage(String.valueOf(code));
            }

            @Override
            public void onError(Throwable ex) {
                Logger.info("TAG_CONFIGURATION", "INDEX FILE DOWNLOADED WITH ERROR " + ex.getMessage());
                failWithException(ex);
            }

            @Override
            public void onSuccess(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "INDEX FILE NOT MODIFIED");
                indexResponse = result;
                processIndexAndStructure();
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "INDEX FILE DOWNLOADED WITH SUCCESS");
                indexResponse = result;
                processIndexAndStructure();
            }
        }, this.downloadListener);
    }

    /**
     * Entry point of the structure chain for both a full sync and the update actions. Failures
     * here end the service.
     */
    private void downloadStructureSpy() {
        Logger.info("TAG_CONFIGURATION", "DOWNLOADING STRUCTURE SPY FILE");
        String spyUrl = PlatformState.getInstance().getConfigProp("structureChangesMonitor");
        RequestQueue.getInstance().submitWithListener(spyUrl, new RequestCallback() {
            @Override
            public void onProgress(int code) {
                Logger.info("TAG_CONFIGURATION", "STRUCTURE SPY FILE DOWNLOADED WITH ERROR " + code);
                failWithMessage(String.valueOf(code));
            }

            @Override
            public void onError(Throwable ex) {
                Logger.info("TAG_CONFIGURATION", "STRUCTURE SPY FILE DOWNLOADED WITH ERROR " + ex.getMessage());
                failWithException(ex);
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult result) {
                Logger.info("TAG_CONFIGURATION", "STRUCTURE SPY FILE DOWNLOADED WITH SUCCESS");
                try {
                    SpyDto spy = parseSpyFile(result.readBody());
                    FsUtils.noOp(result.getFilePath());
                    if (spy == null) {
                        // A spy that cannot be parsed is routed into this callback's own onError,
                        // so it takes the same failure path as a failed download.
                        onError((Throwable) (new Exception("CANNOT PARSE SPY FILE")));
                    }
                    else {
                        downloadStructure(spy);
                    }
                }
                catch (Exception e) {
                    Logger.info("TAG_CONFIGURATION", "STRUCTURE SPY FILE DOWNLOADED WITH ERROR " + e.getMessage());
                    failWithException(e);
                }
            }
        }, this.downloadListener);
    }

    /**
     * The new-structure broadcast is sent only in a full sync; in update mode the structure is
     * only staged.
     */
    private void notifyDataSynced() {
        boolean isAllSectionsSync = "syncAllData".equalsIgnoreCase(syncAction);
        if (isAllSectionsSync)
            statusReporter.notifyNewStructureFileAvailable();
    }

    /**
     * Swallows parse errors and returns null instead; the caller treats null as a failed spy
     * download.
     */
    private SpyDto parseSpyFile(byte[] body) {
        try {
            return XmlDtoReader.parseXml(SpyDto.class, body);
        }
        catch (Exception e) {
            Logger.logException("TAG_CONFIGURATION", e);
            Logger.info("TAG_CONFIGURATION", "READING STRUCTURE SPY FILE WITH ERROR " + e.getMessage());
            return null;
        }
    }

    /**
     * Wraps any parse error, so the version-rules caller only has to handle ResourceException.
     */
    private VersionRulesRootDto parseVersionRules(byte[] body) throws ResourceException {
        try {
            return XmlDtoReader.parseXml(VersionRulesRootDto.class, body);
        }
        catch (Exception e) {
            throw new ResourceException(e);
        }
    }

    /**
     * Returns the first rule, in list order, whose version equals the app's versionName (ignoring
     * case) and whose OS, device and minimum-OS filters all pass. A null filter field matches any
     * value. Returns null if no rule matches.
     */
    private VersionRulesRuleDto findMatchingRule(VersionRulesRootDto rules) throws ResourceException {
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            List<VersionRulesRuleDto> versionRuleList = rules.getRules();

            if (versionRuleList != null) {
                for (VersionRulesRuleDto rule : versionRuleList) {
                    if (rule.getVersion().equalsIgnoreCase(appVersion)) {
                        boolean supportedOS = rule.getOs() == null || rule.getOs() == AppConstants.Platform.android;
                        // The device class decides which rule device value is accepted: a
                        // smartphone matches smartphone or null, anything else matches tablet or
                        // null.
                        boolean supportedDevice = (DeviceUtils.isSmartphone(getApplicationContext()) ?
                            rule.getDevice() == null || rule.getDevice() == AppConstants.DeviceType.smartphone :
                            rule.getDevice() == null || rule.getDevice() == AppConstants.DeviceType.tablet);
                        boolean supportedMinOS = true;
                        if (rule.getMinOs() != null) {
                            try {
                                // Releases compare as major and minor: release "8.1" becomes 81 and
                                // passes a rule minOs of "80" (or "8.0"), "15" becomes 150 and
                                // "4.4.4" becomes 44. If either value does not parse, the check
                                // stays true.
                                int currentOS = osLevel(Build.VERSION.RELEASE);
                                // A minOs without a dot is taken as already scaled: "80" stays 80,
                                // while "8.0" goes through osLevel and also gives 80.
                                int ruleOS = rule.getMinOs().contains(".") ? osLevel(rule.getMinOs()) : Integer.parseInt(rule.getMinOs());
                                supportedMinOS = currentOS >= ruleOS;
                            } catch (NumberFormatException e) {
                                Logger.logException("TAG_CONFIGURATION", e);
                            }
                        }

                        if (supportedOS && supportedDevice && supportedMinOS)
                            return rule;
                    }
                }
            }
            return null;
        }
        catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found; if it is not, the error is wrapped so
            // the caller continues without rules.
            throw new ResourceException(e);
        }
    }

    /** A dotted release as its major times ten plus its minor. */
    private static int osLevel(String release) {
        String[] parts = release.split("\\.");
        // Parts past the second are ignored, and a release with no dot counts as minor 0, so "9"
        // gives 90. A part that is not a number throws NumberFormatException, which the caller
        // catches.
        return Integer.parseInt(parts[0]) * 10 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }

    private void saveConfigFile(BaseRequest.DownloadResult result) throws Exception {
        Logger.info("TAG_CONFIGURATION", "SAVING CONFIG FILE");
        try {
            // The parsed config is put into PlatformState first, since later steps read URLs from
            // it. It is stored under the fixed key that loadCachedConfig reads offline.
            ConfigDto config = XmlDtoReader.parseXml(ConfigDto.class, result.readBody());
            FsUtils.noOp(result.getFilePath());
            PlatformState.getInstance().setConfig(config);
            StoredFileManager.writeObject(getApplicationContext(), "configFilename", config);
            Logger.info("TAG_CONFIGURATION", "CONFIG FILE PARSED WITH SUCCESS");
        }
        catch (Exception ex) {
            Logger.logException("TAG_CONFIGURATION", ex);
            Logger.info("TAG_CONFIGURATION", "SAVING CONFIG FILE WITH ERROR " + ex.getMessage());
            // Rethrown so that downloadConfig reports the failure and ends the sync.
            throw ex;
        }
    }

    private void saveThemeFiles(BaseRequest.DownloadResult result, String filename) throws IOException {
        Logger.info("TAG_CONFIGURATION", "SAVING THEME FILES");
        ThemeFiles themeFiles = new ThemeFiles(this);
        // The zip is written to a download file first and then extracted into the staging template
        // folder. downloadThemes deletes the zip afterwards.
        File stagingFile = themeFiles.getDownloadFile(filename);
        stagingFile.createNewFile();
        try {
            FsUtils.writeFileBytes(result.readBody(), stagingFile);
            FsUtils.noOp(result.getFilePath());
            FsUtils.unzipFile(stagingFile, themeFiles.getFolder(AppConstants.Folders.Folder.FOLDER_STAGING_TEMPLATE).getAbsolutePath());
            Logger.info("TAG_CONFIGURATION", "THEME FILES SAVED WITH SUCCESS");
        }
        catch (IOException e) {
            Logger.logException("TAG_CONFIGURATION", e);
            Logger.info("TAG_CONFIGURATION", "SAVING THEME FILES WITH ERROR " + e.getMessage());
            throw e;
        }
    }

    private void parseAppUx(byte[] body) throws Exception {
        Logger.info("TAG_CONFIGURATION", "PARSING APP UX FILE");
        try {
            // A missing navigation bar or entry list throws here. The exception is rethrown below,
            // which fails the sync.
            UxDto uxDto = XmlDtoReader.parseXml(UxDto.class, body);

            for (UxNavigationBarEntryDto entry: uxDto.getNavigationBar().getOther()) {
                if (entry.getIcon()!=null) {
                    // Each icon is loaded synchronously through the image loader, blocking the
                    // callback thread until it finishes, before the UX is published.
                    ImageLoader.getInstance().loadImageSync(entry.getIcon());
                }
            }
            for (UxNavigationBarEntryDto entry: uxDto.getNavigationBar().getRightMenu()) {
                if (entry.getIcon()!=null) {
                    ImageLoader.getInstance().loadImageSync(entry.getIcon());
                }
            }

            UxNavigationCache.getInstance().setUxDto(uxDto);
            // Stored under the fixed key that loadCachedConfig reads when offline.
            StoredFileManager.writeObject(getApplicationContext(), "appUxDto", uxDto);
            Logger.info("TAG_CONFIGURATION", "APP UX PARSED WITH SUCCESS");
        }
        catch (Exception ex) {
            Logger.info("TAG_CONFIGURATION", "APP UX FILE WITH ERROR " + ex.getMessage());
            Logger.logException("TAG_CONFIGURATION", ex);
            throw ex;
        }
    }

    /**
     * Returns the buttons of the first group whose action equals the rule's action, or null if
     * there is none.
     */
    private List<VersionRulesButtonDto> findButtonGroup(AppConstants.DialogAction action, VersionRulesRootDto rules) {
        List<VersionRulesButtonGroupDto> buttonGroupList = rules.getButtons();

        if (buttonGroupList != null) {
            for (VersionRulesButtonGroupDto btn: buttonGroupList) {
                if (btn.getAction() == action)
                    return btn.getButtons();
            }
        }

        return null;
    }
    /**
     * Returns the text of the first message for the action, or null when none is listed.
     */
    private String findMessageText(AppConstants.DialogAction action, VersionRulesRootDto rules) {
        List<VersionRulesMessageDto> messageList = rules.getMessages();

        if (messageList != null) {
            for (VersionRulesMessageDto msg: messageList) {
                if (msg.getAction() == action)
                    return msg.getText().getValue();
            }
        }

        return null;
    }
    /**
     * Returns the first Android store URL whose device matches this device class; a null device on
     * an entry matches both phones and tablets.
     */
    private String findStoreUrl(VersionRulesRootDto rules) {
        List<VersionRulesStoreUrlDto> storeUrlList = rules.getStoreUrls();

        if (storeUrlList != null) {
            for (VersionRulesStoreUrlDto storeUrl: storeUrlList) {
                if (storeUrl.getOs() == AppConstants.Platform.android) {
                    boolean equalDevices = true;
                    boolean isSmartphone = DeviceUtils.isSmartphone(getApplicationContext());

                    if (isSmartphone)
                        equalDevices = storeUrl.getDevice() == null || storeUrl.getDevice() == AppConstants.DeviceType.smartphone;
                    else
                        equalDevices = storeUrl.getDevice() == null || storeUrl.getDevice() == AppConstants.DeviceType.tablet;

                    if (equalDevices)
                        return storeUrl.getValue();

                }
            }
        }

        return null;
    }

    /**
     * Copies the bundled database asset once. If the target file already exists, nothing is copied
     * or opened.
     */
    private void copyPreloadedDatabase() throws IOException {
        String databaseName = FsUtils.getPreDatabasePath(getBaseContext());
        File dbF = new File(databaseName);
        if (dbF.exists())
            return;
        else {
            InputStream inPutStream = getBaseContext().getAssets().open("pre_database.sqlite");
            File databaseDir = new File(FsUtils.getDatabaseDirectory(getBaseContext()));

            // mkdir creates only the last directory level.
            if (!databaseDir.exists())
                databaseDir.mkdir();

            File databaseFile = new File(databaseName);

            if (!databaseFile.exists())
                databaseFile.createNewFile();

            OutputStream outPutStream = new FileOutputStream(databaseName);
            byte[] buff = new byte[1024];
            int len;
            // read returns -1 at end of stream, so the loop stops there; each chunk is at most
            // 1024 bytes.
            while ((len = inPutStream.read(buff)) > 0) {
                outPutStream.write(buff, 0, len);
            }
            outPutStream.flush();
            outPutStream.close();
            inPutStream.close();
            // After the copy the new file is opened once through DatabaseHelper and closed.
            openDatabase(FsUtils.getPreDatabasePath(getBaseContext()));
        }
    }
    private void openDatabase(String databaseName) {
        DatabaseHelper databaseHelper = new DatabaseHelper(getBaseContext(), databaseName);
        databaseHelper.openDatabase();
        databaseHelper.close();
    }

    // trigger: 1 background, 2 timer, 3 time slot, 4 push notification
    private void scheduleUpdate(int trigger,boolean hasNewData, boolean usingCachedData) {

        try {
            // The state is saved first, whichever branch follows.
            PlatformState.getInstance().save();
        }
        catch (RequestException ex) {
            Logger.error("TAG_CONFIGURATION", "!!!! CANNOT MARSHALL DATA SESSION FOR UPDATE !!!!");
            Logger.logException("TAG_CONFIGURATION", ex);
        }

        // New data with the per-trigger config flag set to "true" (any case) and an update network
        // available is queued at once. A missing flag parses as false, and the update manager is
        // then asked to dispatch the update instead.
        if (hasNewData) {

            boolean deviceAutoUpdateEnabled = false;

            switch(trigger){
                case 3:
                    deviceAutoUpdateEnabled = Boolean.valueOf(PlatformState.getInstance().getConfigProp("autoUpdateWithTimeSlot"));
                    break;
                case 2:
                    deviceAutoUpdateEnabled = Boolean.valueOf(PlatformState.getInstance().getConfigProp("autoUpdateWithTimer"));
                    break;
                case 1:
                    deviceAutoUpdateEnabled = Boolean.valueOf(PlatformState.getInstance().getConfigProp("autoUpdateFromBackground"));
                    break;
                case 4:
                    deviceAutoUpdateEnabled = Boolean.valueOf(PlatformState.getInstance().getConfigProp("autoUpdateWithPushNotification"));
                    break;
            }

            if (deviceAutoUpdateEnabled && NetworkUtils.isUpdateNetworkAvailable(getApplicationContext())) {
                statusReporter.queueAllSectionsForUpdateLow(trigger, 1);
            }
            else {
                ((UpdateManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUpdaterManager")).dispatchUpdate(trigger, 1, null);
            }
        }
        else if (usingCachedData) {
            // Only stored copies were staged, so the service just broadcasts that an update may be
            // available.
            statusReporter.notifyProbableUpdateAvailable(trigger, 2);
        }

    }

    /**
     * Clears the in-progress mark set in onStartCommand and sets finished, which blocks any later
     * completion, then leaves the foreground state.
     */
    private void finishService() {
        configManager.setSyncInProgress(false);
        this.finished = true;
        ForegroundServiceHelper.stopForegroundCompat(this);
    }

    private void loadCachedConfig() throws NetworkException {
        // Config, structure and UX are read without checks. A NetworkException from these reads
        // makes onStartCommand report failure.
        ConfigDto config = StoredFileManager.readObject(getApplicationContext(), "configFilename", ConfigDto.class);
        PlatformState.getInstance().setConfig(config);
        String structureFilename = StoredFileManager.getStructureFilename(getApplicationContext());
        StructureDto structure = StoredFileManager.readObject(getApplicationContext(), structureFilename, StructureDto.class);
        PlatformState.getInstance().setStructure(structure);
        UxDto ux = StoredFileManager.readObject(getApplicationContext(), "appUxDto", UxDto.class);
        UxNavigationCache.getInstance().setUxDto(ux);
        // The index and the messages are optional downloads, so they may never have been stored.
        String indexFilename = StoredFileManager.getPdeipFilename(getApplicationContext());
        if (indexFilename != null) {
            IndexPdeipDto pdeip = StoredFileManager.readObject(getApplicationContext(), indexFilename, IndexPdeipDto.class);
            PlatformState.getInstance().setPdeip(pdeip);
        }
        String messagesFilename = StoredFileManager.getMessagesFilename(getApplicationContext());
        if (messagesFilename != null) {
            MessageUrlXmlDto messages = StoredFileManager.readObject(getApplicationContext(), messagesFilename, MessageUrlXmlDto.class);
            PlatformState.getInstance().setTextMap(messages.getProperties());
        }
    }

    /**
     * Each of the listener's four download events is forwarded as a broadcast, using a broadcaster
     * bound to the application context.
     */
    private void createDownloadListener() {
        this.downloadListener  = new FileDownloader.ProgressListener("DOWNLOAD_TAG_CONFIGURATION") {
            PlatformBroadcaster broadcaster = new PlatformBroadcaster(getApplicationContext());

            @Override
            public void onStarted(String startedUrl, String path, int contentLength) {
                broadcaster.notifyDownloadStarted(startedUrl, path, contentLength);
            }

            @Override
            public void onFinished(String finishedUrl, String path) {
                broadcaster.notifyDownloadFinished(finishedUrl, path);
            }

            @Override
            public void onError(String erroredUrl, String path, Exception exception) {
                broadcaster.notifyDownloadFailed(erroredUrl, path, exception.getMessage());
            }

            @Override
            public void onProgress(String progressUrl, String path, int progress, float speed) {
                broadcaster.notifyDownloadProgress(progressUrl, path, progress, speed);
            }
        };
    }
}
