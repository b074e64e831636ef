/*
 * Lets the video view request control visibility, hand over its surface texture and query play
 * permission.
 */
package com.lansano.dravideopanel.play;

import android.graphics.SurfaceTexture;

public interface PlayStateListener {
  void showControls();

  void showControlsOnStart();

  void hideControls();

  void setSurfaceTextture(final SurfaceTexture surface);

  boolean isPlayAllowed(int playIndex);
}
