/*
 * Measures a list of children when the width and height specs are not both EXACTLY: children are
 * measured one by one, their sizes summed along the list axis, the first child's size taken on the
 * other axis, then padding added and the result clamped to any bounded spec. The two-slot
 * childSizes buffer (width, height) links the steps: initChildSizes seeds it, measureChild
 * overwrites it, the loop reads it, and an orientation change through b clears it. Around each
 * child measurement a layout-params field is set to true by reflection; one reflection failure
 * turns that step off for every instance.
 */
package it.rcs.verticali.ui;

import android.graphics.Rect;
import android.support.v4.view.s;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {
    private static boolean reflectionEnabled = true;
    private static Field insetsDirtyField;

    /**
     * A zero-size UNSPECIFIED spec lets a child grow freely along the list axis.
     */
    public static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    @Override
    public void a(RecyclerView.p recycler, RecyclerView.t state, int widthSpec,
                                 int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        // "Fixed" means AT_MOST or EXACTLY, so a limit applies; "exact" is only EXACTLY. For
        // example, an AT_MOST 500 spec gives widthFixed true and widthExact false.
        final boolean widthFixed = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean heightFixed = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean widthExact = widthMode == View.MeasureSpec.EXACTLY;
        final boolean heightExact = heightMode == View.MeasureSpec.EXACTLY;
        final int unspecified = unspecifiedMeasureSpec();

        // Return early if we know our size
        if (widthExact && heightExact) {
            super.a(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean isVertical = g() == VERTICAL;

        // When measureChild finds no view for an index, it leaves the buffer untouched, so the
        // loop adds the previous child's size, or these seed values, again.
        initChildSizes(widthSize, heightSize, isVertical);

        recycler.a();
        final int adapterItemCount = state.e();
        final int childCount = F();

        int width = 0;
        int height = 0;

        // Indexes at or past adapterItemCount go to onChildAt instead of being measured. The loop
        // stops early once the summed size reaches a bounded limit. For example, with AT_MOST 500
        // and children 200 high each, height reaches 600 at index 2, the loop breaks, and the
        // height is later clamped to 500.
        for (int i = 0; i < childCount; i++) {
            if (isVertical) {
                if (!this.skipChildMeasure) {
                  if (i < adapterItemCount) {
                    this.measureChild(recycler, i, widthSize, unspecified, childSizes);
                  } else {
                    this.onChildAt(i);
                  }
                }
                height += childSizes[1];
                if (i == 0) width = childSizes[0];
                if (heightFixed && height >= heightSize) break;
            } else {
                if (!this.skipChildMeasure) {
                  if (i < adapterItemCount) {
                    this.measureChild(recycler, i, unspecified, heightSize, this.childSizes);
                  } else {
                    this.onChildAt(i);
                  }
                }
                width += childSizes[0];
                if (i == 0) height = childSizes[1];
                if (widthFixed && width >= widthSize) break;
            }
        }

        // Calculate final dimensions adding padding
        if (widthExact) {
            // An EXACTLY spec replaces the measured content size and ignores padding.
            width = widthSize;
        } else {
            // Padding of the RecyclerView
            width += A() + C();
            // For example, content 300 plus padding 20 gives 320, which an AT_MOST 250 spec cuts
            // to 250, while an UNSPECIFIED spec keeps 320.
            if (widthFixed) width = Math.min(width, widthSize);
        }
        if (heightExact) {
            height = heightSize;
        } else {
            // Padding of the RecyclerView
            height += B() + D();
            if (heightFixed) height = Math.min(height, heightSize);
        }

        f(width, height);
        // over-scroll only when the content fills the available space
        if (recyclerView != null && orientationCache == VERTICAL) {
            // For a vertical list the width test is always true, so the mode is OVER_SCROLL_ALWAYS
            // only when a bounded height is filled, and OVER_SCROLL_NEVER otherwise.
            final boolean heightLargerThanScreen = !isVertical || heightFixed && height >= heightSize;
            final boolean widthLargerThanScreen = isVertical || widthFixed && width >= widthSize;
            final boolean largerThanScreen = heightLargerThanScreen && widthLargerThanScreen;
            final int scrollmode = largerThanScreen ? RecyclerView.OVER_SCROLL_ALWAYS : RecyclerView.OVER_SCROLL_NEVER;
            s.b(recyclerView, scrollmode);
        }

    }

    private RecyclerView recyclerView;
    private int orientationCache;
    private int estimatedSize;
    private boolean skipChildMeasure;
    /**
     * Holds the last measured child's width and height, margins included, and persists across
     * measure passes.
     */
    private int[] childSizes = new int[2];

    private void initChildSizes(int widthSize, int heightSize, boolean isVertical) {
        // Seeds the buffer only when both slots are zero, which happens before any measurement or
        // after an orientation reset.
        if (this.childSizes[0] == 0 && this.childSizes[1] == 0) {
            if (isVertical) {
                this.childSizes[0] = widthSize;
                this.childSizes[1] = estimatedSize;
            } else {
                this.childSizes[0] = estimatedSize;
                this.childSizes[1] = heightSize;
            }
        }
    }

    @Override
    public void b(int orientation) {
        // Clearing both slots makes the next measure pass reseed the buffer for the new axis.
        if (this.childSizes != null && g() != orientation) {
            // If orientation change, reset childSizes
            this.childSizes[0] = 0;
            this.childSizes[1] = 0;
        }
        super.b(orientation);
    }


    /**
     * A single Rect is reused for every child measured.
     */
    private Rect decorInsets = new Rect();
    private void measureChild(RecyclerView.p recycler, int index, int parentWidthSize,
                              int parentHeightSize, int[] childSizesBuffer) {
        View child;

        try {
            // An index without a view returns without touching the buffer.
            child = recycler.c(index);
        } catch (IndexOutOfBoundsException e) {
            // no view for this position, skip the child
            return;
        }

        RecyclerView.j p = (RecyclerView.j) child.getLayoutParams();

        int horizontalPadding = A() + C();
        int verticalPadding = B() + D();
        int horizontalMargin = p.leftMargin + p.rightMargin;
        int verticalMargin = p.topMargin + p.bottomMargin;

        // The field named e is set to true both before and after measuring the child.
        forceInsetsDirty(p);

        b(child, decorInsets);


        int decorWidth = o(child) + n(child);
        int decorHeight = l(child) + m(child);

        child.measure(a(parentWidthSize, horizontalPadding + horizontalMargin + decorWidth, p.width, e()),
                a(parentHeightSize, verticalPadding + verticalMargin + decorHeight, p.height, f()));

        // Update the buffer with new sizes
        childSizesBuffer[0] = f(child) + p.leftMargin + p.rightMargin;
        // Both slots include the child's margins, so only the RecyclerView padding is added after
        // the loop.
        childSizesBuffer[1] = g(child) + p.bottomMargin + p.topMargin;

        forceInsetsDirty(p);

        recycler.a(child);
    }

    /**
     * The Field lookup is cached statically. NoSuchFieldException or IllegalAccessException
     * disables the step for all later calls, and the failing call leaves the field unset.
     */
    private static void forceInsetsDirty(RecyclerView.j lp) {
        if (!reflectionEnabled) return;

        try {
            if (insetsDirtyField == null) {
                insetsDirtyField = RecyclerView.j.class.getDeclaredField("e");
                insetsDirtyField.setAccessible(true);
            }
            insetsDirtyField.set(lp, true);
        } catch (NoSuchFieldException e) {
            disableInsetsHack();
        } catch (IllegalAccessException e) {
            disableInsetsHack();
        }
    }

    /**
     * The flag only ever goes from true to false; nothing in this class sets it back to true.
     */
    private static void disableInsetsHack() {
        reflectionEnabled = false;
    }

    private void onChildAt(int i) {
    }

    protected LinearLayoutManager() {
        super(null);
    }
}
