/*
 * Holds the playback state of one video slot (source, play index, small-window and full-screen
 * flags, saved position) and drives a FensterVideoLayout between normal, small-window and
 * full-screen modes, telling a PlaybackCallback about each mode change. setLayout must run before
 * most methods, since they use layout directly, and it links the layout back to this object.
 * playVideo starts at once, while playDelayed stores the source and index and plays them two
 * seconds later through a posted message. saveState records position and play state, which
 * updateSize later resumes after a screen size change.
 */
package com.lansano.dravideopanel.play;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.lansano.dravideopanel.animation.ResetLayoutAnimation;
import com.lansano.dravideopanel.animation.RestoreLayoutAnimation;
import com.lansano.dravideopanel.animation.ToSmallWindowAnimation;
import com.lansano.dravideopanel.controller.MediaFensterPlayerController;
import com.lansano.dravideopanel.controller.PlaybackCallback;

public class FensterVideo {
    /**
     * Built without a Looper, the Handler uses the looper of the thread that creates this object.
     * The check reads source and playIndex when the message arrives, so a release in the meantime
     * (source null) stops the delayed play, and a newer playDelayed changes what is played.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj.equals("PLAY")) {
                if (!layout.getTextureView().isPlaying()) {
                    if ((source != null) && (controller != null) && (controller.canPlay(playIndex))) {
                        layout.setVisibility(View.VISIBLE);
                        layout.play(source);
                    }
                }
            }
        }
    };
    private RelativeLayout.LayoutParams savedLayoutParams;
    /**
     * Small-window height computed in enterSmallWindow and reused by updateSize to place the
     * window after a resize.
     */
    private int targetHeight;

    /**
     * Set to -1 by release, so index checks against real rows fail once nothing is loaded.
     */
    private int playIndex;
    private boolean smallWindow = false;
    private boolean fullScreen;
    private int leftMargin, topMargin;
    private int width;
    private FensterVideoLayout layout;
    private String title;
    private AudioManager audioManager;
    private PlaybackCallback controller;
    /**
     * savedPosition and wasPlaying are written by saveState and consumed by updateSize when
     * playback is rebuilt.
     */
    private int savedPosition;
    private boolean wasPlaying;
    private boolean muted;
    private String source;

    private RelativeLayout.LayoutParams smallLayoutParams;
    /**
     * enterSmallWindow only proceeds while this is exactly 1f; restoreLayout passes it to
     * RestoreLayoutAnimation.
     */
    private float scale;
    /**
     * Zero until the first updateSize call, which only records the size.
     */
    private int screenHeight, screenWidth;
    private SurfaceTexture surfaceTexture;

    public FensterVideo(int width, PlaybackCallback controller) {
        this.width = width;
        this.controller = controller;
    }

