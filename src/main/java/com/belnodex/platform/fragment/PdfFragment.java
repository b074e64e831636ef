/*
 * Support-library fragment that gets a file path through its arguments bundle and reads it back in
 * onCreate. It returns no view from onCreateView and does nothing when visibility changes.
 */
package com.belnodex.platform.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PdfFragment extends Fragment implements VisibilityListener {

    public static String TAG = PdfFragment.class.getName();
    private String pdfPath;

    /**
     * Stores the path under the "pdfFilepath" key, which onCreate reads back with getString, so
     * both key strings must match.
     */
    public static PdfFragment newInstance(String pdfPath) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("pdfFilepath", pdfPath);
        PdfFragment pdfFragment = new PdfFragment();
        pdfFragment.setArguments(bundle);
        return pdfFragment;
    }



    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return null;
    }

    @Override
    public void onCreate(Bundle args) {
        // The fragment must be built through newInstance, because getArguments() returns null when
        // no arguments were set.
        pdfPath = getArguments().getString("pdfFilepath");
        super.onCreate(args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
    }
}
