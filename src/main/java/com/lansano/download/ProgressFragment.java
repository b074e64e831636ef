/*
 * Abstract support-library Fragment whose onDestroy only defers to its superclass.
 */
package com.lansano.download;

import android.support.v4.app.Fragment;

public abstract class ProgressFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