    public void setController(PlaybackCallback controller) {
        this.controller = controller;
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public FensterVideoLayout getLayout() {
        return layout;
    }

    public void setLayout(FensterVideoLayout layout) {
        this.layout = layout;
        layout.setFensterVideo(this);
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Mutes or unmutes the whole music stream through AudioManager, not only this player; without
     * an AudioManager nothing happens.
     */
    public void applyMute() {
        if (audioManager != null) {
            if (muted) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public void setSmallLayoutParams(RelativeLayout.LayoutParams smallLayoutParams) {
        this.smallLayoutParams = smallLayoutParams;
    }

    public void setScale(float v) {
        this.scale = v;
    }

    /**
     * Compares URLs ignoring case and also requires the same index; false whenever no source is
     * loaded.
     */
    public boolean isSameSource(String source1, int index) {
        return (source != null && source.equalsIgnoreCase(source1) && playIndex == index);
    }

    public boolean hasSource(){
        return (source != null);
    }

    /**
     * True only for the slot shown inline, not once it has moved into the small window.
     */
    public boolean isPlayingIndex(int index) {
        return (source != null && !smallWindow && playIndex == index);
    }

    public boolean isSmallWindow() {
        return smallWindow;
    }

    /**
     * Hides the controls and stops playback before animating back, then clears the flag and
     * notifies the callback.
     */
    private void exitSmallWindow() {
        layout.getPlayerController().hide();
        release(false);
        ResetLayoutAnimation resetAnimation =
                new ResetLayoutAnimation(layout);
        layout.startAnimation(resetAnimation);
        smallWindow = false;
        controller.onSmallWindowClosed();
    }

    public void setSmallWindow(boolean smallWindow) {
        this.smallWindow = smallWindow;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Acts as a toggle: ignored in full screen, a second call leaves the small window, and entry
     * needs scale 1f.
     */
    public void enterSmallWindow() {
        if (isFullScreen()) {
            return;
        }

        if (smallWindow) {
            exitSmallWindow();
            return;
        }
        if (scale != 1f)
            return;
        if (!smallWindow) {
            this.smallWindow = true;
            scale = 1f;
            topMargin = 0;
            leftMargin = 0;
            // The weight times the width gives the small window's height; a weight of 0.5625 and
            // width 400 give h = 225.
            float r = layout.getPlayerController().getHeightWidthWeight();
            int w = width;
            int h = (int) (r * width);
            targetHeight = h;
            ToSmallWindowAnimation animation =
                    new ToSmallWindowAnimation(layout, w, h,
                            0, 0);
            layout.startAnimation(animation);

            controller.onSmallWindowMode();
        }
    }

    /**
     * Skipped in full screen or when the callback refuses the current index; otherwise animates
     * back using the stored small params, scale and margins.
     */
    public void restoreLayout() {
        if (isFullScreen()) {
            return;
        }
        if (!controller.canPlay(playIndex)) {
            return;
        }
        RestoreLayoutAnimation animation = new RestoreLayoutAnimation(layout, smallLayoutParams, scale, leftMargin, topMargin);
        layout.startAnimation(animation);

        controller.onNormalMode();
    }

    public boolean isLocked() {
        return controller.isLocked(playIndex);
    }

    /**
     * Starts immediately from position 0, unlike playDelayed.
     */
    public void playVideo(String videoUrl, int playIndex) {
        source = videoUrl;
        this.playIndex = playIndex;
        layout.setVisibility(View.VISIBLE);
        layout.playAt(videoUrl, 0, true);
    }

    /**
     * Unmutes the stream but leaves the muted flag unchanged, so isMuted may still report true.
     */
    public void unmute() {
        if (audioManager != null) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * Nothing plays now; the handler checks at delivery that the view is idle, a source is set and
     * the callback allows the index.
     */
    public void playDelayed(String videoUrl, int playIndex) {
        // source is read by delay posted message
        source = videoUrl;
        this.playIndex = playIndex;
        Message m = new Message();
        m.obj = "PLAY";
        // Each call queues its own message; earlier ones are not removed, so several may reach the
        // handler.
        messageHandler.sendMessageDelayed(m, 2000);
    }

    /**
     * Stops playback with stop(true) and returns both mode flags to normal.
     */
    public void reset() {
        release(true);
        smallWindow = false;
        fullScreen = false;
    }

    /**
     * The flag is passed to the controller's stop; afterwards source is null and playIndex -1,
     * which cancels any pending delayed play.
     */
    public void release(boolean b) {
        ((MediaFensterPlayerController) layout.getPlayerController()).stop(b);
        layout.setVisibility(View.INVISIBLE);
        source = null;
        playIndex = -1;
    }

    /**
     * Returns quietly when no layout or controller exists yet; stops playback after recording
     * state so updateSize can resume it.
     */
    public void saveState() {
        if (layout == null) return;
        if (layout.getPlayerController() == null)
            return;
        wasPlaying = layout.getTextureView().isPlaying();
        savedPosition = layout.getTextureView().getCurrentPosition();
        ((MediaFensterPlayerController) layout.getPlayerController()).stop(true);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isNormalMode() {
        return !fullScreen && !smallWindow;
    }

    /**
     * A locked index refuses the toggle. On entry the current params are saved so that leaving
     * full screen from the small window can put them back; leaving to normal mode only notifies
     * the callback.
     */
    public void toggleFullScreen() {
        if (controller.isLocked(playIndex)) {
            return;
        }
        fullScreen = !fullScreen;
        if (fullScreen) {
            // start full screen
            savedLayoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            controller.onFullScreenMode();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Clears any translation so the MATCH_PARENT params cover the parent from its origin.
            layout.setTranslationX(0);
            layout.setTranslationY(0);
            layout.setLayoutParams(params);
        } else {
            // exit full screen
            if (smallWindow) {
                controller.onSmallWindowMode();
                layout.setLayoutParams(savedLayoutParams);
            } else {
                controller.onNormalMode();
            }

        }
        ((MediaFensterPlayerController)getLayout().getPlayerController()).updateFullScreenState();
    }

    public RelativeLayout.LayoutParams getSavedLayoutParams() {
        return savedLayoutParams;
    }

    public void setSavedLayoutParams(RelativeLayout.LayoutParams savedLayoutParams) {
        this.savedLayoutParams = savedLayoutParams;
    }

    /**
     * Rebuilds layout and playback after a screen size change. The first call only records the
     * size, and since the stored size then equals the arguments it returns without relayout. A
     * call where width or height still matches is also ignored, so only a change of both (such as
     * 1080x1920 to 1920x1080) proceeds. The small window is pinned bottom-right: width 1920 and
     * window 400 give leftMargin 1520; height 1080 and targetHeight 225 give topMargin 855.
     */
    public void updateSize(int width, int height) {
        if (screenWidth == 0) {
            screenHeight = height;
            screenWidth = width;
        }

        if (source==null) return;
        if (screenWidth>0 && screenHeight>0 && (screenWidth==width || screenHeight == height))
        return;
        screenHeight= height;
        screenWidth = width;

        RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (smallWindow && !fullScreen) {
             layoutParams.width=this.width;
             layoutParams.height=targetHeight;
             layoutParams.leftMargin=(width-this.width);
             layoutParams.topMargin=(height-targetHeight);
             controller.onSmallWindowMode();
        }

        if (smallWindow && fullScreen) {
            // In full screen from the small window, the bottom-right small placement for the new
            // size is stored so leaving full screen restores it.
            savedLayoutParams = new RelativeLayout.LayoutParams(this.width, targetHeight);
            savedLayoutParams.leftMargin = width - this.width;
            savedLayoutParams.topMargin = height - targetHeight;
             layoutParams.width=RelativeLayout.LayoutParams.MATCH_PARENT;
             layoutParams.height= RelativeLayout.LayoutParams.MATCH_PARENT;
             layoutParams.leftMargin=0;
             layoutParams.topMargin=0;
             controller.onFullScreenMode();
        }

        if (!smallWindow && fullScreen) {
            layoutParams.width=RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height= RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.leftMargin=0;
            layoutParams.topMargin=0;
            savedLayoutParams = null;
            controller.onFullScreenMode();
        }

        if (!smallWindow & fullScreen) {
        }
        // Playback resumes at savedPosition and only starts again if it was playing when saveState
        // ran.
        layout.requestLayout();
        layout.setVisibility(View.VISIBLE);
        layout.playAt(source, savedPosition, wasPlaying);
    }

}
