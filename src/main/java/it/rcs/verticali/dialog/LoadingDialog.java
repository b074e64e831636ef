/*
 * Shows a frameless, non-cancelable loading layout on the Holo Light theme; back presses and
 * outside touches cannot close it, so the code that shows it must also dismiss it.
 */
package it.rcs.verticali.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.rcs.oggi.R;

public class LoadingDialog extends DialogFragment {

    public static final String TAG = LoadingDialog.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle runs in onCreate, before the dialog is built, so the frameless style applies.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        setCancelable(false);
    }


    /**
     * Inflate the custom loading dialog layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading_white, container, false);
        return view;
    }
}
