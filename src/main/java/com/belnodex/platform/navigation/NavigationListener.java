/*
 * Callback for when navigation starts and ends and when the current index changes.
 */
package com.belnodex.platform.navigation;

public interface NavigationListener {
    void onIndexChanged(int index);
    void onNavigationStart();
    void onNavigationEnd();
}
