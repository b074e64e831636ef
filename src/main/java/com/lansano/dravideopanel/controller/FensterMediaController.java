package com.lansano.dravideopanel.controller;

import com.lansano.dravideopanel.play.FensterPlayerControl;

/**
 * The controls over a video view: play/pause, progress, mute, full screen.
 */
public interface FensterMediaController {
    /**
     * The video view passes itself here when the controller is attached, so the controller can
     * drive it.
     */
    void setMediaPlayer(FensterPlayerControl player);

    void setEnabled(boolean enabled);

    void setVisibilityListener(VisibilityListener visibilityListener);

    void show();

    void hide();

    /** Clears duration and progress of the previous video. */
    void reset();

    /** Height divided by width of the video. */
    float getHeightWidthWeight();
}
