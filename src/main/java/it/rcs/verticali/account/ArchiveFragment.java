/*
 * Shows archived issues in one list with three tabs, grouping them as daily, local or extra by the
 * product type that the publication manager reports for each issue's productName. updateViews
 * re-reads the archive and sets the empty view, counter and tab visibility. After the adapters
 * exist it also hands each adapter its new list. updateViews runs once in onActivityCreated before
 * the adapters are built, and again on every archive listener callback and after an issue is
 * deleted. The list shows one adapter at a time, chosen first by the first non-empty group and
 * later by tab clicks. A local bookmark broadcast reloads bookmarks and refreshes the adapter on
 * screen.
 */
package it.rcs.verticali.account;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansano.config.PublicationManager;
import com.lansano.archive.ArchiveManager.DownloadStatus;
import com.belnodex.platform.customview.CustomTextView;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.fragment.base.AbstractFragment;
import com.belnodex.platform.util.DeviceUtils;

import it.rcs.oggi.R;
import it.rcs.verticali.adapter.IssueAdapter;
import it.rcs.verticali.application.BookmarkManager;
import it.rcs.verticali.application.VerticaliDEApplication;
import it.rcs.verticali.archive.ArchiveManager;
import it.rcs.verticali.receiver.BookmarkReceiver;
import it.rcs.verticali.ui.customview.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;

public class ArchiveFragment extends AbstractFragment implements ArchiveManager.ArchiveListener {

    public static final String TAG = ArchiveFragment.class.getName();

    /**
     * Fetched from the application's managers in onActivityCreated; the bookmark receiver and all
     * three adapters use it after that.
     */
    private BookmarkManager bookmarkManager;
    /**
     * The same map reference is handed to all three adapters.
     */
    private HashMap<String, Object> bookmarkMap;

    private View emptyView;
    private View archiveView;
    private RecyclerView archiveList;
    private TextView counterView;

    /**
     * Replaced with the publication manager's archive list on each updateViews call.
     */
    private ArrayList<Hashtable> allItems;

    private IssueAdapter allAdapter;
    private IssueAdapter localAdapter;
    private IssueAdapter extraAdapter;

    /**
     * splitByProduct builds these three lists anew on every update, so the adapters only see the
     * new contents through setIssues.
     */
    private ArrayList<Hashtable> dailyItems;
    private ArrayList<Hashtable> localItems;
    private ArrayList<Hashtable> extraItems;

    private View blueSticks;
    private CustomTextView cdsTab;
    private CustomTextView localTab;
    private CustomTextView extraTab;

    private View archiveTitle;

    public ArchiveFragment() {
    }

    public static ArchiveFragment newInstance() {
        ArchiveFragment fragment = new ArchiveFragment();
        return fragment;
    }

