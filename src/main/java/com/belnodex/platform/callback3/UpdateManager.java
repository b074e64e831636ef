package com.belnodex.platform.callback3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.cor.state.RenderState;

/**
 * Manages updates from the update engine.
 */
public class UpdateManager {

    private PlatformBroadcaster broadcastHelper;
    private Context context;

    /**
     * Bound to the looper of the constructing thread; dispatchUpdate callbacks run there.
     */
    private Handler uiHandler = new Handler();
    /**
     * Set by the open section; dispatched updates are dropped while none is set.
     */
    private UpdateListener listener;


    protected UpdateManager(Context context) {
        this.context = context;
        broadcastHelper = new PlatformBroadcaster(context);
    }


    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Posts an update to the UpdateListener, if any, on the handler's thread.
     *
     * @param source        The ID of the module that sent the update
     * @param type          The type of update that has been sent
     * @param sectionUpdate The section that has been updated
     */
    public void dispatchUpdate(final int source, final int type, final RenderState sectionUpdate) {
        // Posted rather than called, so the listener is read at run time; a listener cleared in
        // between gets nothing.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdate(source, type, sectionUpdate);
                }
            }
        });
    }

    /**
     * Abstract class to be used to receive the section updates from the engine.
     */
    public abstract static class UpdateReceiver extends BroadcastReceiver {
        public UpdateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched ignoring case; unknown actions are ignored.
            if ("belnoDexPlatformUpdateAvailableIntentAction".equalsIgnoreCase(intent.getAction())) {

                // getExtras() returns null when the intent has no extras, and the reads below
                // would then throw.
                Bundle extras = intent.getExtras();
                // Missing int extras read as 0.
                int source = extras.getInt("belnoDexUpdateSource");
                RenderState sectionUpdate = (RenderState)
                        extras.getSerializable("belnoDexSectionUpdated");
                int type = extras.getInt("belnoDexUpdateType");

                onUpdateAvailable(source, type, sectionUpdate);

            } else if ("belnoDexPlatformUpdateInstalledIntentAction".equalsIgnoreCase(intent.getAction())) {

                Bundle extras = intent.getExtras();
                // The installed action carries its section under a different extra key from the
                // other two actions.
                RenderState sectionUpdate = (RenderState)
                        extras.getSerializable("belnoDexPlatformInstalledUpdateIntentExtra");
                int source = extras.getInt("belnoDexUpdateSource");
                int type = extras.getInt("belnoDexUpdateType");

                onUpdateInstalled(source, type, sectionUpdate);

            } else if ("belnoDexPlatformUpdateReadyToBeInstalledIntentAction".equalsIgnoreCase(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // The cast fails with ClassCastException if the extra is some other Serializable;
                // a missing extra gives null.
                RenderState sectionUpdate = (RenderState)
                        extras.getSerializable("belnoDexSectionUpdated");
                int source = extras.getInt("belnoDexUpdateSource");
                int type = extras.getInt("belnoDexUpdateType");

                onUpdateReadyToInstall(source, type, sectionUpdate);
            }
        }

        /**
         * Abstract method that can be overridden to receive update availability.
         *
         * @param source        the id of the update source.
         * @param type          the type of update.
         * @param sectionUpdate the section that has been updated
         */
        public abstract void onUpdateAvailable(int source, int type, RenderState sectionUpdate);

        public abstract void onUpdateInstalled(int source, int type, RenderState sectionUpdate);

        public abstract void onUpdateReadyToInstall(int source, int type, RenderState sectionUpdate);
    }

    /**
     * Listener interface used to manage section updates.
     */
    public interface UpdateListener {
        /**
         * Called when an update has been dispatched.
         *
         * @param source        The ID of the module that sent the update
         * @param type          The type of update that has been sent
         * @param sectionUpdate The section that has been updated
         */
        void onUpdate(int source, int type, RenderState sectionUpdate);
    }
}
