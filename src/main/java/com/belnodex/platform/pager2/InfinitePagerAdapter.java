package com.belnodex.platform.pager2;

import android.os.Parcelable;
import android.support.v4.app.n;
import android.support.v4.app.o;
import android.support.v4.view.p;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adds one padding position at each end. Virtual v maps to real (v - 1) mod n. Example with n = 3:
 * 0→2, 1→0, 3→2, 4→0.
 */
public class InfinitePagerAdapter extends p {

    private p adapter;

    /**
     * Set it to true when working with infinite pager
     */
    private boolean boundaryCaching;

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

    InfinitePagerAdapter(p adapter) {
        this.adapter = adapter;
    }

    void setBoundaryCaching(boolean flag) {
        boundaryCaching = flag;
    }

    @Override
    public void c() {
        // TODO avoid this complete cleanup
        cachedItems = new SparseArray<>();
        super.c();
    }

    int toRealPosition(int position) {
        int realCount = getRealCount();
        // An empty wrapped adapter maps every position to 0, although b() still reports 2.
        if (realCount == 0) {
            return 0;
        }
        // Java % keeps the sign, so virtual 0 gives -1 and is lifted to n - 1.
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
        return getFirstPosition() + getRealCount() - 1;
    }

    @Override
    public int b() {
        return adapter.b() + 2;
    }

    /**
     * Maps a position of the real adapter to the position in the infinite adapter.
     */
    public int toVirtualPosition(int aPosition)
    {
        // No wrapping: real 0 becomes virtual 1, and real -1 becomes virtual 0.
        return aPosition+1;
    }

    public int getRealCount() {
        return adapter.b();
    }

    public p getRealAdapter() {
        return adapter;
    }

    public p getInnerAdapter() {
        return adapter;
    }

    @Override
    public Object a(ViewGroup container, int position) {
        boolean fragmental = (getRealAdapter() instanceof n
                || getRealAdapter() instanceof o);
        // When the wrapped adapter is an n or an o, virtual positions reach it unconverted.
        int realPosition = fragmental ? position : toRealPosition(position);

        if (boundaryCaching) {
            // A cached item is handed back once and then removed. The wrapped adapter is not asked
            // for it.
            CachedItem cachedItem = cachedItems.get(position);
            if (cachedItem != null) {
                cachedItems.remove(position);
                return cachedItem.item;
            }
        }

        return adapter.a(container, realPosition);
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        boolean fragmental = (getRealAdapter() instanceof n
                || getRealAdapter() instanceof o);
        int first = getFirstPosition();
        int last = getLastPosition();
        int virtualPosition = position;
        int realPosition = fragmental ? virtualPosition : toRealPosition(virtualPosition);
        // Boundaries are the first and last real items, virtual 1 and n, not the padding
        // positions. Items there are held for line 744 instead of being passed on.
        if (boundaryCaching && (virtualPosition == first || virtualPosition == last)) {
            CachedItem cachedItem = new CachedItem(container, realPosition, object);
            cachedItems.put(virtualPosition, cachedItem);
        } else {
            adapter.a(container, realPosition, object);
        }
    }

    @Override
    public void b(ViewGroup container) {
        adapter.b(container);
    }

    @Override
    public boolean a(View view, Object object) {
        return adapter.a(view, object);
    }

    @Override
    public void a(Parcelable bundle, ClassLoader classLoader) {
        adapter.a(bundle, classLoader);
    }

    @Override
    public Parcelable a() {
        return adapter.a();
    }

    @Override
    public void a(ViewGroup container) {
        adapter.a(container);
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        // The position is passed on without conversion.
        adapter.b(container, position, object);
    }
}
