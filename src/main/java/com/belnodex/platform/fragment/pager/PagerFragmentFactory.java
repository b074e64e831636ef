/*
 * Builds a pager fragment for a configuration by orientation: Vertical gives a
 * VerticalPagerFragment, Horizontal a HorizontalPagerFragment that retains its instance.
 */
package com.belnodex.platform.fragment.pager;

import android.support.v4.app.Fragment;

import com.belnodex.platform.fragment.pager.config.PagerConfiguration;

/**
 * Factory for different type of Pager Fragments.
 */
public class PagerFragmentFactory {

    public static String TAG = PagerFragmentFactory.class.getName();

    public enum Orientation {
        Vertical,
        Horizontal
    }

    public static Fragment create(PagerConfiguration dto, Orientation orientation) {

        Fragment fragment;

        // A null orientation makes this switch throw NullPointerException.
        switch (orientation) {
            case Vertical: {

                fragment = VerticalPagerFragment.newInstance(dto);
                break;
            }
            case Horizontal: {

                fragment = HorizontalPagerFragment.newInstance(dto);
                // A retained fragment keeps its fields across recreation of the host activity,
                // such as on rotation, instead of being rebuilt.
                fragment.setRetainInstance(true);
                break;
            }
            default: {
                fragment = HorizontalPagerFragment.newInstance(dto);
                break;
            }
        }
        return fragment;
    }

}
