/*
 * Base screen that turns section render jobs into pager fragments and navigation history entries.
 * Jobs come from the completed-section broadcast, the navigation manager's dirty-job listener,
 * stored or fetched structures in select, and the cover activity's result, and each one goes
 * through dispatchJob. Custom actions from page links open sections, load structures or set share
 * data; they are posted to the handler, so they run after the caller returns. Receivers are
 * registered in pairs with the lifecycle: the connectivity listener from onCreate to onDestroy,
 * and the configuration and completed-section receivers from onResume to onPause, so broadcasts
 * sent while paused are not seen here.
 */
package com.belnodex.platform.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback.ResourceBridge;
import com.belnodex.platform.broadcastreceiver.ActivityConnectorReceiver;
import com.belnodex.platform.broadcastreceiver.ConfigurationStatusReceiver;
import com.belnodex.platform.broadcastreceiver.NetworkStateListener;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.callback2.ProgressListener;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.ConfigurationManager;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.conf.StructureProcessor;
import com.belnodex.platform.conf.ViewConfig;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.fragment.VisibilityListener;
import com.belnodex.platform.fragment.pager.PagerFragmentFactory;
import com.belnodex.platform.fragment.pager.config.PagerConfiguration;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.StructureDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.net.http.NetworkUtils;
import com.belnodex.platform.storage.StoredFileManager;
import com.belnodex.platform.ui.style.StyleManager;
import com.belnodex.platform.util.SectionHelper;
import com.belnodex.platform.util.UrlStringUtils;

import it.rcs.oggi.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

