/*
 * Inflates fragment_fenster_video and wires its three children: the texture video view, the media
 * controller and the gesture area. Gestures go to the controller, and the texture view reports
 * play state back to this layout, which forwards control visibility to the controller and the
 * surface texture to its FensterVideo. setFensterVideo, which FensterVideo.setLayout calls, must
 * run before play or setSurfaceTextture.
 */
package com.lansano.dravideopanel.play;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.video.panel.res.R;
import com.lansano.dravideopanel.controller.FensterMediaController;
import com.lansano.dravideopanel.controller.VisibilityListener;
import com.lansano.dravideopanel.gestures.FensterGestureControllerView;
import com.lansano.dravideopanel.gestures.GestureEventListener;
import com.lansano.dravideopanel.view.FensterVideoView;

public class FensterVideoLayout extends RelativeLayout implements PlayStateListener {
    private FensterMediaController controller;
    private FensterGestureControllerView gestureArea;
    private FensterVideoView textureView;
    private FensterVideo fensterVideo;
    private View contentView;
    public FensterVideoLayout(Context context) {
        // Delegates with null attributes and no default style.
        this(context, null, 0);
    }

    public FensterMediaController getPlayerController() {
        return controller;
    }

    public FensterVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated without a root and then added, so the layout file's root params are not
        // applied.
        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_fenster_video, null);

        addView(contentView);
        textureView = (FensterVideoView) contentView.findViewById(R.id.play_video_texture);
        controller = (FensterMediaController) contentView.findViewById(R.id.play_video_controller);
        gestureArea =
                (FensterGestureControllerView) contentView.findViewById(R.id.media_controller_gestures_area);
        // The controller must also implement GestureEventListener, or this cast throws.
        gestureArea.setFensterEventsListener((GestureEventListener) controller);
        textureView.setMediaController(controller);
        textureView.setOnPlayStateListener(this);
    }

    public FensterVideoView getTextureView() {
        return textureView;
    }

    public void setFensterVideo(FensterVideo fensterVideo) {
        this.fensterVideo = fensterVideo;
    }

    public FensterVideo getFensterVideo() {
        return fensterVideo;
    }

    /**
     * Turns mute on when the flag is off; when it is already on, the stream is left as is, without
     * reapplying.
     */
    public void play(String source) {
        if (!fensterVideo.isMuted()) {
            fensterVideo.setMuted(true);
            fensterVideo.applyMute();
        }
        controller.reset();
        controller.setEnabled(true);
        textureView.setVideo(source, 0);
        textureView.start();
    }

    /**
     * Loads from 0 and then seeks to position; with start false the video stays paused at that
     * position.
     */
    public void playAt(String source, int position, boolean start) {
        controller.reset();
        controller.setEnabled(true);
        textureView.setVideo(source, 0);
        textureView.seekTo(position);
        if (start) {
            textureView.start();
        }
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        controller.setVisibilityListener(visibilityListener);
    }

    public void showController() {
        controller.show();
    }

    private void hideController() {
        controller.hide();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void showControls() {
        controller.show();
    }

    @Override
    public void showControlsOnStart() {
        showController();
    }

    @Override
    public void hideControls() {
        hideController();
    }

    @Override
    public void setSurfaceTextture(SurfaceTexture surface) {
        fensterVideo.setSurfaceTexture(surface);
    }

    @Override
    public boolean isPlayAllowed(int playIndex) {
        return false;
    }
}
