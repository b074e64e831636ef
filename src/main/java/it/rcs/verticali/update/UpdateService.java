/*
 * Runs one background content sync: after checking the start command's action, it downloads a spy
 * file, then the structure file it points to, optionally an index file, and finally hands the
 * sections to the platform for updating. The downloads are chained through RequestQueue callbacks,
 * and their results are kept in fields until runSync reads them. Every error reported to a
 * callback, every invalid start command and every finished sync leads to stopService. The service
 * goes to the foreground in onCreate and starts JobService before any command arrives.
 */
package it.rcs.verticali.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.ConfigurationManager;
import com.belnodex.platform.cor.job.JobService;
import com.belnodex.platform.db.dao.CacheInfoDao;
import com.belnodex.platform.db.model.CacheInfo;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.StructureDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.model.dto.structure.spy.SpyDto;
import com.belnodex.platform.net.RequestCallback;
import com.belnodex.platform.net.RequestQueue;
import com.belnodex.platform.net.request.BaseRequest;
import com.belnodex.platform.util.ForegroundServiceHelper;
import com.belnodex.platform.util.SectionHelper;
import com.belnodex.platform.util.XmlDtoReader;

import it.rcs.verticali.section.SectionRepository;

import java.util.ArrayList;
import java.util.List;

public class UpdateService extends Service {
    /**
     * Set only once the action is one of the four accepted ones; runSync maps it to the numeric
     * sync type.
     */
    private String syncAction;
    private BaseRequest.DownloadResult indexFile;
    /**
     * Set by either structure callback; its status code picks the branch in runSync.
     */
    private BaseRequest.DownloadResult structureFile;
    private ConfigurationManager configManager;
    public static int notificationId;

