/*
 * Wraps a publication SDK in a process-wide singleton. loadConfiguration licenses and initializes
 * the SDK from manifest meta-data and registers one callback object. When the SDK reports its
 * configuration loaded, that callback opens the user's archive session from the stored runa id and
 * device id, and it reopens the session when loading pending products fails. Status, progress,
 * product, ready and download events are passed to each registered ArchiveListener in the order
 * added, and completed downloads also go to the analytics tracker.
 */
package it.rcs.verticali.archive;

import com.lansano.config.ArchiveCallback;
import com.lansano.config.PublicationManager;
import com.lansano.archive.ArchiveManager.DownloadStatus;
import com.lansano.fileio.DataRecord;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.util.DeviceUtils;

import it.rcs.verticali.analytics.AnalyticsTracker;
import it.rcs.verticali.application.VerticaliDEApplication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class ArchiveManager {
	private static final String tag = ArchiveManager.class.getSimpleName();
	private static ArchiveManager instance = null;
     
	/**
	 * Static and resolved inside getInstance; the constructor is private, so any instance method
	 * runs after it is set.
	 */
	private static LogManager logger;
	private ConfigListener configListener;
	/**
	 * Filled by addArchiveListener; the SDK callbacks below loop over it to relay events.
	 */
	private ArrayList<ArchiveListener> archiveListeners = new ArrayList<>();
	/**
	 * Becomes true only after initialization and callback registration both succeed, so a run that
	 * throws leaves it false and a later loadConfiguration tries again.
	 */
	private boolean configured;
	
	private ArchiveManager() {
	
	}
     
	 /**
	 * Restituisce l'unica istanza del gestore dell'archivio
     *
	 * @return istanza di ArchiveManager
	 */
	public synchronized static ArchiveManager getInstance() {
		// Lazy creation under the class lock keeps two threads from building two instances or
		// resolving the logger twice.
		if(instance == null) {
			instance = new ArchiveManager();
			logger = (LogManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager");
        }
		
		return instance;
    }
     
	/**
	 * Avvia il caricamento delle configurazioni dell'archivio
	 */
	public void loadConfiguration() {
		// Once per process: a second callback would make the SDK build a new engine without the
		// session.
		if (configured) {
			return;
		}
		try {
			// Starts the SDK from the manifest settings; without a valid licence initialize throws
			// and the app goes on without it.
			Context ctx = VerticaliDEApplication.getInstance();
			// The manifest meta-data of the application entry; both sdkLicense and sdkServerUrl
			// are read from this Bundle, and any exception on the way ends in the catch below.
			Bundle settings = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
			PublicationManager.initLicense(settings.getString("sdkLicense"));
			// The catalogue address is sdkServerUrl with "/newsstand/product.xml" appended, and
			// the app's private files directory is passed for both path arguments.
			PublicationManager.getInstance().initialize(ctx, settings.getString("sdkServerUrl") + "/newsstand/product.xml",
					ctx.getFilesDir().getAbsolutePath(), ctx.getFilesDir().getAbsolutePath());
			// The one callback for the whole SDK; most handlers only log, and the ones that matter
			// open sessions, track downloads or relay to archiveListeners.
			PublicationManager.getInstance().setIssueCallback(new ArchiveCallback() {
				@Override
				public void onOpenArticle(String runaId, ArticleType article, GestureType gesture, int pagesCount) {
					logger.log(tag,"onOpenArticle");
				}
				
				@Override
				public void onOpenCorrierepediaTerms(String pageType, GestureType gesture, int pagesCount) {
					logger.log(tag,"onOpenCorrierepediaTerms");
				}
				
				@Override
				public void onVideoStateChanged(VideoPDIState videoState) {
					logger.log(tag,"onvideoPDIChangeState");
				}
				
				@Override
				public void onVideoOpened(String subtype, String videoId, String timeString) {
				
				}
				
				@Override
				public void onVideoClosed(String subtype, String videoId, String timeString) {
				
				}

				@Override
				public void onOpenEnrichmentFromInfo(String runaId, EnrichmentType info, GestureType gesture, int pagesCount) {
					logger.log(tag,"onOpenEnrichmentFromInfo " + runaId + " " + info.toString());
				}
				
				@Override
				public void onCoversClosed() {
					logger.log(tag,"onCoversClosed");
				}
				
				@Override
				public void onPageChanged(int pageNumber) {
					logger.log(tag,"onPageChanged");
				}
				
				@Override
				public void onScrolledToPage(int fromPageNumber, int toPageNumber) {
					logger.log(tag,"scrolledToPage");
				}
				
				@Override
				public void onPageViewed(int pageNumber, String progress) {
					logger.log(tag,"onPageViewed");
				}
				
				@Override
				public void onSearch(String pageType) {
					logger.log(tag,"onSearch");
				}
				
				@Override
				public void onConfigurationLoaded(LinkedHashMap<String, String[]> data, String error) {
					// A null or empty error string counts as success.
					if(error!=null && !error.isEmpty()) {
						logger.error(tag, error);
					} else {
						logger.log(tag, "didLoadMainConfigurationWithError");
						// The archive session is opened only on a successful configuration load.
						startArchiveSession();
					}
					
					// Notified on success and on error alike, so the listener gets no outcome from
					// this call.
					if(configListener!=null) {
						configListener.onConfigLoaded();
					}
				}
				
				@Override
				public void onRemotePendingProductsLoaded(ArrayList pendingProductIDs, DataRecord error) {
					logger.log(tag,"didFinishLoadWithRemotePeddingProducts with error " + error);
					
					// A non-null error reopens the session with the same runa id and device id.
					if(error!=null) {
						// c'è stato qualche errore e quindi serve riprovare
						logger.log(tag, "some error has occurred. re-init archive....");
						startArchiveSession();
					}
				}
				
				@Override
				public void onStatusChanged(DownloadStatus status, Hashtable userInfo) {
					logger.log(tag,"didChangeStatus " + userInfo.toString());
					
					// Listeners are called in the order they were added.
					for (ArchiveListener listener:archiveListeners) {
						listener.onStatusChanged(status, userInfo);
					}
				}
				
				@Override
				public void onArchiveProgress(DataRecord error, Hashtable userInfo, float fileSize) {
					logger.log(tag,"archiveProgressWithError " + userInfo.toString() + " " + fileSize);
					
					for (ArchiveListener listener:archiveListeners) {
						listener.onProgress(userInfo, fileSize);
					}
				}
				
				@Override
				public void onDownloadFinished(DownloadStatus status, Hashtable userInfo) {
					logger.log(tag,"didFinishDownloadWithStatus " + userInfo.toString());
					// Only a done status is tracked; for example issueName "N12" and productName
					// "mag" send the action "oggi:edicola:N12:mag:scarica".
					if (status == DownloadStatus.DownloadStatusType_done) tracker().trackDownload((String) userInfo.get("issueName"), (String) userInfo.get("productName"));
					
					for (ArchiveListener listener:archiveListeners) {
						listener.onDownloadFinished(status, userInfo);
					}
				}
				
				@Override
				public void onAbortPressed() {
					logger.log(tag,"onAbortPressed");
				}
				
				@Override
				public void onFileDownloadProgress(int progress) {
					logger.log(tag,"onFileDownloadProgress " + progress);
				}
				
				@Override
				public void onActionNotPermitted() {
					logger.log(tag,"onActionNotPermitted");
				}
				
				@Override
				public void onLastPageOpened() {
				}
				
				@Override
				public void onArchiveReady() {
					logger.log(tag,"Archive Ready");
					
					for (ArchiveListener listener:archiveListeners) {
						listener.onArchiveReady();
					}
				}
				
				@Override
				public void onUpdateAvailable(LinkedHashMap<String, ArrayList<String>> availUpd, String error) {
					logger.log(tag,"onUpdateAvailable " + ((availUpd!=null)?availUpd.toString():"") + " ********* " +
							error);
				}
				
				@Override
				public void onProductReady(Hashtable userData, DataRecord error) {
					logger.log(tag,"archiveProductReadyWithData " + userData.toString());
					
					for (ArchiveListener listener:archiveListeners) {
						listener.onProductReady(userData);
					}
				}
            
			});
			// Set last, after the callback is in place, so checkForUpdates is not allowed through
			// before the SDK can report back.
			configured = true;
        } catch ( Exception ex ) {
			logger.logException(tag,ex);
		}
	}
	
	/**
	 * The tracker is looked up in the application's component registry on each call under the key
	 * "omnitureTracker".
	 */
	private static AnalyticsTracker tracker() {
		return (AnalyticsTracker) VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("omnitureTracker");
	}

	/**
	 * Asks the configured SDK whether the server changed its editions (answered by onUpdateAvailable).
	 */
	public void checkForUpdates() {
		// Before a successful loadConfiguration this does nothing; an SDK exception is logged and
		// not rethrown.
		if (configured) {
			try {
				PublicationManager.getInstance().startUpdate();
			} catch (Exception ex) {
				logger.logException(tag, ex);
			}
		}
	}

	/**
	 * The archive session of the stored user (runa id) on this device.
	 */
	private void startArchiveSession() {
		// The runa id comes from the same credentials store that the analytics code reads user
		// data from.
		StorageManager sm = (StorageManager)VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
		PublicationManager.getInstance().initArchiveForUser(sm.getString("runaid"), DeviceUtils.getDeviceId(VerticaliDEApplication.getInstance()));
	}

	public void setConfigListener(ConfigListener configListener) {
		this.configListener = configListener;
	}
	
	/**
	 * Receives the SDK events relayed by the callback in loadConfiguration, with the SDK's
	 * userInfo tables passed through as they are.
	 */
	public interface ArchiveListener {
		void onStatusChanged(DownloadStatus status, Hashtable userInfo);
		void onProductReady(Hashtable userInfo);
		void onProgress(Hashtable userInfo, float fileSize);
		void onDownloadFinished(DownloadStatus status, Hashtable userInfo);
		void onArchiveReady();
	}
	
	/**
	 * The contains check keeps a listener from being added twice and notified twice. A screen
	 * removes itself when its view goes.
	 */
	public void addArchiveListener(ArchiveListener archiveListener) {
		if(!archiveListeners.contains(archiveListener)) {
			archiveListeners.add(archiveListener);
        }
    }

	/**
	 * Because addArchiveListener refuses duplicates, one remove takes the listener out fully;
	 * removing an absent listener changes nothing.
	 */
	public void removeArchiveListener(ArchiveListener archiveListener) {
		archiveListeners.remove(archiveListener);
	}
	
	/**
	 * Holds a single listener: setConfigListener replaces any earlier one, and null stops
	 * notifications.
	 */
	public interface ConfigListener {
		public void onConfigLoaded();
    }
}