public abstract class BaseActivity extends DrawerActivity implements
		ResourceBridge, ProgressListener,
		NavigationManager.NavigationListener {

	protected PlatformBroadcaster connectivityReceiver;
	// container of the section fragments in the screen's layout
	private int pendingState = R.id.content_frame;
	protected String shareText;
	protected String sharePageUrl;
	protected String shareImageUrl;


	/**
	 * Only cached completed sections are rendered from this broadcast, while a progress report is
	 * always dispatched; invoked local methods are ignored.
	 */
	private ActivityConnectorReceiver completedSectionReceiver = new ActivityConnectorReceiver() {

		@Override
		public void onSectionCompleted(RenderState job) {
			if (job.getCached())
				onJobAvailable(job);
		}

		@Override
		public void onCorReport(RenderState state) {

			dispatchJob(state);
		}

		@Override
		public void onLocalMethodInvoked(String section, ArrayList<String> params) {
		}
	};

	/**
	 * Taken from the component registry when the activity object is built, so the registry must be
	 * ready before then.
	 */
	private NavigationManager navigationManager= (NavigationManager) AppContext
			.getInstance().getComponentRegistry()
			.getComponent("belnoDexPlatformNavigationManager");


	@Override
	public Object lookup(String lookup) {
		return ((AppContext) getApplication())
				.getComponentRegistry().getComponent(lookup);
	}

	@Override
	public void onNavigationStart() {
		onBackPressed();
	}

	@Override
	public void onIndexChanged(final int currentIndex) {
		navigationManager.runDirtyJob(currentIndex, true, true);
	}

	@Override
	public void onNavigationEnd() {
		toggleDrawer();
	}



	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {

		// 1001 is the request code dispatchJob uses to start the cover. The cover answers 1002
		// when its page asks to close, and 1003 when the user backs out, which closes this screen
		// too.
		if (reqCode == 1001) {

			if (resCode == 1002) {
				// When no registered handler takes the close action, the screen itself falls back
				// to the first current section.
				if (!navigationManager.dispatchCustomAction("close")) {
					
					handler.post(new Runnable() {
						@Override
						public void run() {

							// The index of the first section shown in the menu; 0 when none matches.
							final int index = PlatformState
									.getInstance()
									.findCurrentSectionIndex();
							final SectionDto section = PlatformState
									.getInstance().getSection(index);

							final NavigationManager.FreeSpaceCallback callback = new NavigationManager.FreeSpaceCallback() {
								@Override
								public void onFreeDiskSpaceDone() {

									// A downloaded section is rendered at once from the state;
									// otherwise the loading dialog shows while the dirty job
									// fetches it.
									if (SectionHelper.isSectionDownloaded(
											BaseActivity.this, index)) {
										final RenderState job = new RenderState();
										job.setSection(PlatformState
												.getInstance().getSection(
														index));
										dispatchJob(job);
									} else {
										showLoadingDialog();
										navigationManager.runDirtyJob(index,
												true, true);
									}
								}
							};
							// The render step lives only in the callback handed to this free-space
							// call for the section and its group.
							navigationManager.invokeFreeSpaceCallback(
									section.getId(), section.getGroupId(),
									callback);
						}
					});
					// Shown right away, before the posted section work runs.
					getSupportActionBar().show();
				}
			}

			if (resCode == 1003) {
				finish();
			}
		}
	}

	private void handleSocialData(String coveredUrl) {

		// For example, a query of text=Hi%20there&urlpage=p sets shareText to "Hi there" and
		// sharePageUrl to "p"; only text is URL-decoded, and the two URLs are kept as given.
		Map<String, String> queryMap = UrlStringUtils
				.extractQueryParams(coveredUrl);

		// A link with no query leaves the share fields and the menu untouched.
		if (queryMap.size() > 0) {
			try {
				if (queryMap.containsKey("text")) {
					shareText = URLDecoder.decode(queryMap.get("text"), "utf-8");
				}
				if (queryMap.containsKey("urlpage")) {
					sharePageUrl = queryMap.get("urlpage");
				}
				if (queryMap.containsKey("urlimage")) {
					shareImageUrl = queryMap.get("urlimage");
				}

			} catch (UnsupportedEncodingException uee) {
				Logger.error("TAG_GENERIC", uee);
			}

			navigationManager.dispatchCustomAction("topbar.social");
			// Rebuilding the options menu lets it pick up the share fields just set.
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.debug("TAG_FRONT_END", "onConfigurationChanged");
	}

	/**
	 * A network that is gained or changed leads to onReady, and a lost network to onFailed.
	 */
	private NetworkStateListener connectivityListener = new NetworkStateListener() {

		@Override
		public void onNetworkAvailable() {
			onReady();
		}

		@Override
		public void onNetworkChanged() {
			onReady();
		}

		@Override
		public void onNetworkLost() {
			onFailed();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectivityReceiver = new PlatformBroadcaster(this);
		navigationManager.pushListener(this, this);
		// Unregistered in onDestroy, so it stays active while the screen is paused.
		registerReceiver(connectivityListener, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		navigationManager.setDirtyJobListener(
				new NavigationManager.DirtyJobListener() {
					@Override
					public void onDirtyJob(int index) {
						// Offline: a stored section opens; one not stored lists every page id
						// of the section at the given index, which dispatchJob takes as failed.
						SectionDto section = PlatformState.getInstance()
								.getSection(index);

						String[] pageIds = new String[section.getPages().size()];

						for (int i = 0; i < section.getPages().size(); i++) {
							pageIds[i] = section.getPages().get(i).getId();
						}

						RenderState job = new RenderState();
						job.setSection(section);
						if (!SectionHelper.isSectionDownloaded(BaseActivity.this, index))
							job.setPages(pageIds);

						dispatchJob(job);
					}
				});
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(connectivityListener);
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		IntentFilter filter = new IntentFilter(
				"belnoDexPlatformConfigurationStatusIntentAction");
		filter.setPriority(1000);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				configurationStatusReceiver, filter);

		// The permission limits the completed-section broadcast to senders that hold it.
		registerReceiver(
				completedSectionReceiver,
				new IntentFilter(
						"belnoDexPlatformActivityConnectorCompletedSectionIntentAction"),
				AppConstants.Permissions.ACTIVITY_CONNECTOR_PERMISSION, null);

		super.onResume();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				configurationStatusReceiver);
		unregisterReceiver(completedSectionReceiver);
		super.onPause();
	}

	private void onJobAvailable(RenderState jobBundle) {
		Logger.debug("TAG_FRONT_END", "Job Available");
		dispatchJob(jobBundle);
	}

	@Override
	public void select(String key) {
		Logger.debug("TAG_FRONT_END", "PROCESSING RELATIVE " + key);

		try {

			// Stored structures are named by the key with slashes turned into underscores, so
			// "news/today" is looked up as "news_today".
			StructureDto structure = StoredFileManager
					.loadStructureFrom(this,
							key.replace("/", "_"));

			if (structure == null) {

				// Online, the structure is fetched and the loading dialog stays up. Offline, a job
				// holding one empty page slot goes to dispatchJob as a failed render, and the
				// dialog closes.
				if (NetworkUtils.isNetworkAvailable(this)) {
					showLoadingDialog();
					new StructureProcessor(key).processStructure();
				} else {
					dismissLoadingDialog();
					final RenderState stateObj = new RenderState();
					stateObj.setPages(new String[1]);
					dispatchJob(stateObj);
				}
			}

			else {
				final RenderState stateObj = new RenderState();
				// A stored structure always opens its first section.
				stateObj.setSection(structure.getSections().get(0));
				dispatchJob(stateObj);
			}
		} catch (NetworkException ne) {
			// A failed read is logged, and the structure is fetched anyway without checking the
			// network.
			Logger.error("TAG_FRONT_END", ne);
			new StructureProcessor(key).processStructure();
		}
	}

	@Override
	public void openSection(String key) {

		openSectionByIndexKey(key);
	}

	@Override
	public boolean onCustomAction(final String action) {

		if (action.contains("platformde://opensection")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String key = action.replace("platformde://opensection/", "");
					openSection(key);
				}
			});
			// True is returned before the posted work runs, telling the caller the action is
			// taken.
			return true;
		}
		if (action.startsWith("platformde://structure")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String key = action.replace("platformde://structure/", "");
					select(key);
				}
			});
			return true;
		}

		if(action.startsWith("platformde://addSocialData")){
			handler.post(new Runnable() {
				@Override
				public void run() {
					handleSocialData(action);
				}
			});
			return true;
		}

		return false;
	}

	private void openSectionByIndexKey(String indexKey) {
		int idx = PlatformState.getInstance().indexOfSection(
				indexKey);
		// An unknown key gives -1: no section opens.
		if (idx == -1) return;
		navigationManager.runDirtyJob(idx, true, true);
	}

	private void dispatchJob(final RenderState jobBundle) {

		// Every job goes to the navigation manager first; the rest of this method runs only when
		// views are not animated.
		ViewConfig config = ((ConfigurationManager) lookup("belnoDexPlatformConfigurationManager"))
				.getViewConfig();


		((NavigationManager) lookup("belnoDexPlatformNavigationManager"))
				.handleSectionUpdate(jobBundle, config.isAnimated());

		if (!config.isAnimated()) {

			// A job carrying page ids marks a failed render, and only the loading dialog is
			// closed.
			if (jobBundle.getPageCount() > 0) {
				Logger.debug("TAG_FRONT_END",
						"Cover not available due to error in processing step");
				dismissLoadingDialog();
			}

			else {

				SectionDto section = jobBundle.getSection();

				// Nothing happens when the top history entry already names this section, compared
				// ignoring case; an empty history always proceeds.
				if (NavigationHistory
						.getInstance().peek() == null
						|| !NavigationHistory
								.getInstance()
								.peek()
								.getName()
								.equalsIgnoreCase(section.getId())) {
					if (PlatformState.getInstance()
							.isSectionReady(section.getId())) {


						// An opening section plays as a full-screen cover with the drawer locked,
						// and its result returns to onActivityResult with request code 1001.
						if (section.getType() == AppConstants.SectionState.opening) {
							lockDrawer();
							Intent intent = new Intent(BaseActivity.this,
									VideoCoverActivity.class);
							intent.putExtra("section_dto", section);
							startActivityForResult(intent, 1001);
						} else {
							// This path needs at least one page, since the first page id goes into
							// history.
							unlockDrawer();

							PagerFragmentFactory.Orientation contentOrientation = StyleManager
									.getInstance().getScrollDirection(
											BaseActivity.this);

							PagerConfiguration pagerConfig = new PagerConfiguration();
							pagerConfig.setPosition(2);
							pagerConfig.setSection(section);

							Fragment page = PagerFragmentFactory.create(pagerConfig,
									contentOrientation);


							// A menu section creates the first history entry or reuses the top one
							// in place, so switching sections does not grow history.
							if (!NavigationHistory.getInstance()
									.hasEntries()) {
								NavigationHistory
										.getInstance()
										.pushEntry(
												section.getGroupId(),
												section.getId(),
												section.getPages()
														.get(0).getId(),
												section.getSectionTitle());
							} else {

								NavigationHistory.getInstance()
										.peek().setDescription(section.getSectionTitle());

								NavigationHistory.getInstance()
										.peek().setName(section.getId());
								NavigationHistory
										.getInstance()
										.peek()
										.setUrl(section.getGroupId());
								NavigationHistory.getInstance()
										.peek()
										.setTitle(section.getPages().get(0).getId());
							}

							// Replaced without a back stack entry, matching the history entry that
							// was overwritten.
							replaceFragment(pendingState, page,
									PagerFragmentFactory.TAG);
							setTitle(section.getSectionTitle());
						}

					} else {

						// A section that is not on the menu, or not in the map, is stacked: a new
						// history entry is pushed, and the visible pager is told it is hidden.
						setTitle(section.getSectionTitle());
						NavigationHistory
								.getInstance()
								.pushEntry(
										section.getGroupId(),
										section.getId(),
										section.getPages().get(0)
												.getId(),
										section.getSectionTitle());

						final Fragment fragment = findFragmentByTag(PagerFragmentFactory.TAG);

						if (fragment != null) {
						((VisibilityListener) fragment)
									.onVisibilityChanged(false);
						}

						PagerFragmentFactory.Orientation contentOrientation = StyleManager
								.getInstance().getScrollDirection(
										BaseActivity.this);

						PagerConfiguration pagerConfig = new PagerConfiguration();
						pagerConfig.setPosition(2);
						pagerConfig.setSection(section);

						Fragment page = PagerFragmentFactory.create(pagerConfig, contentOrientation);

						// When the top entry's sequence is 1, the pager is added; otherwise it
						// replaces the current one with a back stack entry, so Back returns to it.
						if (NavigationHistory
								.getInstance().peek()
								.getSequence() == 1)
							addFragment(pendingState, page,
									PagerFragmentFactory.TAG);
						else
							replaceFragmentWithBackStack(
									pendingState,
									page,
									PagerFragmentFactory.TAG);

					}

					if (config.isShowHeader()) {
						refreshOptionsMenu();
					}
				}

			}
		}

	}

	private void refreshOptionsMenu() {

		invalidateOptionsMenu();
	}

	private ConfigurationStatusReceiver configurationStatusReceiver = new ConfigurationStatusReceiver() {

		@Override
		public void onConfigurationFailed(String error) {

			// Failures are only logged, and the screen keeps its current setup.
			Logger.debug("TAG_CONFIGURATION", "CONFIGURATION COMPLETE WITH FAIL: "
					+ error);
		}

		@Override
		public void onConfigurationFailedWithCode(int code) {
			Logger.debug("TAG_CONFIGURATION",
					"CONFIGURATION COMPLETE WITH FAIL ERROR CODE: " + code);
		}

		@Override
		public void onConfigurationSuccess() {

			Logger.debug("TAG_CONFIGURATION", "CONFIGURATION COMPLETE WITH SUCCESS");
			// View setup runs on the UI thread: a tappable config sets up the action bar, a footer
			// starts the app UI download, and a header sets up the drawer.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					ViewConfig config = ((ConfigurationManager) lookup("belnoDexPlatformConfigurationManager"))
							.getViewConfig();
					if (config.isTappable()) {
						setupActionBar();
						invalidateOptionsMenu();
					}
					if(config.isShowFooter()){
						StyleManager.getInstance().downloadAppUi();
					}
					if (config.isShowHeader()) {
						setupDrawer();
					}
				}
			});

		}

		@Override
		public void onAppUiAvailable() {

			// Once the app UI is available, the menu adapter and action bar are refreshed on the
			// UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					ViewConfig config = ((ConfigurationManager) lookup("belnoDexPlatformConfigurationManager"))
							.getViewConfig();
					if (config.isShowHeader()) {
						invalidateMenuAdapter();
					}

					if (config.isTappable()) {
						setupActionBar();
					}
				}
			});

		}

	};
}
