/*
 * Playback operations a controller needs from a player: start, pause, seek, position, duration,
 * buffering, aspect weight and mute.
 */
package com.lansano.dravideopanel.play;

public interface FensterPlayerControl {
    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int pos);

    boolean isPlaying();

    int getBufferPercentage();

    float getHeightWidthWeight();

    void setMuted(boolean muted);
}
