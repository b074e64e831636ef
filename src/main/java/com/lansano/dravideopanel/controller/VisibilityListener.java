package com.lansano.dravideopanel.controller;

/** Told when the media controller shows or hides its controls. */
public interface VisibilityListener {
    /**
     * The media controller calls this on every show and every hide, even when nothing changed.
     */
    void onControlsVisibilityChange(boolean visible);
}
