/*
 * Sets up app-wide services. The context constructor turns debug logging off, registers one log
 * mask, initialises the shared remote call managers and creates a configuration holder. That
 * holder's values are filled only when loadConfiguration is called. The tracking methods switch
 * the shared tracking manager's paused state and discard its queue.
 */
package com.lansano.content;

import android.content.Context;

import java.util.Vector;

import com.lansano.net.DebugLog;
import com.lansano.remote.RemoteCallTask;

public class AppBootstrap {

    private Context context;
    private AppConfiguration configuration;

    /**
     * Only initialises the managers and leaves configuration null, so loadConfiguration does
     * nothing on an instance built this way.
     */
    public AppBootstrap() {
        RemoteCallTask.initManagers();
    }

    public AppBootstrap(Context context) {
        this.context = context;
        initLogging();
        RemoteCallTask.initManagers();
        configuration = new AppConfiguration(this.context);
    }

    public void loadConfiguration() {
        if (configuration != null) configuration.loadParameters();
    }

    private void initLogging() {
        DebugLog.enabled = false;
        Vector<Integer> masks = new  Vector<Integer>();
        masks.add(64);
        DebugLog.addLogMask(masks);
    }

    /**
     * Unpauses before clearing, while disableTracking clears before pausing; both drop anything
     * already queued.
     */
    public void enableTracking() {
        RemoteCallTask.trackingManager.setPaused(false);
        RemoteCallTask.trackingManager.clearQueued();
    }

    public void disableTracking() {
        RemoteCallTask.trackingManager.clearQueued();
        RemoteCallTask.trackingManager.setPaused(true);
    }

}
