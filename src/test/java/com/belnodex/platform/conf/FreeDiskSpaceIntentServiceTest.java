package com.belnodex.platform.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.belnodex.platform.broadcastreceiver.FreeDiskSpaceReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreeDiskSpaceIntentServiceTest {

    /**
     * The receiver starts the service as a foreground service, so the service has to post its
     * notification, with a real icon, as soon as it is created.
     */
    @Test
    public void receiverStartsTheServiceWhichGoesForegroundWithAnIcon() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly, without sending a broadcast.
        new FreeDiskSpaceReceiver().onReceive(app, new Intent("action_free_disk_space"));
        // This is the start request the receiver made. If the receiver started no service, it is
        // null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FreeDiskSpaceIntentService.class.getName(), started.getComponent().getClassName());

        // Only create() runs, not startCommand, so the notification has to be posted from
        // onCreate.
        FreeDiskSpaceIntentService service = Robolectric.buildService(FreeDiskSpaceIntentService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // A resource id of 0 means the notification has no small icon.
        assertNotEquals(0, notification.getSmallIcon().getResId());
    }
}
