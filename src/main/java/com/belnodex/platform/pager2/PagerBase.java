package com.belnodex.platform.pager2;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.belnodex.platform.fragment.VisibilityListener;

public class PagerBase extends ViewPager {

    private InfinitePagerAdapter infiniteAdapter;

    /**
     * Whether the infinite adapter keeps items destroyed at the boundary positions
     * and hands them back on the next request for the same position.
     */
    private boolean boundaryCachingEnabled = true;

    /** Whether the items shown at setAdapter are still to learn it, at the layout that makes their own pages. */
    private boolean startPending;

    public PagerBase(Context context) {
        super(context);
        attachInternalListener();
    }

    public PagerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachInternalListener();
    }

    /**
     * Example with aCount 3: 0→2, 1→0, 4→0. aCount 0 with aPos ≥ 1 throws ArithmeticException.
     */
    static public int wrapIndex(int aPos, int aCount) {
        int wrappedIndex = aPos - 1;
        if (wrappedIndex < 0) {
            wrappedIndex = wrappedIndex + aCount;
        } else {
            wrappedIndex = wrappedIndex % aCount;
        }
        return wrappedIndex;
    }

    @Override
    public void setOffscreenPageLimit(int limit) {
        // Keeps the padding pages alive on top of the requested limit.
        super.setOffscreenPageLimit(limit + 2); // because of infinite pager we need two more fragments
    }

    public void setBoundaryCaching(boolean flag) {
        boundaryCachingEnabled = flag;
        if (infiniteAdapter != null) {
            infiniteAdapter.setBoundaryCaching(flag);
        }
    }

    @Override
    public void setAdapter(PagerAdapter pagerAdapter) {
        PagerAdapter tempAdapter = pagerAdapter;

        // Only a FragmentStatePagerAdapter is accepted. The inner adapter of this pager is therefore always one, so
        // InfinitePagerAdapter passes it positions unconverted.
        if (!(tempAdapter instanceof FragmentStatePagerAdapter)) {
            throw new IllegalArgumentException("This pager is designed to work only with FragmentStatePagerAdapter");
        }

        infiniteAdapter = new InfinitePagerAdapter(tempAdapter);
        // Set before super.setAdapter, so the first items are created with the chosen caching.
        infiniteAdapter.setBoundaryCaching(boundaryCachingEnabled);

        super.setAdapter(infiniteAdapter);
        // Real item 0, that is virtual 1, without animation.
        startPending = true;
        setCurrentItem(0, false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (startPending && infiniteAdapter.getRealCount() > 0) {
            startPending = false;
            setVisibleItem(getCurrentItem());
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        PagerAdapter adapter = infiniteAdapter;
        // Callers see the wrapped adapter, never the infinite wrapper.
        return (adapter != null) ? infiniteAdapter.getRealAdapter() : adapter;

    }

    @Override
    public int getCurrentItem() {
        return (infiniteAdapter != null) ? infiniteAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }

    /**
     * Whether ViewPager itself is paging for a key (arrows, tab): it then calls setCurrentItem
     * with its own, virtual, positions.
     */
    private boolean pagingForKey;

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        pagingForKey = true;
        try {
            return super.executeKeyEvent(event);
        } finally {
            pagingForKey = false;
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smooth) {
        // Requires setAdapter to have been called; before that infiniteAdapter is null.
        int virtualItem = pagingForKey ? item : infiniteAdapter.toVirtualPosition(item);
        super.setCurrentItem(virtualItem, smooth);
    }

    @Override
    public void setCurrentItem(int item) {
        // Compares real positions, so asking for the current item does nothing.
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }

    ViewPager.OnPageChangeListener userPageListener;

    private ViewPager.OnPageChangeListener internalListener = new ViewPager.OnPageChangeListener() {
        private float lastPositionOffset = -1;
        private float lastPosition = -1;

        // position is in the 'infinite dimension'
        @Override
        public void onPageSelected(int aPosition) {

            // include wrapping
            int wrappedPosition = infiniteAdapter.toRealPosition(aPosition);
            // The fragments learn which one is shown, also after a jump from a padding position
            // to its real twin; with no items there is none to tell. At the start they learn it
            // once their own pages are made (onLayout).
            if (infiniteAdapter.getRealCount() > 0 && !startPending) {
                setVisibleItem(wrappedPosition);
            }

            // only report a page selection when the wrapped position changed
            if (lastPosition != wrappedPosition) {
                lastPosition = wrappedPosition;

                if (userPageListener != null) {
                    userPageListener.onPageSelected(wrappedPosition);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // is pager looping?
            if (infiniteAdapter != null) {
                int realPosition = infiniteAdapter.toRealPosition(position);
                // Resting exactly on a padding position jumps to its real twin without animation.
                // With n = 3, virtual 0 goes to virtual 3 and virtual 4 goes to virtual 1.
                if (positionOffset == 0.0f && lastPositionOffset == 0.0f && (position == 0 || position == infiniteAdapter.getCount() - 1)) {
                    PagerBase.this.setCurrentItem(realPosition, false);
                }
                position = realPosition;
            }
            lastPositionOffset = positionOffset;
            if (userPageListener != null) {
                // Past the last real item, the offset is reported as item 0 once over half way.
                // Otherwise it is clamped to the last item with offset 0.
                if (position != infiniteAdapter.getRealCount() - 1) {
                    userPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                } else {
                    if (positionOffset > .5) {
                        userPageListener.onPageScrolled(0, 0.0f, 0);
                    } else {
                        userPageListener.onPageScrolled(position, 0.0f, 0);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // is pager looping?
            if (infiniteAdapter != null) {
                // super gives the virtual position; the override would already have wrapped it.
                int position = PagerBase.super.getCurrentItem();
                int realPosition = infiniteAdapter.toRealPosition(position);
                // state 0 is the idle scroll state
                if (state == 0 && (position == 0 || position == infiniteAdapter.getCount() - 1)) {
                    PagerBase.this.setCurrentItem(realPosition, false);
                }
            }

            if (userPageListener != null) {
                userPageListener.onPageScrollStateChanged(state);
            }
        }
    };

    // Here we are not allowing public calls to set listener! (It would break internals)
    private void attachInternalListener() {
        // Only the internal listener is registered. It forwards real positions to
        // userPageListener, which setOnPageChangeListener merely stores.
        super.setOnPageChangeListener(internalListener);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        userPageListener = listener;
    }

    /**
     * Tells the pager's fragments whether they are the visible item.
     *
     * @param aVisible
     */
    public void setVisibleItem(int aVisible) {

        for (int x = 0; x < infiniteAdapter.getCount(); x++) {
            // Only the items the pager holds, its current one and its offscreen pages: asking the
            // adapter for any other would make a fragment that the pager never holds.
            if (Math.abs(x - super.getCurrentItem()) > getOffscreenPageLimit()) {
                continue;
            }
            // A fragment is told true only when its wrapped index equals aVisible. x spans padding
            // positions too, so with n = 3 and aVisible 2, both x = 0 and x = 3 get true.
            boolean visible = wrapIndex(x, infiniteAdapter.getRealCount()) == aVisible ? false : true;

            // only fragment state pager adapters are handled
            if (infiniteAdapter.getInnerAdapter() instanceof FragmentStatePagerAdapter) {

                // get the fragment from the fragment state pager adapter
                FragmentStatePagerAdapter frAdapter = FragmentStatePagerAdapter.class.cast(infiniteAdapter.getInnerAdapter());

                // Called with the virtual index x.
                Object fragObj = frAdapter.instantiateItem(this, x);
                if (fragObj != null && fragObj instanceof VisibilityListener) {
                    VisibilityListener visListener = VisibilityListener.class.cast(fragObj);
                    visListener.onVisibilityChanged(!visible);
                }
            }
        }
    }
}
