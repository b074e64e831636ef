package com.lansano.pdf.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansano.config.PublicationManager;
import com.lansano.pdf.render.DecodeService;

/**
 * The pages of an issue as thumbnails, with the bookmark mark on bookmarked pages; a thumbnail
 * not yet decoded is asked for in the background and the grid redraws when it arrives.
 */
public class ThumbnailAdapter<T extends DecodeService> extends BaseAdapter implements DecodeService.DecodeListener {

    public interface ItemClickListener {
        void onItemClick(ThumbnailAdapter<?> adapter, View view, int position, long id);
    }

    private final Context context;
    private final T service;
    private final int cellWidth;

    public ThumbnailAdapter(Context context, T service, int cellWidth) {
        this.context = context;
        this.service = service;
        this.cellWidth = cellWidth;
    }

    @Override
    public int getCount() {
        return service.getPageCount();
    }

    @Override
    public Object getItem(int position) {
        // Both item and id are the zero-based page index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout cell = (FrameLayout) convertView;
        // Cells are built once and then reused; the lookups by child index below rely on the order
        // thumbnail, mark, number.
        if (cell == null) {
            cell = new FrameLayout(context);
            // Cell height follows the thumbnail aspect, falling back to 1.4 when the width is
            // unknown; e.g. a 200 px cell is 280 px tall.
            float ratio = service.getThumbWidth() > 0 ? service.getThumbHeight() / service.getThumbWidth() : 1.4f;
            cell.setLayoutParams(new AbsListView.LayoutParams(cellWidth, (int) (cellWidth * ratio)));
            ImageView thumb = new ImageView(context);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setBackgroundColor(Color.WHITE);
            cell.addView(thumb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ImageView mark = new ImageView(context);
            cell.addView(mark, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            TextView number = new TextView(context);
            number.setTextColor(Color.DKGRAY);
            cell.addView(number, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        Bitmap bitmap = service.getThumbnail(position);
        if (bitmap == null) {
            // Not decoded yet: whatever the request returns is shown meanwhile, and onBitmapReady
            // redraws once the thumbnail arrives.
            bitmap = service.requestBitmap(position, this);
        }
        ((ImageView) cell.getChildAt(0)).setImageBitmap(bitmap);
        ImageView mark = (ImageView) cell.getChildAt(1);
        // A reused cell must have its mark cleared when the page is not bookmarked.
        mark.setImageBitmap(service.isBookmarked(position) ? PublicationManager.getBookmarkBitmap() : null);
        ((TextView) cell.getChildAt(2)).setText(String.valueOf(position + 1));
        return cell;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // Any ready bitmap redraws the whole grid, and getView asks again for every visible page.
        notifyDataSetChanged();
    }

    @Override
    public void onPageOpened(int page, boolean success) {
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadComplete() {
    }

    @Override
    public void onPageChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onPageRendered() {
    }
}
