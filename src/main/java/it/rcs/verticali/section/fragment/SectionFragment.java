/*
 * Shows one section's pages in a vertical pager, taking the section from SectionRepository by the
 * index in its arguments and building a PageFragmentAdapter over it once the activity exists.
 * Broadcast receivers registered in onAttach and removed in onDetach hear the update and
 * section-completed events for this section. A ready update is preloaded on a background thread
 * and then swapped in by setSection, either at once or, when the section is shown at the first
 * level, after a tap on the update button. A single visible flag tracks whether the section is on
 * screen and is forwarded to the current page as the pager moves. The lifecycle order matters:
 * onCreate sets the section, onCreateView the pager, onViewCreated the button and
 * onActivityCreated the adapter.
 */
package it.rcs.verticali.section.fragment;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.ActivityConnectorReceiver;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.callback3.UpdateManager;
import com.belnodex.platform.callback3.UpdateManager.UpdateReceiver;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.cor.cache.ProcessingItem;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.Processor;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.cor.factory.PageChainFactory;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.customview.CustomTextView;
import com.belnodex.platform.fragment.VisibilityListener;
import com.belnodex.platform.fragment.pager.config.PagerConfiguration;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.ui.components.VerticalViewPager;
import it.rcs.oggi.R;
import it.rcs.verticali.section.SectionRepository;
import it.rcs.verticali.section.adapter.PageFragmentAdapter;

import java.util.ArrayList;

public class SectionFragment extends Fragment implements VisibilityListener, UpdateManager.UpdateListener {

    public static String tag = SectionFragment.class.getName();

    private PageFragmentAdapter adapter;
    private VerticalViewPager pager;
    private final int startPage; // starting page in the pager
    private SectionDto section;
    private int lastPosition = -1; // previous position of pager (PageChangeListener)
    private int offscreenPages;
    /**
     * A section-wide flag telling whether this section is on screen; updateFragmentVisibility acts
     * only when it flips, and SectionPagerAdapter reads it through isPageVisible.
     */
    private boolean visible = false;
    /**
     * Created with the fragment, so it posts to the Looper of the thread that constructed it, and
     * the preload callbacks run there.
     */
    private Handler handler;
    /**
     * An update waiting for the button tap; onVisibilityChanged applies and clears it when the
     * section is left.
     */
    private SectionDto pendingSection;
    private View updateButton;

    public SectionFragment() {
        startPage = 0;
        handler = new Handler();
    }


    /**
     * Hides the button and swaps in the pending update after preloading. The callback reads
     * pendingSection when it runs, not when it is posted, and the field is not cleared here.
     */
    public void applyPendingUpdate() {
        if (pendingSection != null) {
            updateButton.setVisibility(View.GONE);
            preloadSection(pendingSection, new Runnable() {
                @Override
                public void run() {
                    setSection(pendingSection);
                }
            });
        }
    }


    private void preloadSection(SectionDto toLoad, Runnable callback) {
        // The pdeip is read on the calling thread before the worker starts.
        IndexPdeipDto pdeip = PlatformState.getInstance().getPdeip();
        new Thread(new Runnable() {
            @Override public void run() {
                if (toLoad != null) {
                    // Pages go one after another through their file chain, with a logger that
                    // drops every message. The callback is posted back through handler only after
                    // the last page, and never when toLoad is null.
                    for (PageDto page : toLoad.getPages()) {
                        ProcessingItem<ProcessingState> chain = PageChainFactory.createFileChain(toLoad, page, pdeip);
                        RequestContext ctx = new RequestContext();
                        ctx.setErrorHandler(new Processor.StepLogger() {
                            @Override public void logObject(String key, Object object) {}
                            @Override public void logMessage(String key, String s) {}
                            @Override public void logError(String key, String s, Exception e) {}
                            @Override public void logInfo(String msg) {}
                        });
                        chain.process(ctx);
                    }
                    handler.post(callback);
                }
            }

        }).start();

    }

