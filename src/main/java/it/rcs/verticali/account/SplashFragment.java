/*
 * Builds the splash dialog's content: it inflates the splash layout and asks the dialog window for
 * no title bar. It also fetches the log manager from the application's component registry in
 * onCreate and keeps it in a protected field.
 */
package it.rcs.verticali.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.fragment.base.BaseFragment;

import it.rcs.oggi.R;
import it.rcs.verticali.application.VerticaliDEApplication;

public class SplashFragment extends BaseFragment {

    public static final String TAG = SplashFragment.class.getSimpleName();

    protected LogManager logManager;

    protected View rootView3;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        logManager = (LogManager) VerticaliDEApplication.getInstance()
                .getComponentRegistry().getComponent("belnoDexPlatformLogManager");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView3 = inflater.inflate(R.layout.dialog_splash_screen, container, false);

        // getDialog() is used directly, so this expects to be shown as a dialog. The title feature
        // is requested here because a window feature has to be requested before content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return rootView3;
    }
}
