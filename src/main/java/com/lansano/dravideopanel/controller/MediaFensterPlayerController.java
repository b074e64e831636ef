package com.lansano.dravideopanel.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansano.dravideopanel.gestures.GestureEventListener;
import com.lansano.dravideopanel.play.FensterPlayerControl;
import com.lansano.dravideopanel.play.FensterVideo;
import com.lansano.dravideopanel.play.FensterVideoLayout;
import com.video.panel.res.R;

import java.util.Locale;

/**
 * The panel's controls (view_media_controller): play/pause, progress and times, mute and full
 * screen. Taps on the video show or hide them, a double tap switches full screen, a long press
 * toggles the small window and a horizontal drag seeks.
 */
public class MediaFensterPlayerController extends RelativeLayout implements FensterMediaController, GestureEventListener {
    /**
     * The controls hide themselves this long after the last show; each show restarts the
     * countdown.
     */
    private static final int HIDE_AFTER_MS = 3000;
    private FensterPlayerControl player;
    private VisibilityListener visibilityListener;
    private ImageButton pauseButton, fullScreenButton, audioButton;
    private SeekBar progress;
    private TextView endTime, currentTime;
    private boolean showing;
    private final Runnable hider = this::hide;
    /**
     * Ticks once a second, only while shown and playing; after a pause the ticks stop until the
     * next show.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (showing && player != null && player.isPlaying()) postDelayed(this, 1000);
        }
    };

    public MediaFensterPlayerController(Context context) {
        this(context, null);
    }

    public MediaFensterPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_media_controller, this);
        pauseButton = (ImageButton) findViewById(R.id.media_controller_pause);
        fullScreenButton = (ImageButton) findViewById(R.id.media_controller_fullscreen);
        audioButton = (ImageButton) findViewById(R.id.media_controller_audio);
        progress = (SeekBar) findViewById(R.id.media_controller_progress);
        endTime = (TextView) findViewById(R.id.media_controller_time);
        currentTime = (TextView) findViewById(R.id.media_controller_time_current);
        pauseButton.setOnClickListener(v -> togglePlay());
        fullScreenButton.setOnClickListener(v -> { if (video() != null) video().toggleFullScreen(); });
        audioButton.setOnClickListener(v -> toggleMute());
        // The bar runs 0..1000 so seeks are fine-grained whatever the duration.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser && player != null && player.getDuration() > 0) {
                    // The long product avoids int overflow: a 40-minute video is 2,400,000 ms, and
                    // times 1000 that exceeds the int range.
                    player.seekTo((int) ((long) player.getDuration() * value / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The controls stay up while dragging; the show on release restarts the hide
                // countdown.
                removeCallbacks(hider);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        // Starts hidden; INVISIBLE rather than GONE keeps its layout space.
        setVisibility(View.INVISIBLE);
    }

    /** The panel this controller sits in: controller, content root, FensterVideoLayout. */
    private FensterVideo video() {
        // Relies on this nesting: controller, then content root, then FensterVideoLayout. Any
        // other nesting gives null, and the full screen, mute and gesture actions do nothing.
        ViewParent root = getParent();
        ViewParent layout = root == null ? null : root.getParent();
        return layout instanceof FensterVideoLayout ? ((FensterVideoLayout) layout).getFensterVideo() : null;
    }

    @Override
    public void setMediaPlayer(FensterPlayerControl player) {
        this.player = player;
    }

    @Override
    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        pauseButton.setEnabled(enabled);
        progress.setEnabled(enabled);
        fullScreenButton.setEnabled(enabled);
        audioButton.setEnabled(enabled);
    }

    @Override
    public void show() {
        showing = true;
        setVisibility(View.VISIBLE);
        updatePausePlay();
        updateMuteState();
        updateFullScreenState();
        post(progressUpdater);
        // The pending hide is dropped so the countdown starts afresh.
        removeCallbacks(hider);
        postDelayed(hider, HIDE_AFTER_MS);
        if (visibilityListener != null) visibilityListener.onControlsVisibilityChange(true);
    }

    @Override
    public void hide() {
        showing = false;
        removeCallbacks(hider);
        removeCallbacks(progressUpdater);
        setVisibility(View.INVISIBLE);
        if (visibilityListener != null) visibilityListener.onControlsVisibilityChange(false);
    }

    @Override
    public void reset() {
        progress.setProgress(0);
        endTime.setText(formatTime(0));
        currentTime.setText(formatTime(0));
    }

    @Override
    public float getHeightWidthWeight() {
        // Before a player is set, 16:9 is assumed, which is 9/16 = 0.5625.
        return player == null ? 9f / 16f : player.getHeightWidthWeight();
    }

    /** Stops the video; with resetControls the controls also forget its progress. */
    public void stop(boolean resetControls) {
        // The video view can release its source; any other player is only paused.
        if (player instanceof com.lansano.dravideopanel.view.FensterVideoView) {
            ((com.lansano.dravideopanel.view.FensterVideoView) player).stopPlayback();
        } else if (player != null) {
            player.pause();
        }
        if (resetControls) reset();
        hide();
    }

    public void updateFullScreenState() {
        FensterVideo video = video();
        boolean full = video != null && video.isFullScreen();
        fullScreenButton.setImageResource(full ? R.drawable.ic_navigation_fullscreen_exit : R.drawable.ic_navigation_fullscreen);
    }

    private void updateMuteState() {
        FensterVideo video = video();
        boolean muted = video != null && video.isMuted();
        audioButton.setImageResource(muted ? R.drawable.ic_av_volume_off : R.drawable.ic_av_volume_up);
    }

    private void updatePausePlay() {
        boolean playing = player != null && player.isPlaying();
        pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) player.pause(); else player.start();
        show();
    }

    private void toggleMute() {
        FensterVideo video = video();
        if (video == null) return;
        video.setMuted(!video.isMuted());
        // The panel's flag flips first, then the player's volume follows that same state.
        video.applyMute();
        if (player != null) player.setMuted(video.isMuted());
        updateMuteState();
    }

    private void updateProgress() {
        if (player == null) return;
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        // A zero or unknown duration (the video view reports -1 until prepared) leaves the bar as
        // it was; e.g. 30 s of 120 s gives 250.
        if (duration > 0) progress.setProgress((int) (1000L * position / duration));
        // Buffer percent 0..100 is scaled onto the 0..1000 bar.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        // A negative duration shows as 00:00.
        endTime.setText(formatTime(Math.max(duration, 0)));
        currentTime.setText(formatTime(position));
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Minutes and seconds with no hours; e.g. 3,725,000 ms shows as 62:05.
        return String.format(Locale.ITALY, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the controls is consumed and restarts the hide countdown.
        show();
        return true;
    }

    @Override
    public void onGestureStart() {
    }

    @Override
    public void onGestureEnd() {
    }

    @Override
    public void onVerticalScroll(MotionEvent e, float percent) {
    }

    @Override
    public void onHorizontalScroll(MotionEvent e, float percent) {
        if (player != null && player.getDuration() > 0) {
            // percent is a signed share of the screen width, mapped onto the whole duration; e.g.
            // a quarter-screen drag on 200 s seeks 50 s on, clamped to 0..duration.
            int target = player.getCurrentPosition() + (int) (player.getDuration() * percent);
            player.seekTo(Math.max(0, Math.min(player.getDuration(), target)));
            show();
        }
    }

    @Override
    public void onDoubleTap() {
        if (video() != null) video().toggleFullScreen();
    }

    @Override
    public void onLongPress() {
        if (video() != null) video().enterSmallWindow();
    }

    @Override
    public void onSingleTap() {
        if (showing) hide(); else show();
    }
}
