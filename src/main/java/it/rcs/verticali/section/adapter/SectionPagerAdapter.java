/*
 * Feeds the top-level section pager with one SectionFragment per section in SectionRepository,
 * each told which section to show through a PagerConfiguration. The fragments made are cached by
 * position, so the helpers below can reach the live sections to show, hide or find the update
 * button. The helpers visit only positions 0 to getCount() minus one and skip a cached fragment at
 * any other position.
 */
package it.rcs.verticali.section.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.belnodex.platform.fragment.pager.config.PagerConfiguration;
import com.belnodex.platform.pager2.PagerBase;
import it.rcs.verticali.section.SectionRepository;
import it.rcs.verticali.section.fragment.SectionFragment;

public class SectionPagerAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> fragments;

    public SectionPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragments = new SparseArray<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        fragments.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Only SectionFragments are cached, so the empty placeholder from getItem never is, and
        // the casts in the helpers below hold.
        Object item = super.instantiateItem(container, position);
        if (item instanceof SectionFragment) {
            storeFragment(position, (Fragment) item);
        }
        return item;
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The count follows the repository's current list, which loadSections and clear change.
        return SectionRepository.getInstance().getSections().size();
    }

    @Override
    public Fragment getItem(int position) {
        // The turning pager asks for its padding positions too, which wrapIndex maps to their
        // sections; only with no sections do they get an empty placeholder Fragment, not cached.
        if (this.getCount() > 0) {
            // recupero dei dati della sezione
            int startPage = PagerBase.wrapIndex(position, this.getCount());
            PagerConfiguration configuration = new PagerConfiguration();
            // startPage becomes the repository index from which SectionFragment.onCreate reads its
            // section, and position 1 becomes that fragment's offscreen page limit.
            configuration.setStartPage(startPage);
            configuration.setPosition(1);

            SectionFragment fragment = SectionFragment.newInstance(configuration);
            // Add this instance of SectionFragment to the SparseArray
            storeFragment(position, fragment);

            return fragment;
        } else {
            return new Fragment();
        }
    }

    private void storeFragment(int position, Fragment fragment) {
        this.fragments.put(position, fragment);
    }

    public void setClickListenerOnAll(View.OnClickListener listener) {
        for (int pos=0;pos<getCount();pos++){
            Fragment f = getFragment(pos);
            // Only a fragment marked visible gets the listener, and setting it also shows that
            // fragment's update button.
            if (f != null && SectionFragment.class.cast(f).isPageVisible()) {
                SectionFragment.class.cast(f).setUpdateClickListener(listener);
            }
        }
    }

    public void hideUpdateButtons() {
        for (int pos=0;pos<getCount();pos++){
            Fragment f = getFragment(pos);
            if (f != null) {
                // Every cached section hides its button, whether visible or not.
                SectionFragment.class.cast(f).hideUpdateButton();
            }
        }
    }

    public SectionFragment findUpdateFragment() {
        for (int pos = 0; pos < getCount(); pos++) {
            Fragment f = getFragment(pos);
            // Returns the visible section at the lowest position, or null when no cached section
            // is visible.
            if (f != null && SectionFragment.class.cast(f).isPageVisible()) {
                return SectionFragment.class.cast(f);
            }
        }
        return null;
    }

}
