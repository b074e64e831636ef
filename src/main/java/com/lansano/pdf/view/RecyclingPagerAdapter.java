/*
 * Pager adapter base that keeps views from destroyed items in a queue and hands one back to
 * getView when a new item is created, so subclasses can rebind a view instead of building one. It
 * also records the item last set as primary.
 */
package com.lansano.pdf.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

public abstract class RecyclingPagerAdapter<T extends View> extends PagerAdapter {
    private T primaryItem;
    private LinkedList<T> recycledViews = new LinkedList<>();
    private int position;

    public abstract T getView(int position, T t, View parent);

    public void clearRecycled() {
        if (recycledViews != null)
            recycledViews.clear();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateView(container, position);
    }

    public T instantiateView(ViewGroup container, int position) {
        // poll returns null when the queue is empty, so getView must handle a null view by
        // creating one.
        T view = recycledViews.poll();
        view = getView(position, view, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        detachView(view);
        recycledViews.addLast((T) view);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        this.position = position;
        primaryItem = (T) object;
    }

    /**
     * The view must still have a ViewGroup parent when destroyed, since the cast and removal have
     * no null check.
     */
    private void detachView(View object) {
        View view = object;
        ((ViewGroup) view.getParent()).removeView(view);
    }

    public T getPrimaryItem() {
        return primaryItem;
    }

    public void setPrimaryView(Object _primaryView) {
        primaryItem = (T) _primaryView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
