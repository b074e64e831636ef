package com.lansano.dravideopanel.controller;

/**
 * What the video panel asks of its host, and the display modes it reports.
 */
public interface PlaybackCallback {
    /** Whether the video of this page may play now (its page is on screen). */
    boolean canPlay(int playIndex);

    /** Whether the page's reader keeps the touches and the mode of the video (page loaded). */
    boolean isLocked(int playIndex);

    /**
     * Mode reports, each called as the panel switches into that display mode.
     */
    void onSmallWindowMode();

    void onSmallWindowClosed();

    void onNormalMode();

    void onFullScreenMode();
}