    private void updateFragmentVisibility(boolean visibility, int position) {
        // With the flag set, a move from page 2 to page 3 first tells page 2 it is hidden and
        // clears the flag, then tells page 3 it is shown and sets the flag again. A call that
        // would not change the flag does nothing.
        if (visible != visibility) {
            Fragment f = adapter.getFragment(position);

            // A page that is not a VisibilityListener, or is not currently held by the adapter, is
            // skipped, but the flag still changes.
            if (f != null && f instanceof VisibilityListener) {
                VisibilityListener.class.cast(f).onVisibilityChanged(visibility);
            }
            visible = visibility;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the section from onCreate and the pager from onCreateView, both of which run
        // before this callback.
        adapter = new PageFragmentAdapter(this.getChildFragmentManager(), this.getActivity(), section,false);
        pager.setAdapter(adapter);
        pager.setCurrentItem(startPage);
    }


    private UpdateReceiver updateListener = new UpdateReceiver() {
        @Override
        public void onUpdateAvailable(int sectionIndex, int updateType, RenderState state) {
            // Acts only when the state reports zero pages, the update type is 2 and the state's
            // section has this section's id, compared ignoring case. It then queues this section
            // through the broadcaster with its platform index.
            if (state.getPageCount() == 0) {
                SectionDto section = state.getSection();
                if (updateType == 2 && section != null) {
                    if (SectionFragment.this.section != null && SectionFragment.this.section.getId().equalsIgnoreCase(section.getId())) {
                        PlatformBroadcaster broadcaster = new PlatformBroadcaster(getActivity());
                        broadcaster.queueSectionForUpdateLow(PlatformState.getInstance().indexOfSection(SectionFragment.this.section.getId()), false, sectionIndex, updateType);
                    }
                }
            }
        }

        @Override
        public void onUpdateInstalled(int sectionIndex, int updateType, RenderState state) {
        }

        @Override
        public void onUpdateReadyToInstall(int sectionIndex, int updateType, RenderState state) {
            // Type 1 is new data the sync queued for update (timer, return, new structure);
            // type 2 a probable update this section queued once the engine had checked it.
            if ((updateType == 1 || updateType == 2) && state.getPageCount() == 0) {
                final SectionDto section = state.getSection();
                if (section == null) {
                    return;
                }
                if (SectionFragment.this.section == null) {
                    return;
                }

                if (SectionFragment.this.section.getId().equalsIgnoreCase(section.getId())) {
                    // The navigation manager is looked up by name in the component registry on
                    // every ready event.
                    NavigationManager manager = (NavigationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager");
                    // When the section is visible at the first level, the update waits for a
                    // tap so content does not change under the reader. Otherwise it is preloaded
                    // and swapped in silently.
                    if (visible && manager.getCurrentSection() != null && manager.getCurrentSection().getSequence() == 1) {
                        pendingSection = section;
                        updateButton.setVisibility(View.VISIBLE);
                        updateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateButton.setVisibility(View.GONE);
                                preloadSection(section, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Before swapping, the tap path rechecks that the section
                                        // is still visible and that the state's section still has
                                        // this section's id.
                                        if (visible) {
                                            if (state.getPageCount() == 0 && state.getSection().getId().equalsIgnoreCase(SectionFragment.this.section.getId())) {
                                                setSection(section);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // precarico tutte le pagine della sezione in background
                        // quando hanno finito passo alla versione nuova
                        preloadSection(section, new Runnable() {
                            @Override
                            public void run() {
                                // The silent path rechecks only the id against the section held
                                // when the preload finishes.
                                if (state.getPageCount() == 0 && state.getSection().getId().equalsIgnoreCase(SectionFragment.this.section.getId())) {
                                    setSection(section);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * A PDF page is made before the section's download has brought its file; once the section
     * completes, the adapter makes its PDF pages again over the files, as the web pages reload.
     */
    private ActivityConnectorReceiver completedSectionListener = new ActivityConnectorReceiver() {
        @Override
        public void onSectionCompleted(RenderState state) {
            // Only the event for this section, matched by id ignoring case, refreshes the adapter,
            // which then rebuilds the PDF reader pages through getItemPosition.
            if (adapter != null && section != null && state.getSection() != null && section.getId().equalsIgnoreCase(state.getSection().getId())) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLocalMethodInvoked(String methodName, ArrayList<String> params) {
        }

        @Override
        public void onCorReport(RenderState corReport) {
        }
    };

    /**
     * The section shown takes the updates that the update manager dispatches.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only becoming visible registers; becoming hidden leaves the registration as it is.
        if (isVisibleToUser) {
            ((UpdateManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUpdaterManager")).setUpdateListener(this);
        }
    }

    /**
     * An update the sync found but did not queue (no wifi): the section shown is queued for it, as
     * an available update's broadcast queues it.
     */
    @Override
    public void onUpdate(int source, int type, RenderState sectionUpdate) {
        // isAdded guards getActivity, which the broadcaster needs.
        if (isAdded()) {
            PlatformBroadcaster broadcaster = new PlatformBroadcaster(getActivity());
            broadcaster.queueSectionForUpdateLow(PlatformState.getInstance().indexOfSection(section.getId()), false, source, type);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each receiver is registered with a permission, so only senders holding that permission
        // reach it.
        activity.registerReceiver(completedSectionListener, new IntentFilter("belnoDexPlatformActivityConnectorCompletedSectionIntentAction"), AppConstants.Permissions.ACTIVITY_CONNECTOR_PERMISSION, null);
        // One receiver is registered for three actions; onDetach unregisters it once, and that removes
        // all three.
        activity.registerReceiver(updateListener, new IntentFilter("belnoDexPlatformUpdateAvailableIntentAction"), AppConstants.Permissions.UPDATER_PERMISSION, null);
        activity.registerReceiver(updateListener, new IntentFilter("belnoDexPlatformUpdateInstalledIntentAction"), AppConstants.Permissions.UPDATER_PERMISSION, null);
        activity.registerReceiver(updateListener, new IntentFilter("belnoDexPlatformUpdateReadyToBeInstalledIntentAction"), AppConstants.Permissions.UPDATER_PERMISSION, null);
    }


    @Override
    public void onDetach() {
        // Unregistering runs before super.onDetach, while getActivity still returns the activity.
        getActivity().unregisterReceiver(updateListener);
        getActivity().unregisterReceiver(completedSectionListener);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments come from newInstance and are read before super.onCreate. startPage
        // indexes SectionRepository's filtered list, not the platform list, so the repository must
        // still hold the list that SectionPagerAdapter counted; an index past its end throws.
        PagerConfiguration data = (PagerConfiguration) getArguments().getSerializable("ARG_CONFIGURATION_DTO");
        SectionRepository repository = SectionRepository.getInstance();
        section = repository.getSections().get(data.getStartPage());
        offscreenPages = data.getPosition();
        super.onCreate(savedInstanceState);
    }

    public static SectionFragment newInstance(PagerConfiguration data) {
        // Instantiate a new fragment
        // Save the parameters
        Bundle args = new Bundle();
        // Arguments survive the fragment being recreated by the system, which constructor fields
        // do not; the key must match the one onCreate reads.
        args.putSerializable("ARG_CONFIGURATION_DTO", data);

        SectionFragment fragment = new SectionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webcontainer_pager_vertical, null);
        pager = (VerticalViewPager) view.findViewById(R.id.pager);
        // SectionPagerAdapter sets this to 1 through the configuration.
        pager.setOffscreenPageLimit(offscreenPages);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Moving forward pushes the page into navigation history and moving back discards
                // it. Page 0, the cover, is never pushed into history.
                if (i > lastPosition) {
                    // vado dalla pagina i-1-ma alla pagina i-ma
                    if (i != 0) { // non sono alla copertina
                        // A forward jump pushes only the page landed on and notifies the page just
                        // before it, not the page left. From the initial -1, selecting page 0
                        // counts as forward but pushes nothing.
                        NavigationHistory.getInstance().pushRenamed(section.getPages().get(i).getId());
                        updateFragmentVisibility(false, i - 1);
                        updateFragmentVisibility(true, i);
                    }
                }
                else {
                    // vado dalla pagina i+1-ma alla pagina i-ma
                    if (i < lastPosition) { // torno indietro, anche verso la copertina
                        // pop, as an empty history got nothing from pushRenamed
                        NavigationHistory.getInstance().pop();
                        updateFragmentVisibility(false, i + 1);
                        updateFragmentVisibility(true, i);
                    }
                }
                // Recorded after handling, so selecting the same page again neither pushes nor
                // pops.
                lastPosition = i;
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hideUpdateButton and setUpdateClickListener use this view, so they may be called only
        // after onViewCreated.
        updateButton = view.findViewById(R.id.btn_update_page);
        CustomTextView text = (CustomTextView) updateButton.findViewById(R.id.item_archive_issue_title);
        text.setText(R.string.new_contents_available);

    }

    private void rebuildAdapter() {
        // The three-argument constructor leaves resolvePath false, as in onActivityCreated.
        // lastPosition is reset to the current item so that the next selection is compared against
        // it.
        adapter = new PageFragmentAdapter(this.getChildFragmentManager(), this.getActivity(), section);
        pager.setAdapter(adapter);
        lastPosition = pager.getCurrentItem();
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
        if (this.isAdded()) {
            // The current page receives the change through the shared flag.
            updateFragmentVisibility(visibility, pager.getCurrentItem());
            if (!visibility) {
                if (updateButton != null && updateButton.getVisibility() == View.VISIBLE) {
                    // Leaving a section that showed the update button applies the pending update
                    // and drops the pending prompt.
                    updateButton.setVisibility(View.GONE);
                    // se l'aggiornamento è disponibile sul fragment che ho appena abbandonato lo applico
                    if (pendingSection != null) {
                        final SectionDto update = pendingSection;
                        pendingSection = null;
                        preloadSection(update, new Runnable() {
                            @Override
                            public void run() {
                                setSection(update);
                            }
                        });
                    } else {
                        // A button shown by setUpdateClickListener has no pending section, so
                        // leaving rebuilds the adapter over the current section instead.
                        rebuildAdapter();
                    }
                }
            }
        }
    }

    /**
     * Touches the pager, so it must run on the thread that owns the view; the preload callbacks
     * reach it through handler.
     */
    public void setSection(SectionDto s) {
        this.section = s;
        rebuildAdapter();
    }

    public boolean isPageVisible() {
        return visible;
    }

    public void hideUpdateButton() {
        updateButton.setVisibility(View.GONE);
    }

    /**
     * The listener is wrapped so that the button hides before the caller's listener runs.
     */
    public void setUpdateClickListener(View.OnClickListener listener) {
        updateButton.setVisibility(View.VISIBLE);
        View.OnClickListener decorator = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButton.setVisibility(View.GONE);
                listener.onClick(v);
            }
        };
        updateButton.setOnClickListener(decorator);

    }
}
