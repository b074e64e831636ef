package it.rcs.verticali.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.credentials.Credentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import it.rcs.verticali.Host;
import it.rcs.verticali.util.AppUtils;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    private final StandInServer server = new StandInServer();
    private SubscriptionManager subscriptions;
    private StorageManager storage;
    private String outcome;

    @Before
    public void setUp() throws Exception {
        server.start();
        Host.openSyncedLauncher();
        subscriptions = (SubscriptionManager) AppContext.getInstance().getComponentRegistry().getComponent("verticaliDeRuna4Manager");
        storage = (StorageManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String checkMembership() throws Exception {
        // Reset first, so the wait sees this check's outcome and not the previous one.
        outcome = null;
        subscriptions.checkMembership("oggi", new SubscriptionManager.RetryCallback() {
            @Override
            public void onRetry(Runnable callback) {
                outcome = "retry";
            }

            @Override
            public void onRedirect(String url, String overrideUrl, Runnable callback) {
                outcome = "redirect " + url + " " + overrideUrl;
            }
        }, null);
        Host.waitFor(() -> outcome != null);
        return outcome;
    }

    /**
     * A subscription answer from the subscription service, active from now + startOffset to now + endOffset.
     */
    public static String subscription(long startOffset, long endOffset) {
        // The dates use the app's own format, so the manager can parse them back.
        SimpleDateFormat format = AppUtils.DateFormats.newDateFormat();
        // Offsets are in milliseconds. With a day of 86,400,000 ms, (-day, day) spans now, while
        // (-2*day, -day) ended yesterday.
        long now = System.currentTimeMillis();
        return "<root><subscription pid=\"DE\" canAccess=\"true\" startDate=\"" + format.format(new Date(now + startOffset))
                + "\" expirationDate=\"" + format.format(new Date(now + endOffset)) + "\"/></root>";
    }

    @Test
    public void membershipIsGrantedOnlyWithinTheSubscriptionDates() throws Exception {
        final boolean[] refreshed = new boolean[1];
        // Registered before the first check, so its broadcast is caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed[0] = true;
            }
        }, new IntentFilter("runaSubscriptionSuccess"));

        // The stand-in answers no subscription.
        assertEquals("redirect null 200", checkMembership());
        assertTrue(refreshed[0]);
        assertFalse(subscriptions.hasValidSubscription());
        // The regex keeps the appid query value of the first request, which must be the app id
        // passed in.
        assertEquals("oggi", server.getRequests("/subscription/membership.xml").get(0).path.replaceAll(".*appid=([^&]*).*", "$1"));

        long day = 24L * 3600 * 1000;
        server.setResponse("/subscription/membership.xml", 200, subscription(-day, day));
        // An active subscription answers "retry", not a redirect.
        assertEquals("retry", checkMembership());
        assertTrue(subscriptions.hasValidSubscription());

        server.setResponse("/subscription/membership.xml", 200, subscription(-2 * day, -day));
        assertEquals("redirect null 200", checkMembership());
        assertFalse(subscriptions.hasValidSubscription());
    }

    private String startStoredLogin() throws Exception {
        outcome = null;
        subscriptions.start(new SubscriptionManager.SubscriptionListener() {
            @Override
            public void onReady(Runnable callback) {
                outcome = "ready";
            }

            @Override
            public void onUnavailable() {
                outcome = "unavailable";
            }

            @Override
            public void onError(Throwable error, String message, String techidentifier, Runnable callback) {
                outcome = "error " + message;
            }
        }, null);
        Host.waitFor(() -> outcome != null);
        return outcome;
    }

    @Test
    public void storedLoginIsAcceptedOnlyForTheStoredUser() throws Exception {
        // Nothing is stored yet, so there is no login to run.
        assertEquals("unavailable", startStoredLogin());

        Credentials credentials = new Credentials();
        credentials.setUsername("mario@example.com");
        credentials.setPassword("secret");
        storage.saveEntry(credentials);
        // "42" is the user id the later login answers must match.
        storage.saveAll(Collections.singletonMap("runaid", "42"));
        // The stand-in refuses every login that a test has not set up.
        assertEquals("error 404", startStoredLogin());

        server.setResponse("/runa4/login", 200, "{\"user\":{\"idUser\":\"42\"}}");
        assertEquals("ready", startStoredLogin());
        // Index 1 is the second login request; the first was the refused one.
        assertTrue(server.getRequests("/runa4/login").get(1).bodyAsString().contains("\"username\":\"mario@example.com\""));
        ValueHolder user = (ValueHolder) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager");
        assertTrue(user.hasValue());

        server.setResponse("/runa4/login", 200, "{\"user\":{\"idUser\":\"7\"}}");
        // An answer for user 7 does not match the stored "42". The login is refused with 0 and the
        // stored id is removed.
        assertEquals("error 0", startStoredLogin());
        assertNull(storage.getString("runaid"));
    }

    @Test
    public void extendingPostsTheStoreReceiptAndIsRefusedUnlessPaid() throws Exception {
        final String[] result = new String[1];
        SubscriptionManager.ExtendCallback callback = new SubscriptionManager.ExtendCallback() {
            @Override
            public void onExtended() {
                result[0] = "extended";
            }

            @Override
            public void onExtendFailed(String subsError, int statusCode) {
                result[0] = "failed " + statusCode;
            }
        };
        subscriptions.extendSubscription("r1", "s1", "DE", null, callback);
        Host.waitFor(() -> result[0] != null);
        // Extend has no response set yet, so it fails with 404 after posting.
        assertEquals("failed 404", result[0]);
        String body = server.getRequests("/subscription/extend.json").get(0).bodyAsString();
        // The body is form-encoded; these fields must be present whatever the server answers.
        assertTrue(body, body.contains("typo=google") && body.contains("prodid=DE") && body.contains("signature"));

        result[0] = null;
        // Any 200 answer, even an empty JSON object, counts as extended.
        server.setResponse("/subscription/extend.json", 200, "{}");
        subscriptions.extendSubscription("r1", "s1", "DE", null, callback);
        Host.waitFor(() -> result[0] != null);
        assertEquals("extended", result[0]);
    }
}
