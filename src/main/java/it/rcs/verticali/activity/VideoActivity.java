/*
 * Plays one video, whose URL arrives as the "videoUrl" intent extra, with standard media controls,
 * a loading bar and a close button. onCreate registers the activity with the platform
 * NavigationManager and wires up the views. onStart schedules startPlayback half a second later,
 * which gives the CustomVideoView its URI, controller and listeners and then starts it. Playback
 * is reported to the Adobe Media API in whole seconds: open when prepared, play and stop on the
 * view's play and pause callbacks. Player errors are logged and shown as a dialog through the
 * NavigationManager, and onDestroy stops playback.
 */
package it.rcs.verticali.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.MediaController;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.BaseEvent;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.customview.CustomVideoView;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.webview.WebViewController;

import it.rcs.oggi.R;
import it.rcs.verticali.dialog.ConfirmationDialog;

/**
 * L'activity che si occupa di renderizzare i video.
 *
 */
public class VideoActivity extends FragmentActivity implements NavigationManager.NavigationListener {

    /**
     * Typed as CustomVideoView rather than VideoView because startPlayback relies on its
     * setPlayPauseListener hook for the play and stop tracking calls.
     */
    private CustomVideoView videoView;
    private View loadingBar, closeButton;

    private String videoUrl;
    /**
     * Created with the activity, so it is bound to the main thread; hideLoadingBar and
     * showErrorAlert post through it so view and dialog work from player callbacks runs there.
     */
    private Handler handler = new Handler();

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so the video view does not
     * shift when loading ends.
     */
    private void hideLoadingBar() {
        handler.post(new Runnable() {

            @Override public void run() {

                loadingBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override public void onBackPressed() {
        super.onBackPressed();

        // After playing video on tablet, user is again in portrait
        if (DeviceUtils.isTablet(this)) {
            // Runs after super.onBackPressed, which normally finishes the activity, so the
            // portrait request puts the tablet back in the orientation it had before onCreate
            // unlocked it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override protected void onDestroy() {
        // Playback is stopped before super.onDestroy while the view is still usable.
        releasePlayer();
        super.onDestroy();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // Only tablets get free rotation following the user's setting; on other devices the
        // requested orientation is left as it is.
        if(DeviceUtils.isTablet(this))
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // Mi aggancio ai push e pop dell'app per ottenere gli eventi
        NavigationManager navigationManager = (NavigationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager");
        // Registers this activity so it receives the NavigationListener callbacks at the end of
        // the class, all of which are empty here.
        navigationManager.pushListener(this, this);
        
        loadingBar = findViewById(R.id.pb_loading_bar);
        videoView = (CustomVideoView) findViewById(R.id.videoView);

        // Otteniamo l'url dei dati che ci sono stati passati tramite intent
        Intent intent = getIntent();
        // The caller must supply this extra: startPlayback, the prepared listener and the play and
        // pause listener all use videoUrl without a null check.
        videoUrl = intent.getStringExtra("videoUrl");

        // Il bottone di chiusura torna indietro
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // Goes through onBackPressed rather than finish so that the tablet orientation
                // reset also happens when the close button is used.
                onBackPressed();
            }
        });
    }

    @Override protected void onStart() {
        super.onStart();

        // Aspettiamo un po' prima di far partire il video
        Handler handler = new Handler();
        // Uses a local Handler separate from the field, delaying startPlayback by 500 ms each time
        // the activity starts.
        handler.postDelayed(new Runnable() {

            @Override public void run() {
                startPlayback();
            }
        }, 500);

    }

    /**
     * Order matters: the URI, controller and listeners are set before start, so the prepared and
     * error callbacks are already in place when the player reports.
     */
    private void startPlayback() {

        // Looked up at each call and kept final because the error listener below captures it.
        final LogManager logManager = (LogManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager");

        // Indichiamo l'url del video
        videoView.setVideoURI(Uri.parse(videoUrl));

        // Aggiungiamo i controlli standard
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        // Questo handler notifica quando il video e' stato caricato, in modo da poter nascondere la barra di caricamento
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            // Fires once the media is ready; the loading bar stays visible until then, even though
            // start has already been called.
            @Override public void onPrepared(MediaPlayer mp) {
                hideLoadingBar();
                
                String posSource = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
                // getDuration is in milliseconds and integer division drops the fraction, so a
                // 95,800 ms clip is reported as 95 seconds.
                MediaSettings omnitureMediaInfo = Media.settingsWith(videoUrl, mp.getDuration() / 1000, "player pdf", "player pdf");
                omnitureMediaInfo.segmentByMilestones = true;
                // Milestones are percentages of the duration; with segmentByMilestones the
                // tracking is split at 25, 50 and 75 percent.
                omnitureMediaInfo.milestones = "25,50,75";
                Media.open(omnitureMediaInfo, new Media.MediaCallback() {
                    @Override
                    public void call(Object o) {
                    }
                });
            }
        });

        // Loggo eventuali errori
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                logManager.error("TAG_PRODUCT", "error playing video " + what + ", " + extra);
                showErrorAlert();
                // Returning false tells MediaPlayer the error was not handled, so its completion
                // listener is then called.
                return false;
            }
        });
        
        videoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onStarted() {
                // Positions are converted from milliseconds to whole seconds, so 12,345 ms is sent
                // as 12.
                Media.play(videoUrl, videoView.getCurrentPosition() / 1000);
            }

            @Override
            public void onPaused() {
                Media.stop(videoUrl, videoView.getCurrentPosition() / 1000);
            }
        });

        // Facciamo partire il video
        logManager.info("TAG_PRODUCT", "start playing video " + videoUrl);
        // Called right after setup, before onPrepared has fired.
        videoView.start();

    }

    private void releasePlayer() {
        // Called from onDestroy.
        videoView.stopPlayback();
    }

    private void showErrorAlert() {
        handler.post(new Runnable() {

            @Override public void run() {
                final NavigationManager navigationManager = (NavigationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager");

                // Built on the handler's thread so the fragment dialog is created and shown on the
                // main thread, not inside the player callback.
                final ConfirmationDialog dialog = ConfirmationDialog.newInstance(getString(R.string.alert_video_error));
                dialog.setConfirmListener(new ConfirmationDialog.ConfirmListener() {

                    @Override public void onConfirm() {
                        // Confirming only dismisses the dialog; the activity stays open and the
                        // user leaves with the close or back button.
                        navigationManager.dismissDialogIfShowing(dialog);
                    }
                });
                navigationManager.showDialog(dialog, ConfirmationDialog.TAG, VideoActivity.this);
            }
        });
    }

    /*
    * NavigationListener methods
    */
    @Override public void onForeground() {
    }

    @Override public void onBackground() {
    }

    /**
     * Returns false for every action string.
     */
    @Override public boolean onCustomAction(String action) {
        return false;
    }

    @Override public void onSectionUpdated(RenderState renderState, boolean visit) {
    }

    @Override public void onEvent(WebViewController webViewController) {
    }

    @Override public <T extends BaseEvent> void onGenericEvent(T event) {
    }

    @Override public void onAlternateEvent(WebViewController webViewController) {
    }
}
