/*
 * A loading dialog that the user cannot close, whose container background and indeterminate
 * progress bar are tinted with colors fetched by key from the StyleManager singleton.
 */
package com.belnodex.platform.fragment.dialog;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import it.rcs.oggi.R;
import com.belnodex.platform.ui.style.StyleManager;

public class LoadingDialogFragment extends DialogFragment {

    /**
     * The fully qualified class name, suitable as the tag when the dialog is shown or found in a
     * FragmentManager.
     */
    public static final String TAG = LoadingDialogFragment.class.getName();

    public static LoadingDialogFragment newInstance() {
        return new LoadingDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 2 is DialogFragment.STYLE_NO_FRAME, so no dialog frame is drawn and the Holo Light
        // theme gives the window its look.
        setStyle(2, android.R.style.Theme_Holo_Light);
        // Back presses and outside touches do not dismiss it, so whoever shows it has to dismiss
        // it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_loading, container, false);

        ViewGroup dialog = (ViewGroup) view.findViewById(R.id.dialog);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_loading_bar);

        int color = StyleManager.getInstance().getColor("ui.loading.activity.indicator.color");
        // MULTIPLY scales the drawable's color channels by the style color, keeping its shading.
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        dialog.setBackgroundColor(StyleManager.getInstance().getColor("ui.loading.background.color"));

        return view;
    }
}
