/*
 * Shows a section's pages in a horizontal pager and keeps two things in step with page changes:
 * the NavigationHistory singleton and the visibility callbacks of the page fragments. The
 * configuration travels serialised in the arguments set by newInstance and is read back in
 * onCreate; onCreateView builds the pager and its change listener, and onActivityCreated attaches
 * a SectionPagerAdapter and selects page 0. A forward move pushes the new page's id onto the
 * history and a backward move discards an entry, and either way the page left is told it is hidden
 * and the new page that it is shown. onStart and onStop pass the fragment's own visibility on to
 * the current page.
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
import com.belnodex.platform.ui.components.HorizontalViewPager;

/**
 * This fragment renders the main navigation driven by the section homepagePage.
 */
public class HorizontalPagerFragment extends Fragment implements VisibilityListener {

    //region ATTRIBUTES

    public static String TAG = HorizontalPagerFragment.class.getName();

    private HorizontalViewPager pager;
    private SectionPagerAdapter adapter;

    private PagerConfiguration configuration;

    private final int startPosition = 0;
    /**
     * Compared with each new selection to tell forward moves from backward ones, then overwritten
     * with it.
     */
    private int lastPosition = -1;

    //endregion

    //region PRIVATE METHODS

    private void setPageVisible(boolean isVisible, int position) {

        // The adapter may not have built a fragment at that position yet, and pages that are not
        // VisibilityListeners (the archive screen, a PDF page) are not told.
        Fragment fragment = adapter.getFragment(position);
        if (fragment instanceof VisibilityListener) {
            ((VisibilityListener) fragment).onVisibilityChanged(isVisible);
        }
    }

    //endregion

    //region LIFECYCLE METHODS

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate; getArguments() is null when the fragment was not made by
        // newInstance, and this line then throws NullPointerException.
        configuration = (PagerConfiguration) getArguments().getSerializable("ARG_CONFIGURATION_DTO");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {

        onVisibilityChanged(false);

        super.onStop();
    }

    @Override
    public void onStart() {

        onVisibilityChanged(true);

        super.onStart();
    }

    //endregion

    //region NEW INSTANCE METHOD

    public static HorizontalPagerFragment newInstance(PagerConfiguration configuration) {

        Bundle args = new Bundle();
        args.putSerializable("ARG_CONFIGURATION_DTO", configuration);

        HorizontalPagerFragment fragment = new HorizontalPagerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region FRAGMENT LIFECYCLE METHODS

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_webcontainer_pager_horizontal, null);

        pager = (HorizontalViewPager) view.findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one attached while swiping.
        pager.setOffscreenPageLimit(2);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // lastPosition starts at -1 so the first selection counts as forward; page 0 is
                // never pushed, since it is the section's entry page.
                if (position > lastPosition) {
                    // Example: going from 2 to 3 pushes page 3's id, hides page 2 and shows page
                    // 3.
                    if (position != 0) {
                        // The selected index is looked up in the section's own page list, and the
                        // element is cast to PageDto for its id.
                        NavigationHistory.getInstance().pushRenamed(((PageDto) configuration.getSection().getPages().get(position)).getId());
                        setPageVisible(false, position - 1);
                        setPageVisible(true, position);
                    }
                } else {
                    // A selection equal to lastPosition changes neither the history nor
                    // visibility.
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        adapter = new SectionPagerAdapter(getChildFragmentManager(), getActivity(), configuration.getSection(), configuration);
        pager.setAdapter(adapter);

        getActivity().getIntent();

        pager.setCurrentItem(0);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Runs from onStart and onStop, which follow onCreateView and onActivityCreated, so pager
        // and adapter are set by then.
        setPageVisible(isVisible, pager.getCurrentItem());
    }

    // endregion

}
