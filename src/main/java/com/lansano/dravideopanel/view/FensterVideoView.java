package com.lansano.dravideopanel.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.lansano.dravideopanel.controller.FensterMediaController;
import com.lansano.dravideopanel.play.FensterPlayerControl;
import com.lansano.dravideopanel.play.PlayStateListener;

/**
 * The video surface: plays one source with a MediaPlayer, keeps a seek or start asked for before
 * the source is prepared, and sizes itself to the video's aspect ratio.
 */
public class FensterVideoView extends TextureView implements FensterPlayerControl, TextureView.SurfaceTextureListener {
    private final AspectRatioMeasurer measurer = new AspectRatioMeasurer();
    private MediaPlayer mediaPlayer;
    private FensterMediaController mediaController;
    private PlayStateListener playStateListener;
    private Surface surface;
    private boolean prepared;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;
    private int bufferPercentage;
    private boolean muted;

    public FensterVideoView(Context context) {
        this(context, null);
    }

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setMediaController(FensterMediaController controller) {
        this.mediaController = controller;
        controller.setMediaPlayer(this);
    }

    public void setOnPlayStateListener(PlayStateListener listener) {
        this.playStateListener = listener;
    }

    /** Opens the source; playback begins at seekInSeconds once it is prepared. */
    public void setVideo(String source, int seekInSeconds) {
        releasePlayer();
        seekWhenPrepared = seekInSeconds * 1000;
        startWhenPrepared = false;
        try {
            mediaPlayer = new MediaPlayer();
            if (surface != null) mediaPlayer.setSurface(surface);
            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                measurer.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                requestLayout();
                applyVolume();
                if (seekWhenPrepared > 0) mp.seekTo(seekWhenPrepared);
                seekWhenPrepared = 0;
                if (startWhenPrepared) start();
            });
            mediaPlayer.setOnVideoSizeChangedListener((mp, w, h) -> {
                measurer.setVideoSize(w, h);
                requestLayout();
            });
            mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferPercentage = percent);
            mediaPlayer.setOnCompletionListener(mp -> {
                if (playStateListener != null) playStateListener.showControls();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.w("FensterVideoView", "playback error " + what + "/" + extra);
                if (playStateListener != null) playStateListener.showControls();
                return true;
            });
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w("FensterVideoView", "cannot open " + source, e);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Stops and drops the source; the controls' stop uses it. */
    public void stopPlayback() {
        startWhenPrepared = false;
        releasePlayer();
    }

    @Override
    public void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            if (playStateListener != null) playStateListener.showControlsOnStart();
        } else {
            startWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        startWhenPrepared = false;
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (playStateListener != null) playStateListener.showControls();
        }
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(pos);
        } else {
            seekWhenPrepared = pos;
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public float getHeightWidthWeight() {
        if (!measurer.hasVideoSize() || mediaPlayer == null) {
            // 16:9 until the video reports its size, or while no source is open
            return 9f / 16f;
        }
        int w = mediaPlayer.getVideoWidth(), h = mediaPlayer.getVideoHeight();
        return w > 0 ? (float) h / w : 9f / 16f;
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float v = muted ? 0f : 1f;
            mediaPlayer.setVolume(v, v);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AspectRatioMeasurer.MeasuredSize size = measurer.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size.getWidth(), size.getHeight());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
        if (playStateListener != null) playStateListener.setSurfaceTextture(texture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) mediaPlayer.setSurface(null);
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
