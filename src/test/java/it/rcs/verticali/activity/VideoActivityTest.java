package it.rcs.verticali.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.dialog.ConfirmationDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private static final String URL = "http://127.0.0.1:8765/media/clip.mp4";

    @Test
    public void playsTheGivenUrlAndShowsTheErrorDialogWhenPlaybackFails() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("videoUrl", URL);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((android.widget.VideoView) activity.findViewById(R.id.videoView));
        // Playback starts half a second after the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(URL, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Once prepared, the loading bar goes away and the clip is opened for the media tracking.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(95400, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(URL);
        player.prepare();
        // The player is prepared by hand and passed to the view's listener, because the shadow
        // VideoView never prepares one itself.
        video.getOnPreparedListener().onPrepared(player);
        Host.idleFor(100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_loading_bar).getVisibility());

        // What=1 and extra=-1004 are MediaPlayer's MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO.
        video.getOnErrorListener().onError(null, 1, -1004);
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.TAG) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.TAG);
        assertTrue(dialog.getDialog().isShowing());
        View content = dialog.getView();
        assertEquals(activity.getString(R.string.alert_video_error),
                ((TextView) content.findViewById(R.id.text_dialog_without_button)).getText().toString());

        // Only its button closes it; the screen stays.
        content.findViewById(R.id.button_dialog_confirmation).performClick();
        Host.idleFor(100);
        // Confirming removes the dialog but does not finish the activity.
        assertFalse(dialog.isAdded());
        assertFalse(activity.isFinishing());
    }
}
