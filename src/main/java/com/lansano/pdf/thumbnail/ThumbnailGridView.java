package com.lansano.pdf.thumbnail;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.lansano.pdf.render.DecodeService;

/**
 * The page grid the reader lays over its pages (tag "thumnailview"): a tap on a page reports it to
 * the item listener; a tap beside the pages goes to the view's own click listener.
 */
public class ThumbnailGridView extends FrameLayout {
    private final GridView grid;
    private final ThumbnailAdapter<DecodeService> adapter;

    public ThumbnailGridView(Context context, DecodeService service) {
        super(context);
        setTag("thumnailview");
        setBackgroundColor(Color.argb(220, 40, 40, 40));
        setClickable(true);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // At least three columns, one more for each 240 px of screen width: a 1080 px wide screen
        // gets 1080 / 240 = 4 columns.
        int columns = Math.max(3, width / 240);
        // At least 4 px, else a hundredth of the width: 10 px on a 1080 px screen.
        int spacing = Math.max(4, width / 100);
        grid = new GridView(context);
        grid.setNumColumns(columns);
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        grid.setPadding(spacing, spacing, spacing, spacing);
        // A cell's width is the screen less the padding on both sides and the gaps between
        // columns: (1080 - 10 * 5) / 4 = 257 px.
        adapter = new ThumbnailAdapter<>(context, service, (width - spacing * (columns + 1)) / columns);
        grid.setAdapter(adapter);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(final ThumbnailAdapter.ItemClickListener listener) {
        // The listener receives the adapter, not the GridView, as its parent.
        grid.setOnItemClickListener((parent, view, position, id) -> listener.onItemClick(adapter, view, position, id));
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        // a tap between or beside the thumbnails
        grid.setOnTouchListener((v, event) -> {
            // Only a lift on no cell counts; returning false for every other event leaves item
            // taps and scrolling to the grid.
            if (event.getAction() == android.view.MotionEvent.ACTION_UP
                    && grid.pointToPosition((int) event.getX(), (int) event.getY()) == GridView.INVALID_POSITION) {
                listener.onClick(ThumbnailGridView.this);
                return true;
            }
            return false;
        });
    }

    /** Redraws the thumbnails, e.g. after the bookmarks changed. */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }
}
