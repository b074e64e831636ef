/*
 * Base fragment that returns its host activity cast to ResourceBridge and reports back handling as
 * off unless a subclass overrides isBackEnabled.
 */
package com.belnodex.platform.fragment.base;

import android.support.v4.app.Fragment;

import com.belnodex.platform.callback.ResourceBridge;

/**
 * @see Fragment
 */
public abstract class AbstractFragment extends Fragment {

    public ResourceBridge getPlatformActivity() {
        return (ResourceBridge) getActivity();
    }

    public boolean isBackEnabled() {
        return false;
    }


}
