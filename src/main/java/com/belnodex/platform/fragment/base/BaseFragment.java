/*
 * Base dialog fragment giving subclasses a rootView slot, the host activity as a ResourceBridge,
 * and component lookup from the AppContext singleton's registry.
 */
package com.belnodex.platform.fragment.base;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.belnodex.platform.callback.ResourceBridge;
import com.belnodex.platform.callback3.AppContext;

/**
 * @see DialogFragment
 */
public class BaseFragment extends DialogFragment {

    protected View rootView;

    public ResourceBridge getPlatformActivity() {
        // The cast throws ClassCastException if the host activity does not implement
        // ResourceBridge.
        return (ResourceBridge) getActivity();
    }

    /**
     * Looks the component up in the application's registry.
     */
    public Object lookup(String method) {
        return AppContext.getInstance().getComponentRegistry().getComponent(method);
    }

}
