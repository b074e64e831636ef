package com.belnodex.platform.fragment.base;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.belnodex.platform.activity.BaseActivity;
import com.belnodex.platform.callback.ResourceBridge;

/**
 * @see DialogFragment
 */
public class BaseFragment extends DialogFragment {

    protected View rootView;

    /**
     * Casts the host activity, so every activity hosting this fragment must implement
     * ResourceBridge or a ClassCastException is thrown.
     */
    public ResourceBridge getPlatformActivity() {
        return (ResourceBridge) p();
    }

    /**
     * Forwards to the host activity's lookup; the host must be a BaseActivity.
     */
    public Object lookup(String method) {
        return ((BaseActivity) p()).lookup(method);
    }

}