    @Override
    public void onCreate() {
        super.onCreate();
        ForegroundServiceHelper.createDefaultChannel(UpdateService.this, "backgroundChannelId");
        // The foreground notification is posted on creation, before any command is handled, on the
        // channel created just before it.
        ForegroundServiceHelper.startForegroundNotification(this, UpdateService.this, "backgroundChannelId", notificationId);
        AppContext appContext = AppContext.getInstance();
        configManager = (ConfigurationManager) appContext.getComponentRegistry().getComponent("belnoDexPlatformConfigurationManager");
        // The page download engine takes the sections queued below, so it has to be running,
        // whoever started this service.
        ForegroundServiceHelper.startServiceCompat(this, JobService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("actionToSync")) {
            // Any command carrying the actionToSync extra turns on forced sync in the
            // configuration manager, even if the action turns out to be unknown and the service
            // stops.
            configManager.setForceSync(true);
            try {
                // An alarm may start the service in a new process: the state the last sync saved
                // is read back first, as the page download engine does for every command.
                PlatformState.getInstance().load();
            } catch (Exception e) {
                // A failed load is only logged; the sync goes on with whatever state is in memory.
                Logger.logException("TAG_UPDATE", e);
            }
            // The swipe sections whose indices an unchanged structure queues, as the launcher
            // loads them.
            SectionRepository.getInstance().loadSections();
            final String syncAction = intent.getExtras().getString("actionToSync");
            if ("syncForUpdatesFromBackground".equalsIgnoreCase(syncAction) || "syncForUpdatesFromPushNotification".equalsIgnoreCase(syncAction)
                    || "syncForUpdatesFromTimer".equalsIgnoreCase(syncAction) || "syncForUpdatesFromTimeSlot".equalsIgnoreCase(syncAction)) {
                this.syncAction = syncAction;
                Logger.debug("TAG_UPDATE", "STARTING SYNC SERVICE WITH ACTION " + syncAction);
                downloadSpy();
            } else {
                // An unknown or null action stops the service without any download.
                stopService();
            }
        } else {
            stopService();
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service for
        // this command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void downloadSpy() {
        Logger.debug("TAG_UPDATE", "DOWNLOADING STRUCTURE SPY FILE");
        String spyPath = PlatformState.getInstance().getConfigProp("structureChangesMonitor");

        RequestQueue.getInstance().submit(spyPath, new RequestCallback() {
            @Override
            public void onProgress(int statusCode) {
                // Each onProgress call is treated as a failed status and ends the run.
                Logger.debug("TAG_UPDATE", "STRUCTURE SPY FILE DOWNLOADED WITH ERROR " + statusCode);
                handleErrorCode(String.valueOf(statusCode));
            }

            @Override
            public void onError(Throwable error) {
                Logger.debug("TAG_UPDATE", "STRUCTURE SPY FILE DOWNLOADED WITH ERROR " + error.getMessage());
                handleError(error);
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult response) {
                Logger.debug("TAG_UPDATE", "STRUCTURE SPY FILE DOWNLOADED WITH SUCCESS");
                try {
                    SpyDto spy = XmlDtoReader.parseXml(SpyDto.class, response.readBody());
                    FsUtils.noOp(response.getFilePath());
                    // A body that parses to null is routed through onError, which stops the
                    // service.
                    if (spy == null) {
                        onError(new Exception("CANNOT PARSE SPY FILE"));
                    } else {
                        downloadStructure(spy);
                    }
                } catch (Exception e) {
                    Logger.debug("TAG_UPDATE", "STRUCTURE SPY FILE DOWNLOADED WITH ERROR " + e.getMessage());
                    handleError(e);
                }
            }
        });
    }

    private void downloadStructure(final SpyDto spy) {
        Logger.debug("TAG_UPDATE", "DOWNLOADING STRUCTURE FILE");
        // Cached ETag and Last-Modified for the structure path, if any, go with the request;
        // without a cache entry both stay null.
        String eTag = null;
        String lastModified = null;
        final CacheInfo structureCacheInfo = CacheInfoDao.getCacheInfo(spy.getStructure().getPath());
        if (structureCacheInfo != null) {
            eTag = structureCacheInfo.getEtag();
            lastModified = structureCacheInfo.getLastModified();
        }
        RequestQueue.getInstance().submitWithBody(spy.getStructure().getPath(), eTag, lastModified, new RequestCallback() {
            @Override
            public void onProgress(int progress) {
                Logger.debug("TAG_UPDATE", "STRUCTURE FILE DOWNLOADED WITH ERROR " + progress);
                handleErrorCode(String.valueOf(progress));
            }

            @Override
            public void onError(Throwable error) {
                Logger.debug("TAG_UPDATE", "STRUCTURE FILE DOWNLOADED WITH ERROR " + error.getMessage());
                handleError(error);
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult response) {
                Logger.debug("TAG_UPDATE", "STRUCTURE FILE DOWNLOADED WITH SUCCESS");
                structureFile = response;
                // A spy whose index path and checksum are both empty has no index to fetch, so the
                // sync runs straight away; equalsIgnoreCase here needs both values to be non-null.
                if (spy.getIndex().getPath().equalsIgnoreCase("") && spy.getIndex().getChecksum().equalsIgnoreCase("")) {
                    runSync();
                } else {
                    downloadIndex(spy);
                }
            }

            @Override
            public void onSuccess(BaseRequest.DownloadResult response) {
                Logger.debug("TAG_UPDATE", "STRUCTURE FILE NOT MODIFIED");
                // A not-modified structure is still kept and takes the same path on as a fresh
                // one; runSync tells them apart by status code.
                structureFile = response;
                if (spy.getIndex().getPath().equalsIgnoreCase("") && spy.getIndex().getChecksum().equalsIgnoreCase("")) {
                    runSync();
                } else {
                    downloadIndex(spy);
                }
            }
        });
    }

    private void downloadIndex(SpyDto spy) {
        Logger.debug("TAG_UPDATE", "DOWNLOADING INDEX FILE");
        String eTag = null;
        String lastModified = null;

        final CacheInfo indexCacheInfo = CacheInfoDao.getCacheInfo(spy.getIndex().getPath());
        if (indexCacheInfo != null) {
            eTag = indexCacheInfo.getEtag();
            lastModified = indexCacheInfo.getLastModified();
        }
        RequestQueue.getInstance().submitWithBody(spy.getIndex().getPath(), eTag, lastModified, new RequestCallback() {
            @Override
            public void onProgress(int progress) {
                Logger.debug("TAG_UPDATE", "INDEX FILE DOWNLOADED WITH ERROR " + progress);
                handleErrorCode(String.valueOf(progress));
            }

            @Override
            public void onError(Throwable error) {
                Logger.debug("TAG_UPDATE", "INDEX FILE DOWNLOADED WITH ERROR " + error.getMessage());
                handleError(error);
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult response) {
                Logger.debug("TAG_UPDATE", "INDEX FILE DOWNLOADED WITH SUCCESS");
                indexFile = response;
                runSync();
            }

            @Override
            public void onSuccess(BaseRequest.DownloadResult response) {
                Logger.debug("TAG_UPDATE", "INDEX FILE NOT MODIFIED");
                // A not-modified index clears indexFile, so runSync falls back to the index
                // already held in PlatformState.
                indexFile = null;
                runSync();
            }
        });
    }

    private void runSync() {
        try {
            // Sync type by action: background 1, timer 2, time slot 3, push notification 4; -1
            // would remain only for an unset action, which onStartCommand rules out before
            // downloadSpy.
            int sync = -1;

            if ("syncForUpdatesFromBackground".equalsIgnoreCase(syncAction)) {
                sync = 1;
            }

            if ("syncForUpdatesFromPushNotification".equalsIgnoreCase(syncAction)) {
                sync = 4;
            }

            if ("syncForUpdatesFromTimer".equalsIgnoreCase(syncAction)) {
                sync = 2;
            }

            if ("syncForUpdatesFromTimeSlot".equalsIgnoreCase(syncAction)) {
                sync = 3;
            }


            // A 200 means a new structure was downloaded; any other code keeps the current
            // structure and only pre-processes the known sections.
            if (structureFile.getStatusCode() == 200) {
                StructureDto structureForUpdate = XmlDtoReader.parseXml(StructureDto.class, structureFile.readBody());
                // Unsupported sections are dropped before the structure is stored, so the
                // positions collected below refer to the filtered list.
                SectionHelper.removeUnsupportedSections(structureForUpdate);
                PlatformState.getInstance().setStructureForUpdate(structureForUpdate);
                IndexPdeipDto pdeip = indexFile == null ? PlatformState.getInstance().getPdeip() : XmlDtoReader.parseXml(IndexPdeipDto.class, indexFile.readBody());
                if (indexFile != null) {
                    FsUtils.noOp(indexFile.getFilePath());
                }

                PlatformState.getInstance().setPdeipForUpdate(pdeip);
                // Structure and index for the update are saved before any section is queued, so a
                // process that loads the state later sees them.
                PlatformState.getInstance().save();
                List<SectionDto> sectionDtoList = structureForUpdate.getSections();

                ArrayList<Integer> sectionsPositionsToParse = new ArrayList<>();

                // Collects the positions of sections flagged for swipe: with sections A, B, C
                // where only B and C are flagged, the list is [1, 2].
                for (int i = 0; i < sectionDtoList.size(); i++) {
                    boolean containsSectionInHashMap = sectionDtoList.get(i).isShowOnSwipe();
                    if (containsSectionInHashMap) {
                        sectionsPositionsToParse.add(i);
                    }
                }

                String newKey = FsUtils.getFileName(structureFile.getUrl(), true);
                PlatformState.getInstance().setCurrentKey(newKey);

                PlatformBroadcaster broadcaster = new PlatformBroadcaster(UpdateService.this);
                broadcaster.queueSectionsForUpdateLow(sectionsPositionsToParse, false, sync, 1);

            } else {
                // Without a new structure the current one is reused for the update, and the queued
                // sections are the indices SectionRepository loaded in onStartCommand.
                PlatformState.getInstance().setStructureForUpdate(PlatformState.getInstance().getStructure());
                IndexPdeipDto pdeip = indexFile == null ? PlatformState.getInstance().getPdeip() : XmlDtoReader.parseXml(IndexPdeipDto.class, indexFile.readBody());
                PlatformState.getInstance().setPdeipForUpdate(pdeip);
                PlatformState.getInstance().save();

                PlatformBroadcaster broadcaster = new PlatformBroadcaster(UpdateService.this);
                broadcaster.queueSectionsForPreProcessUpdate(SectionRepository.getInstance().getIndices(), sync, 2);
            }
            // Reached right after queuing, so the service leaves the foreground once the work is
            // handed over, not when the sections are done.
            stopService();
        } catch (Exception e) {
            Logger.error("TAG_UPDATE", e);
            handleError(e);
        }

    }

    private void handleError(Throwable error) {
        stopService();
    }

    private void handleErrorCode(String statusCode) {
        stopService();
    }

    /**
     * Every exit of a run, successful or not, goes through here to
     * ForegroundServiceHelper.stopForegroundCompat.
     */
    private void stopService() {
        ForegroundServiceHelper.stopForegroundCompat(UpdateService.this);
    }
}
