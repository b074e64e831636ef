package com.lansano.pdf.view2;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * An implementation of the PagerAdapter interface of the Android Support
 * Library. <br/>
 * The following features are supported:
 * <ul>
 * <li>View Recycling</li>
 * </ul>
 *
 * @param <T> the view class which is used inside the pager
 */
public abstract class ViewRecycleAdapter<T extends View> extends PagerAdapter {

    private LinkedList<T> recycleBin = new LinkedList<T>();


    private T primaryView;

    private int primaryPosition;


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return obtainView(container, position);
    }

    public T obtainView(ViewGroup parent, int position) {
        // get the view from the recycling bin
        T view = bindView(position, recycleBin.poll(), parent);
        // add the view to the parent behind
        parent.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // when the view is not visible anymore we can put it in the recycling
        // bin
        View view = (View) object;
        // The view must be removed from its parent before reuse, because addView on a view that
        // still has a parent throws.
        detachView(view);

        ((LinkedList) recycleBin).addLast(view);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this repeatedly with its current item, and PdfFragment reads it as the
        // active page view.
        primaryView = (T) object;
        primaryPosition = position;

    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    public abstract T bindView(int position, T convertView, View parent);

    private void detachView(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
    }

    public T getPrimaryView() {
        return primaryView;
    }

}
