/*
 * Shows a section's pages in a vertical pager, keeping the NavigationHistory singleton and the
 * page fragments' visibility callbacks in step with page changes. newInstance puts the
 * configuration in the arguments, onCreate reads it back, onCreateView builds the pager with an
 * offscreen limit taken from the configuration, and onActivityCreated attaches a
 * SectionPagerAdapter and selects page 0. A forward move pushes the new page's id and a backward
 * move discards the latest history entry, each time hiding the page left and showing the new one.
 * onStart and onStop forward the fragment's own visibility to whichever page is current.
 */
package com.belnodex.platform.fragment.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.rcs.oggi.R;
import com.belnodex.platform.fragment.VisibilityListener;
import com.belnodex.platform.fragment.pager.config.PagerConfiguration;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.pager.SectionPagerAdapter;
import com.belnodex.platform.ui.components.VerticalViewPager;

/**
 * This fragment render the main navigation driven by the section homepagePage.
 */
public class VerticalPagerFragment extends Fragment implements VisibilityListener {

    //region ATTRIBUTES

    public static String TAG = VerticalPagerFragment.class.getName();

    private VerticalViewPager pager;
    private SectionPagerAdapter adapter;

    private PagerConfiguration configuration;

    private final int startPosition = 0;
    /**
     * Holds the previous selection; -1 until the first one, which is therefore treated as a
     * forward move.
     */
    private int lastPosition = -1;

    //endregion ATTRIBUTES

    //region PRIVATE METHODS

    private void setPageVisible(boolean isVisible, int position) {

        // A null result fails the instanceof test, so pages without a built fragment, or whose
        // fragment is not a VisibilityListener, get no call.
        Fragment fragment = adapter.getFragment(position);
        if (fragment instanceof VisibilityListener) {
            ((VisibilityListener) fragment).onVisibilityChanged(isVisible);
        }
    }

    //endregion

    //region FRAGMENT CREATION LIFECYCLE

    /**
     * Creates the pager adapter for the configured section and shows the first page.
     *
     * @param savedInstanceState {@link Bundle} with saved state (if it were loaded)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        adapter = new SectionPagerAdapter(getChildFragmentManager(), getActivity(), configuration.getSection(), configuration);
        pager.setAdapter(adapter);

        pager.setCurrentItem(0);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate, from the bundle filled by newInstance; onCreateView depends
        // on it for the offscreen limit.
        configuration = (PagerConfiguration) getArguments().getSerializable("ARG_CONFIGURATION_DTO");

        super.onCreate(savedInstanceState);
    }

    //endregion

    //region NEW INSTANCE METHODS

    public static VerticalPagerFragment newInstance(PagerConfiguration configuration) {

        Bundle args = new Bundle();
        args.putSerializable("ARG_CONFIGURATION_DTO", configuration);

        VerticalPagerFragment fragment = new VerticalPagerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region VISIBILITY CALLBACKS

    @Override
    public void onStart() {

        onVisibilityChanged(true);

        super.onStart();

    }

    @Override
    public void onStop() {

        onVisibilityChanged(false);

        super.onStop();

    }

    //endregion

    //region FRAGMENT LIFECYCLE

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_webcontainer_pager_vertical, null);

        pager = (VerticalViewPager) view.findViewById(R.id.pager);
        // The limit comes from the configuration's position field; ViewPager raises any value
        // below 1 to 1, so 0 still keeps one page on each side.
        pager.setOffscreenPageLimit(configuration.getPosition());
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: going from 1 to 2 pushes page 2's id, hides page 1 and shows page 2,
                // while a first selection of 0 only records lastPosition.
                if (position > lastPosition) {
                    if (position != 0) {
                        NavigationHistory.getInstance().pushRenamed(((PageDto) configuration.getSection().getPages().get(position)).getId());
                        setPageVisible(false, position - 1);
                        setPageVisible(true, position);
                    }
                } else {
                    // Example: going from 2 to 1 discards the latest history entry, hides page 2
                    // and shows page 1; reselecting the same index does nothing.
                    if (position < lastPosition) {
                        NavigationHistory.getInstance().discard();
                        setPageVisible(false, position + 1);
                        setPageVisible(true, position);
                    }
                }
                lastPosition = position;

            }

            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return view;
    }

    //endregion

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Called from onStart and onStop, which come after onCreateView and onActivityCreated, so
        // pager and adapter are both set.
        setPageVisible(isVisible, pager.getCurrentItem());
    }
}