    private BookmarkReceiver bookmarkReceiver = new BookmarkReceiver() {
        @Override
        public void onBookmarkAction() {
            // Load failures are ignored, so the list still redraws with the bookmarks the manager
            // already holds.
            try {
                bookmarkManager.loadBookmarks();
            } catch (NetworkException |
                    JSONException ignored) {}
            // Only the adapter now attached to the list is told to redraw. The others bind fresh
            // rows when their tab attaches them again.
            IssueAdapter adapter = (IssueAdapter) archiveList.getAdapter();
            if (allAdapter.equals(adapter)) {
                allAdapter.notifyDataSetChanged();
            }
            else if (localAdapter.equals(adapter)) {
                localAdapter.notifyDataSetChanged();
            }
            else if (extraAdapter.equals(adapter)) {
                extraAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Each tab attaches its own adapter and gives its own label the BreCnSb.otf face, while the
     * other two labels get BreCnTh.otf, so the font marks the chosen tab. updateViews also calls
     * this directly with a tab view, since only the view id is read.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.header_tab_cds:
                    archiveList.setAdapter(allAdapter);
                    cdsTab.setFont("BreraCondensed/BreCnSb.otf");
                    localTab.setFont("BreraCondensed/BreCnTh.otf");
                    extraTab.setFont("BreraCondensed/BreCnTh.otf");
                    break;

                case R.id.header_tab_local:
                    archiveList.setAdapter(localAdapter);
                    localTab.setFont("BreraCondensed/BreCnSb.otf");
                    cdsTab.setFont("BreraCondensed/BreCnTh.otf");
                    extraTab.setFont("BreraCondensed/BreCnTh.otf");
                    break;

                case R.id.header_tab_extra:
                    archiveList.setAdapter(extraAdapter);
                    extraTab.setFont("BreraCondensed/BreCnSb.otf");
                    localTab.setFont("BreraCondensed/BreCnTh.otf");
                    cdsTab.setFont("BreraCondensed/BreCnTh.otf");
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_archive, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.emptyView = view.findViewById(R.id.empty_archive_view);
        this.archiveView = view.findViewById(R.id.archive_view);
        this.archiveList = (RecyclerView) view.findViewById(R.id.archive_list);
        this.counterView = (TextView) view.findViewById(R.id.archive_item_counter);
        this.archiveTitle = view.findViewById(R.id.archive_title);
        this.blueSticks = view.findViewById(R.id.blue_sticks);
        this.cdsTab = (CustomTextView) view.findViewById(R.id.header_tab_cds);
        this.localTab = (CustomTextView) view.findViewById(R.id.header_tab_local);
        this.extraTab = (CustomTextView) view.findViewById(R.id.header_tab_extra);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here and removed in onDestroyView, so bookmark broadcasts and archive
        // callbacks reach this fragment only while its view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bookmarkReceiver,
                new IntentFilter("verticaliDeBookmarkIntentAction"));

        ArchiveManager.getInstance().addArchiveListener(this);

        // The title and the blue sticks are shown only on tablets.
        archiveTitle.setVisibility(DeviceUtils.isTablet(getActivity())
                ? View.VISIBLE : View.GONE);

        blueSticks.setVisibility(DeviceUtils.isTablet(getActivity())
                ? View.VISIBLE : View.GONE);

        archiveList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        archiveList.setLayoutManager(layoutManager);

        DividerItemDecoration divider =
                new DividerItemDecoration(getActivity());
        archiveList.addItemDecoration(divider);

        // Runs before the adapters exist. allAdapter is still null, so updateViews only sets the
        // views and builds the three lists here.
        updateViews();

        // With no daily issues, this marks the same tab that the adapter choice below will show.
        // With daily issues, the cds tab keeps its font as inflated.
        if (dailyItems.isEmpty() && !localItems.isEmpty()) {

            localTab.setFont("BreraCondensed/BreCnSb.otf");

        } else if (dailyItems.isEmpty() && !extraItems.isEmpty()) {

            extraTab.setFont("BreraCondensed/BreCnSb.otf");
        }

        bookmarkManager = (BookmarkManager) VerticaliDEApplication.getInstance()
                .getManagers().getManager("verticaliDeBookmarkManager");

        // Failures are swallowed so the screen still opens. The adapters then start with whatever
        // bookmarks the manager already holds.
        try {

            bookmarkManager.loadBookmarks();

        } catch (NetworkException |
                JSONException ignored) {}

        allAdapter = new IssueAdapter(dailyItems, bookmarkManager, bookmarkMap);
        localAdapter = new IssueAdapter(localItems, bookmarkManager, bookmarkMap);
        extraAdapter = new IssueAdapter(extraItems, bookmarkManager, bookmarkMap);

        allAdapter.setListener(adapterListener);
        localAdapter.setListener(adapterListener);
        extraAdapter.setListener(adapterListener);


        // Picks the first non-empty group in daily, local, extra order. If all three are empty,
        // the extra adapter is attached with an empty list.
        if (!dailyItems.isEmpty()) {

            archiveList.setAdapter(allAdapter);

        } else if (!localItems.isEmpty()) {

            archiveList.setAdapter(localAdapter);

        } else {

            archiveList.setAdapter(extraAdapter);
        }

        cdsTab.setOnClickListener(tabClickListener);
        localTab.setOnClickListener(tabClickListener);
        extraTab.setOnClickListener(tabClickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bookmarkReceiver);
        ArchiveManager.getInstance().removeArchiveListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The archive flag is cleared while this screen is resumed and set again in onPause when
        // it leaves the foreground.
        PublicationManager.getInstance().setArchiveFlag(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        PublicationManager.getInstance().setArchiveFlag(true);
    }

    /**
     * Example: five archived issues, three of type daily and two of type local, while the extra
     * tab is showing. The counter gets 5, the extra tab is hidden, the extra adapter has 0 items,
     * and the tab listener switches to cdsTab and allAdapter.
     */
    private void updateViews() {
        allItems = PublicationManager.getInstance().getArchivedProducts();
        boolean empty = allItems == null || allItems.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        archiveView.setVisibility(empty ? View.GONE: View.VISIBLE);
        // getString reads the host's resources, so the counter is only set while the fragment is
        // added.
        if (isAdded()) {
            counterView.setText(String.format(getString(R.string.archive_counter), allItems.size()));
        }

        splitByProduct(allItems);

        cdsTab.setVisibility(dailyItems.isEmpty() ? View.GONE : View.VISIBLE);
        localTab.setVisibility(localItems.isEmpty() ? View.GONE : View.VISIBLE);
        extraTab.setVisibility(extraItems.isEmpty() ? View.GONE : View.VISIBLE);
        // the adapters exist once the screen is built (the first call comes before them)
        if (allAdapter != null) {
            allAdapter.setIssues(dailyItems);
            localAdapter.setIssues(localItems);
            extraAdapter.setIssues(extraItems);
            // a shown tab left empty gives way to the first tab with issues
            if (archiveList.getAdapter().getItemCount() == 0) {
                tabClickListener.onClick(!dailyItems.isEmpty() ? cdsTab : !localItems.isEmpty() ? localTab : extraTab);
            }
        }
    }

    /**
     * Each download status change, progress tick, finished download, ready product and ready
     * archive leads to a full rebuild of the groups, counter, tabs and adapters.
     */
    @Override
    public void onStatusChanged(DownloadStatus status, Hashtable item) {
        updateViews();
    }

    @Override
    public void onProgress(Hashtable item, float progress) {
        updateViews();
    }

    @Override
    public void onDownloadFinished(DownloadStatus status, Hashtable item) {
        updateViews();
    }

    @Override
    public void onProductReady(Hashtable product) {
        updateViews();
    }

    @Override
    public void onArchiveReady() {
        updateViews();
    }

    /*
        Divide Collection items by the product type of their productName
     */
    private void splitByProduct(ArrayList<Hashtable> items) {

        // New lists each time, so an issue never carries over from an earlier grouping.
        dailyItems = new ArrayList<>();
        localItems = new ArrayList<>();
        extraItems = new ArrayList<>();

        // A tipo that is not exactly "daily" or "local", null included, puts the issue in the
        // extra group. The constant-first equals keeps a null tipo from throwing.
        for (Hashtable item : items) {
            String productName = ((String) item.get("productName"));
            String tipo = PublicationManager.getInstance().getProductTipo(productName);
            if ("daily".equals(tipo)) {
                dailyItems.add(item);

            } else if ("local".equals(tipo)) {
                localItems.add(item);

            } else {
                extraItems.add(item);
            }
        }
    }

    /**
     * A deletion from any of the three adapters rebuilds every group, so the counter and tab
     * visibility follow it.
     */
    private IssueAdapter.IssueListener adapterListener = new IssueAdapter.IssueListener() {
        @Override
        public void onIssueDeleted() {
            updateViews();
        }
    };
}
