package com.lansano.dravideopanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.lansano.dravideopanel.controller.PlaybackCallback;
import com.lansano.dravideopanel.play.FensterVideo;
import com.lansano.dravideopanel.play.FensterVideoLayout;
import com.video.player.resources.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The inline video panel: plays, goes to the small window and back, reports each mode. */
@RunWith(RobolectricTestRunner.class)
public class FensterVideoTest {
    /**
     * Each mode callback appends here, so the last assertion checks both which modes were reported
     * and in what order.
     */
    private final List<String> states = new ArrayList<>();

    private final PlaybackCallback host = new PlaybackCallback() {
        public boolean canPlay(int playIndex) { return true; }
        public boolean isLocked(int playIndex) { return false; }
        public void onSmallWindowMode() { states.add("small"); }
        public void onSmallWindowClosed() { states.add("closed"); }
        public void onNormalMode() { states.add("normal"); }
        public void onFullScreenMode() { states.add("full"); }
    };

    /**
     * Work posted to the paused main looper runs only when its clock is moved on here.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsShrinksToTheSmallWindowAndBackReportingEachMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        FensterVideoLayout layout = new FensterVideoLayout(activity);
        root.addView(layout, new RelativeLayout.LayoutParams(320, 180));
        // the panel's views carry the numbers AppResources names them by
        assertEquals(AppResources.IdRes.play_video_texture, layout.getTextureView().getId());

        String url = "file:///sdcard/video.mp4";
        // A 10000 ms clip with no preparation delay, so 100 ms of idling is enough for it to be
        // playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        FensterVideo video = new FensterVideo(160, host);
        video.setLayout(layout);
        video.setScale(1f);
        video.playVideo(url, 3);
        idle(100);
        assertTrue(layout.getTextureView().isPlaying());

        video.enterSmallWindow();
        idle(500);
        assertTrue(video.isSmallWindow());
        // 160 is the width given to FensterVideo. The expected 90 is 160 × 180 / 320, the 320×180
        // layout's proportion.
        assertEquals(160, layout.getLayoutParams().width);
        assertEquals(90, layout.getLayoutParams().height);

        // Into full screen and back to the mode before it, the small window, reported as "full"
        // then "small".
        video.toggleFullScreen();
        video.toggleFullScreen();
        video.restoreLayout();
        idle(500);

        // After restoreLayout, this call is expected to end with "closed" and nothing playing, not
        // with a new small window.
        video.enterSmallWindow();
        idle(500);
        assertFalse(video.isSmallWindow());
        assertFalse(layout.getTextureView().isPlaying());
        assertEquals(List.of("small", "full", "small", "normal", "closed"), states);
    }
}
