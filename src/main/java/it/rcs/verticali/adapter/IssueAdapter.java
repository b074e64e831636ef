/*
 * Shows a paged RecyclerView of archived issues and single pages, each described by a Hashtable,
 * and adds a trailing "show more" row while more entries exist than are visible. visibleCount
 * starts at 10 and grows by 10 with each tap on that row. getItemCount and getItemViewType both
 * derive from visibleCount, so the show-more row sits at position visibleCount. Binding reads the
 * entry's keys, checks bookmarks through BookmarkManager, formats the date, shows the download
 * state and loads the thumbnail with Picasso. Tapping a finished download opens PdfViewerActivity
 * and relabels the current navigation history entry.
 */
package it.rcs.verticali.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lansano.archive.ArchiveManager;
import com.lansano.config.PublicationManager;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.customview.CustomTextView;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.navigation.HistoryEntry;
import it.rcs.verticali.application.BookmarkManager;
import it.rcs.verticali.menu.DownloadMenuClickListener;

import it.rcs.oggi.R;
import it.rcs.verticali.activity.PdfViewerActivity;
import it.rcs.verticali.activity.VerticaliDEActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class IssueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = IssueAdapter.class.getSimpleName();


    /**
     * An issueName in yyyyMMdd form is parsed here and redisplayed with the weekday and month
     * spelled out in the default locale.
     */
    SimpleDateFormat compactDateFormat  = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());


    /**
     * Each entry is read for issueName, productName, status, thumbPathFileName, progress and an
     * optional pageNumber. setIssues replaces the whole list.
     */
    private ArrayList<Hashtable> issues;
    protected class IssueViewHolder extends RecyclerView.ViewHolder {


        CustomTextView titleText;
        CustomTextView dateText;
        CustomTextView typeText;
        ImageView thumbnail;
        ImageButton overflowButton;
        View downloadBox;
        CustomTextView percentText;
        CustomTextView cancelText;
        ImageView bookmark;


        public IssueViewHolder(View itemView) {
            super(itemView);
        }
    }


    protected class ShowMoreViewHolder extends RecyclerView.ViewHolder {
        public ShowMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final BookmarkManager archiveManager;
    private final Map<String,Object> filterParams;

    private final int defaultPageSize = 10;
    private int visibleCount = defaultPageSize;

    /**
     * Stored and returned by getListener only. This class itself never calls onIssueDeleted.
     */
    private IssueListener listener;


    public interface IssueListener {
        void onIssueDeleted();
    }

    public IssueAdapter(ArrayList<Hashtable> items, BookmarkManager archiveManager, Map<String, Object> params) {


        this.issues = items;
        this.archiveManager = archiveManager;
        this.filterParams = params;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 1 is an issue row. Any other type, in practice 2, gets the show-more layout.
        if (type == 1) {

            View view = inflater.inflate(R.layout.item_list_archive, parent, false);

            IssueViewHolder vh = new IssueViewHolder(view);
            vh.titleText = (CustomTextView) view.findViewById(R.id.item_archive_issue_title);
            vh.dateText = (CustomTextView) view.findViewById(R.id.item_archive_issue_date);
            vh.typeText = (CustomTextView) view.findViewById(R.id.item_archive_issue_type);
            vh.thumbnail =  (ImageView) view.findViewById(R.id.item_archive_issue_thumbail);
            vh.overflowButton = (ImageButton) view.findViewById(R.id.item_archive_overflow);
            vh.downloadBox = view.findViewById(R.id.box_download_status);
            vh.percentText = (CustomTextView) view.findViewById(R.id.item_archive_issue_download_percent);
            vh.cancelText = (CustomTextView) view.findViewById(R.id.item_archive_issue_cancel);
            vh.bookmark = (ImageView) view.findViewById(R.id.item_archive_bookmark);
            return vh;

        } else {

            View view = inflater.inflate(R.layout.item_list_archive_show_more, parent, false);
            ShowMoreViewHolder vh = new ShowMoreViewHolder(view);
            return vh;
        }


    }

    @Override
    public int getItemViewType(int position) {

        // With 25 entries and visibleCount 10, positions 0 to 9 are issues and position 10 is
        // show-more.
        if (hasMoreItems() && position==visibleCount) {
            return 2; // show more

        } else {
            return 1; // item
        }

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof IssueViewHolder) {

            // Only positions below visibleCount reach here, so the index is within issues.
            final Hashtable data = issues.get(position);
            final String issueName = String.class.cast(data.get("issueName"));
            final String productName = String.class.cast(data.get("productName"));
            final String downloadStatus = String.class.cast(data.get("status"));
            final String thumbPathFileName = String.class.cast(data.get("thumbPathFileName"));
            // progress is a fraction from 0 to 1, given in any form whose toString parses as a
            // float. The int cast truncates, so 0.42 shows 42 and 0.999 shows 99.
            final Float progress = Float.parseFloat(data.get("progress").toString());
            int progressInt = (int)(100.0f * progress);

            boolean isBookmarked = archiveManager.isBookmarked(productName,issueName);

            IssueViewHolder.class.cast(holder).bookmark.setVisibility(isBookmarked?View.VISIBLE:View.GONE);

            // Entries with a pageNumber key are single pages. Their productName carries "_" plus
            // the page number, which is stripped before the title lookup, so "abc_12" with
            // pageNumber 12 becomes "abc".
            boolean isIssue = !data.containsKey("pageNumber");
            String name = productName;
            if(!isIssue)
                name = name.replace("_"+data.get("pageNumber"),"");
            String productTitle = PublicationManager.getInstance().getProductTitle(name);
            IssueViewHolder.class.cast(holder).titleText.setText(productTitle);

            // format only if date
            Date dataDate = null;
            try {
                // A name that is not in yyyyMMdd form throws ParseException, which blanks the date
                // line and logs the error.
                dataDate =  compactDateFormat.parse(issueName);
                String dateString = displayDateFormat.format(dataDate);
                IssueViewHolder.class.cast(holder).dateText.setText(dateString);
            } catch (ParseException e) {
                IssueViewHolder.class.cast(holder).dateText.setText("");
                Logger.log(TAG,e);
            }

            // Issue rows show the complete-issue label. Page rows show the page label followed by
            // the number.
            IssueViewHolder.class.cast(holder).typeText.setText(isIssue?holder.itemView.getContext().getString(R.string.archive_complete_issue):holder.itemView.getContext().getString(R.string.archive_pag_number)+data.get("pageNumber"));
            IssueViewHolder.class.cast(holder).typeText.setFont(isIssue?"BreraCondensed/BreCnLt.otf":"BreraCondensed/BreCnTh.otf");

            ArchiveManager.DownloadStatus status = ArchiveManager.parseStatus(downloadStatus);

            // Downloads that are playing or in progress show the percentage box and hide the
            // overflow menu. Paused, failed and finished ones show the menu instead.
            switch (status) {

                case DownloadStatusType_play:
                case DownloadStatusType_downloading:

                    IssueViewHolder.class.cast(holder).overflowButton.setVisibility(View.GONE);
                    IssueViewHolder.class.cast(holder).downloadBox.setVisibility(View.VISIBLE);
                    IssueViewHolder.class.cast(holder).percentText.setText(progressInt + "%");

                    break;

                case DownloadStatusType_pause:

                    IssueViewHolder.class.cast(holder).overflowButton.setVisibility(View.VISIBLE);
                    IssueViewHolder.class.cast(holder).downloadBox.setVisibility(View.GONE);

                    break;

                case DownloadStatusType_error:
                case DownloadStatusType_done:

                    IssueViewHolder.class.cast(holder).overflowButton.setVisibility(View.VISIBLE);
                    IssueViewHolder.class.cast(holder).downloadBox.setVisibility(View.GONE);

                    break;
            }

            // Picasso loads the thumbnail from a local file into the ImageView.
            Picasso.with(holder.itemView.getContext())
                    .load(new File(thumbPathFileName))
                    .into(IssueViewHolder.class.cast(holder).thumbnail);


            // The menu listener receives the adapter, this entry and its position, so menu actions
            // can work on this row.
            IssueViewHolder.class.cast(holder).overflowButton.setOnClickListener(new DownloadMenuClickListener(IssueAdapter.this,data,position));

            IssueViewHolder.class.cast(holder).cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel pauses the issue's download through PublicationManager.
                    PublicationManager.getInstance().archivePauseIssue(productName,issueName);
                }
            });


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // status and progress are fixed at bind time, so a row opens only after it is
                    // rebound with a done status and progress exactly 1.0.
                    if(status==ArchiveManager.DownloadStatus.DownloadStatusType_done && progress==1) {
                        openPdfViewer(v.getContext(), issueName, productName,isBookmarked);
                    }
                }
            });

        } else {

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap reveals 10 more entries, and notifyDataSetChanged rebinds the whole
                    // list with the new count.
                    visibleCount += defaultPageSize;
                    notifyDataSetChanged();

                }
            });
        }
    }


    @Override
    public int getItemCount() {


        // With 25 entries the count is 11, then 21 after one tap. After the second tap
        // visibleCount is 30, there are no more items, and the count is 25.
        if (hasMoreItems()) {
            int hasMoreCtn = 1;
            return visibleCount + hasMoreCtn; // show more
        } else {
            return issues.size();
        }
    }


    public void setIssues(ArrayList<Hashtable> issues) {

        // visibleCount is kept, so if the new list is no longer than the expanded count, all of it
        // shows with no show-more row.
        this.issues = issues;
        notifyDataSetChanged();
    }


    private void openPdfViewer(Context c, String issueName, String productName, boolean isBookmarked) {

        if(null==c)
            return;

        Intent intent = new Intent(c, PdfViewerActivity.class);
        // NEW_TASK allows starting from a non-activity context. CLEAR_TOP drops activities above
        // an existing viewer instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // issueDate receives the yyyyMMdd issue name and issueName receives the product name. For
        // a bookmarked issue, issuePAge carries the first bookmark id.
        intent.putExtra("issueDate", issueName);
        intent.putExtra("issueName", productName);
        if(isBookmarked)
            intent.putExtra("issuePAge", archiveManager.getFirstBookmarkId(productName,issueName));
        c.startActivity(intent);


        // c must be a VerticaliDEActivity, otherwise this cast throws. The relabelling runs after
        // startActivity has already been called.
        NavigationManager nm = ((NavigationManager)VerticaliDEActivity.class.cast(c).getManager("belnoDexPlatformNavigationManager"));
        // Nothing is relabelled while no section has been opened (the history is empty).
        HistoryEntry entry = nm.getCurrentSection();
        if (entry != null) {
            entry.setLabel("topbar.pdfviewer");
            entry.setName(PdfViewerActivity.SCREEN_NAME);
        }
    }


    private boolean hasMoreItems() {
        // A strict comparison: with exactly visibleCount entries no show-more row appears.
        return issues.size() > visibleCount;
    }

    public void setListener(IssueListener listener) {
        this.listener = listener;
    }

    public IssueListener getListener() {
        return listener;
    }

}
