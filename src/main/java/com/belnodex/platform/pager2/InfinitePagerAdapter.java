/*
 * Wraps a PagerAdapter and reports two extra padding positions, so virtual position 0 and the last
 * position mirror the last and first real items. toRealPosition maps a virtual position back to a
 * real one by subtracting 1 and wrapping modulo the real count. When boundary caching is on, items
 * destroyed at the first or last real position are held in cachedItems, keyed by virtual position.
 * The next instantiateItem for that position returns the held item instead of calling the wrapped
 * adapter. Fragment adapters receive positions unconverted, and the remaining callbacks pass
 * straight through.
 */
package com.belnodex.platform.pager2;

import android.os.Parcelable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public class InfinitePagerAdapter extends PagerAdapter {

    private PagerAdapter adapter;

    /**
     * Set it to true when working with infinite pager
     */
    private boolean boundaryCaching;

    /**
     * Keyed by virtual position, and an entry is removed once it is handed back, so each cached
     * item is returned at most once.
     */
    private SparseArray<CachedItem> cachedItems = new SparseArray<CachedItem>();

    static class CachedItem {

        Object item;

        ViewGroup container;

        int position;

        public CachedItem(ViewGroup container, int pos, Object item) {
            this.container = container;
            this.position = pos;
            this.item = item;
        }
    }

    InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    void setBoundaryCaching(boolean flag) {
        boundaryCaching = flag;
    }

    @Override
    public void notifyDataSetChanged() {
        // TODO avoid this complete cleanup
        cachedItems = new SparseArray<>();
        // Replacing the map discards every held boundary item before the pager queries positions
        // again.
        super.notifyDataSetChanged();
    }

    int toRealPosition(int position) {
        int realCount = getRealCount();
        // An empty wrapped adapter maps every position to 0, although getCount() still reports 2.
        if (realCount == 0) {
            return 0;
        }
        // With a real count of 3, virtual 0 gives -1 % 3 = -1, plus 3 = 2 (the last item); virtual
        // 4 gives 3 % 3 = 0 (the first); virtual 1 gives 0.
        int realPosition = (position - 1) % realCount;
        if (realPosition < 0) {
            realPosition += realCount;
        }
        return realPosition;
    }

    private int getFirstPosition() {
        return 1;
    }

    private int getLastPosition() {
        // Equals the real count, for example 3 for three items; with an empty adapter it is 0.
        return getFirstPosition() + getRealCount() - 1;
    }

    @Override
    public int getCount() {
        // One padding slot before the real items and one after.
        return adapter.getCount() + 2;
    }

    /**
     * Maps a position of the real adapter to the position in the infinite adapter.
     */
    public int toVirtualPosition(int aPosition)
    {
        // There is no wrapping, so the result falls in 1..realCount only for inputs in
        // 0..realCount-1.
        return aPosition+1;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    public PagerAdapter getRealAdapter() {
        return adapter;
    }

    public PagerAdapter getInnerAdapter() {
        return adapter;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        boolean fragmental = (getRealAdapter() instanceof FragmentPagerAdapter
                || getRealAdapter() instanceof FragmentStatePagerAdapter);
        // When the wrapped adapter is a fragment adapter, virtual positions reach it unconverted.
        int realPosition = fragmental ? position : toRealPosition(position);

        if (boundaryCaching) {
            // This uses the same virtual-position key that destroyItem stores under.
            CachedItem cachedItem = cachedItems.get(position);
            if (cachedItem != null) {
                cachedItems.remove(position);
                return cachedItem.item;
            }
        }

        return adapter.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        boolean fragmental = (getRealAdapter() instanceof FragmentPagerAdapter
                || getRealAdapter() instanceof FragmentStatePagerAdapter);
        int first = getFirstPosition();
        int last = getLastPosition();
        int virtualPosition = position;
        int realPosition = fragmental ? virtualPosition : toRealPosition(virtualPosition);
        // Only virtual positions 1 and realCount are held; for example, with 3 items these are 1
        // and 3, while padding positions 0 and 4 go to the wrapped destroyItem. With a single
        // item, first and last are both 1.
        if (boundaryCaching && (virtualPosition == first || virtualPosition == last)) {
            // The container and position are recorded, but only item is read back in
            // instantiateItem.
            CachedItem cachedItem = new CachedItem(container, realPosition, object);
            cachedItems.put(virtualPosition, cachedItem);
        } else {
            adapter.destroyItem(container, realPosition, object);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader) {
        adapter.restoreState(bundle, classLoader);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The position is passed on as a virtual position, without conversion, for every kind of
        // wrapped adapter.
        adapter.setPrimaryItem(container, position, object);
    }
}
