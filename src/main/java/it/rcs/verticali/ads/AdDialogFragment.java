/*
 * Shows an already-loaded ad view full screen inside a dialog with a close button. The caller
 * hands in the ad view and an optional close listener through the setters before the dialog
 * starts. onStart then stretches the window and attaches the view to the container. A tap on the
 * close button first notifies the listener and then asks the navigation manager to dismiss this
 * dialog.
 */
package it.rcs.verticali.ads;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.fragment.base.BaseFragment;

import it.rcs.oggi.R;

public class AdDialogFragment extends BaseFragment {

    private AdCloseListener closeListener;
    private PublisherAdView adView;
    private FrameLayout adContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_frame1_dialog, container, false);

        ImageButton btnClose = (ImageButton) result.findViewById(R.id.btn_adv_close);
        // Kept as a field because onStart, not onCreateView, puts the ad view into it.
        adContainer = (FrameLayout) result.findViewById(R.id.layout_adv_container);

        btnClose.setOnClickListener(new CloseClickListener());

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int screenWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int screenHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(screenWidth, screenHeight);

            dialog.getWindow().setBackgroundDrawable(null);
        }

        // A View can have only one parent, so the ad view is added only when it is not already
        // attached, for example when onStart runs again while it is still in the container.
        if (adView != null && adView.getParent() == null)
            adContainer.addView(adView);
    }


    public void setAdView(PublisherAdView view) {
        adView = view;
    }

    public void setCloseListener(AdCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    private class CloseClickListener implements View.OnClickListener  {
        @Override
        public void onClick(View v) {
            if (closeListener != null)
                closeListener.onClose();

            ((NavigationManager)lookup("belnoDexPlatformNavigationManager")).dismissDialogIfShowing(AdDialogFragment.this);
        }
    }

}
