/*
 * Callback interface that is passed the new visibility flag whenever visibility changes.
 */
package com.belnodex.platform.fragment;

public interface VisibilityListener {
    void onVisibilityChanged(boolean visibility);
}
