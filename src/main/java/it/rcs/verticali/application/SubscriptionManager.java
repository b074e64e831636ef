/*
 * Checks whether the user may read content, using two asynchronous request chains whose results
 * are posted through a Handler. checkMembership sends a membership request and, if it succeeds,
 * runs fetchSubscriptions to load the product id list; the membership body, or failing that the
 * cached multiSubscription, decides whether the RetryCallback gets onRetry or onRedirect. start
 * runs a separate chain, requestRunaHello then runaLogin, which finds the login link, posts the
 * stored credentials and reports to the SubscriptionListener through notifySuccess, notifyFailure
 * or notifyUnavailable. The chains share instance fields (multiSubscription, singleIssueData,
 * listener, active) and the credentials store, so containsProduct can only be used after a
 * successful fetchSubscriptions has set singleIssueData.
 */
package it.rcs.verticali.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.credentials.Credentials;
import com.belnodex.platform.callback3.HttpRequestManager;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.RequestException;
import com.belnodex.platform.errors.StorageException;
import com.belnodex.platform.net.HttpRequest;
import com.belnodex.platform.net.HttpResult;
import com.belnodex.platform.net.http.ConnectionSettings;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.util.XmlDtoReader;

import it.rcs.verticali.model.KeyList;
import it.rcs.verticali.model.LoginHolder;
import it.rcs.verticali.model.Subscription;
import it.rcs.verticali.model.Subscriptions;
import it.rcs.verticali.model.TextValue;
import it.rcs.verticali.model.UserProfile;
import it.rcs.verticali.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the user's subscriptions and the stored runa login.
 */
public final class SubscriptionManager {

    /**
     * Created with no arguments while the manager is constructed, so it binds to the constructing
     * thread's Looper; every listener and RetryCallback notification is posted through it.
     */
    private Handler handler = new Handler();

    /** Callback for asyncronous operation */
    private SubscriptionListener listener;

    /**
     * Receives the outcome of the chain started by start(): onReady after a matching login,
     * onUnavailable when no credentials are stored or reading them fails, and onError otherwise;
     * onError gets the status code as text in its second argument and the failure message in its
     * third.
     */
    public interface SubscriptionListener {

        void onReady(Runnable callback);

        void onUnavailable();

        void onError(Throwable error, String message, String techidentifier, Runnable callback);
    }

    /** True while a login check started by start() is running */
    private boolean active;

    @Deprecated
    private String lastUserId = null;
    @Deprecated
    private String lastProductId = null;
    @Deprecated
    private String lastToken = null;

    /**
     * Receives the verdict of checkMembership: onRetry when an active subscription or a matching
     * single-issue product is found, onRedirect otherwise, with a null url and the membership HTTP
     * status code as text in overrideUrl; both receive the final callback.
     */
    public interface RetryCallback {
        void onRetry(Runnable callback);
        void onRedirect(String url, String overrideUrl, Runnable callback);
    }

    /**
     * Result of extendSubscription: onExtended only for an HTTP 200 reply; onExtendFailed with a
     * null error text and the status code for any other reply or a transport failure.
     */
    public interface ExtendCallback {
        void onExtended();
        void onExtendFailed(String subsError, int statusCode);
    }

    /**
     * Key-value and credentials store, holding runaid, the login entry, the profile fields and the
     * cached objects under multiSubscriptionData, singleIssueData and expiredSubs.
     */
    private StorageManager credentialsManager;
    /**
     * Receives the LoginHolder built by saveUserData.
     */
    private ValueHolder<LoginHolder> userManager;
    private HttpRequestManager networkManager;
    private LogManager logManager;
    private Context context;

    /**
     * Last known subscription list: loaded from the store in checkMembership, replaced by a parsed
     * membership reply, then checked by storeSubscriptionIfValid.
     */
    private Subscriptions multiSubscription;

    /**
     * Product ids from the last successful fetchSubscriptions; it stays null until then, so any
     * code that reads it must run after such a fetch.
     */
    private KeyList singleIssueData;
    /**
     * Parsed from the same reply body as singleIssueData and persisted under expiredSubs.
     */
    private Subscriptions expiredSubscriptions;

    /**
     * Looks up the four platform components by their registry keys and casts each one; the casts
     * assume every key maps to the expected type.
     */
    protected SubscriptionManager(Context context) {
        this.context = context;

        credentialsManager = (StorageManager) VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
        networkManager = (HttpRequestManager) VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNetworkManager");
        userManager = (ValueHolder<LoginHolder>) VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager");
        logManager = (LogManager) VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager");
    }

    /**
     * First broadcasts ACTION_WEBVIEW_NEEDS_REFRESH locally, then GETs the membership URL with
     * appid, udid, userid and version headers. On success it chains fetchSubscriptions, and the
     * membership body is only evaluated once that fetch also succeeds. Any failure falls back to
     * the cached multiSubscription. Example: a failed membership request with status 503 and no
     * active cached entry ends in onRedirect(null, "503", finalCallback).
     */
    public void checkMembership(final String appId, final RetryCallback callback, final Runnable finalCallback) {
        Intent intent = new Intent("ACTION_WEBVIEW_NEEDS_REFRESH");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("appid", appId);

        final String udid = DeviceUtils.getUdid(context);
        headers.put("udid", udid);

        final String runaId = credentialsManager.getString("runaid");
        // The userid header carries the udid when no runaid is stored.
        headers.put("userid", runaId != null ? runaId : udid);

        String appVersion;
        // The cache load shares this try with the version lookup, so a NameNotFoundException skips
        // both the version header and the load, and multiSubscription keeps its earlier value.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            headers.put("version", appVersion);
            // Without credentials the stored multiSubscriptionData is not read, and
            // multiSubscription keeps whatever an earlier call left, possibly null.
            if (credentialsManager.hasCredentials()) {
                multiSubscription = (Subscriptions) credentialsManager.get("multiSubscriptionData");
            }
        } catch (PackageManager.NameNotFoundException e) {
            logManager.log("TAG_PRODUCT", e);
        } catch (NetworkException e) {
            logManager.log("TAG_PRODUCT", e);
        }

        HttpRequest request = new HttpRequest();
        request.setHeaders(headers);
        request.setHandler(AppUtils.buildRequestConfig());
        request.setMethod(HttpRequest.HttpMethod.GET);

        request.setUrl(PlatformState.getInstance().getConfigProp("checkSubscription.membership.url"));

        networkManager.sendRequest(request, new HttpRequestManager.RequestCallback() {

            @Override
            public void onSuccess(final HttpResult result) {
                // the membership result is evaluated once the subscription list has been fetched
                fetchSubscriptions(appId, new HttpRequestManager.RequestCallback() {

                    // Both requests have succeeded here; result2 is null because
                    // fetchSubscriptions passes null, so every decision below uses the outer
                    // membership result.
                    @Override
                    public void onSuccess(HttpResult result2) {
                        logManager.log("TAG_PRODUCT", "SUBSCRIPTION onRequestSuccess");

                        try {
                            // A 200 body replaces multiSubscription only if it parses to a
                            // non-null object; a non-200 status or a parse exception leaves the
                            // cached value in place.
                            if (result.getStatusCode() == 200) {

                                // then check in subscriptions..
                                Subscriptions subscriptions = XmlDtoReader.parseXml(Subscriptions.class, result.getBody());
                                if (subscriptions != null) {
                                    multiSubscription = subscriptions;
                                }
                            } else {
                                logManager.log("TAG_PRODUCT", "SUBSCRIPTION onRequestFail " + result.getStatusCode());
                            }
                        } catch (Exception e) {
                            logManager.log("TAG_PRODUCT", e);
                        }

                        // The success broadcast goes out whatever the membership status was, and
                        // before the verdict is computed; SubscriptionReceiver turns it into
                        // onSubscriptionSuccess.
                        Intent intent = new Intent("runaSubscriptionSuccess");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        Context singleIssueContext = context.getApplicationContext();

                        // An empty PRODUCT_ID in COPIA_SINGOLA_PREFS, which is also the default
                        // when the key is missing, selects the multi-subscription path.
                        String productId = singleIssueContext.getSharedPreferences("COPIA_SINGOLA_PREFS", 0).getString("PRODUCT_ID", "");

                        if (productId.length() == 0) {

                            // storeSubscriptionIfValid also writes or removes
                            // multiSubscriptionData in the store as a side effect.
                            if (storeSubscriptionIfValid(multiSubscription)) {
                                deliverSuccess(callback, finalCallback);
                            } else {
                                deliverResult(callback, null, result.getStatusCode() + "", finalCallback);
                            }
                        } else {

                            // a single issue purchase must be among the fetched product ids
                            boolean matches = false;
                            // Same exact, case-sensitive scan as containsProduct, over the
                            // singleIssueData that the fetch just set. Example: keys A and B with
                            // PRODUCT_ID B give onRetry; PRODUCT_ID C gives onRedirect with the
                            // membership status.
                            Iterator<TextValue> productIdIterator = singleIssueData.getKeys().iterator();
                            while (!matches && productIdIterator.hasNext()) {
                                TextValue next = productIdIterator.next();
                                String nexId = next.getText();
                                if (nexId.equals(productId)) {
                                    matches = true;
                                }
                            }
                            if (matches) {
                                deliverSuccess(callback, finalCallback);
                            } else {
                                deliverResult(callback, null, result.getStatusCode() + "", finalCallback);
                            }
                        }
                    }

                    // Fetch failed. The log line and the redirect status come from the outer
                    // membership result, and the verdict falls back to the cached subscriptions,
                    // just as when the membership request itself fails.
                    @Override
                    public void onFailure(HttpResult result2) {
                        logManager.log("TAG_PRODUCT", "SUBSCRIPTION onRequestFail " + result.getStatusCode());

                        Intent intent = new Intent("runaSubscriptionFailure");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        if (storeSubscriptionIfValid(multiSubscription)) {
                            deliverSuccess(callback, finalCallback);
                        } else {
                            deliverResult(callback, null, result.getStatusCode() + "", finalCallback);
                        }
                    }
                });
            }

            // Membership request failed, so fetchSubscriptions is never attempted and only the
            // cached multiSubscription decides the outcome.
            @Override
            public void onFailure(HttpResult result) {
                logManager.log("TAG_PRODUCT", "SUBSCRIPTION onRequestFail " + result.getStatusCode());

                Intent intent = new Intent("runaSubscriptionFailure");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                if (storeSubscriptionIfValid(multiSubscription)) {
                    deliverSuccess(callback, finalCallback);
                } else {
                    deliverResult(callback, null, result.getStatusCode() + "", finalCallback);
                }
            }
        }, handler);
    }

    /**
     * GETs the subscription list with the same headers as checkMembership. On a 200 it parses the
     * one body twice, as a KeyList and as Subscriptions, assigns both fields, tries to persist
     * them and calls innerCallback.onSuccess. A parse error, a non-200 status or a transport
     * failure calls onFailure. Every shown path passes null, so callers cannot read a result from
     * the inner callback.
     */
    public void fetchSubscriptions(final String appId, final HttpRequestManager.RequestCallback innerCallback) {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("appid", appId);

        final String udid = DeviceUtils.getUdid(context);
        headers.put("udid", udid);

        final String runaId = credentialsManager.getString("runaid");
        headers.put("userid", runaId != null ? runaId : udid);

        String appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            headers.put("version", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            logManager.log("TAG_PRODUCT", e);
        }

        HttpRequest request = new HttpRequest();
        request.setHeaders(headers);
        request.setHandler(AppUtils.buildRequestConfig());
        request.setMethod(HttpRequest.HttpMethod.GET);

        request.setUrl(PlatformState.getInstance().getConfigProp("getSubscription.url"));

        // Subscriptions
        networkManager.sendRequest(request, new HttpRequestManager.RequestCallback() {

            @Override
            public void onSuccess(HttpResult result) {
                if (result.getStatusCode() == 200) {

                    logManager.log("TAG_PRODUCT", "GET_SUBSCRIPTIONS onRequestSuccess");
                    try {
                        // Parsed into locals first, so the fields change only when both parses
                        // succeed; if either one throws, the previous values stay.
                        KeyList singleIssueData = XmlDtoReader.parseXml(KeyList.class, result.getBody());
                        Subscriptions expiredSubscriptions = XmlDtoReader.parseXml(Subscriptions.class, result.getBody());

                        SubscriptionManager.this.singleIssueData = singleIssueData;
                        SubscriptionManager.this.expiredSubscriptions = expiredSubscriptions;

                        // A storage failure is only logged; the parsed data stays in memory and
                        // success is still reported.
                        try {
                            credentialsManager.put("singleIssueData", SubscriptionManager.this.singleIssueData);
                            credentialsManager.put("expiredSubs", SubscriptionManager.this.expiredSubscriptions);
                        } catch (RequestException e) {
                            logManager.log("TAG_PRODUCT", e);
                        }
                        
                        // Called inside the try, so an exception thrown by the callback itself is
                        // caught below and followed by onFailure on the same callback.
                        innerCallback.onSuccess(null);
                    } catch (Exception e) {
                        logManager.log("TAG_PRODUCT", e);
                        innerCallback.onFailure(null);
                    }
                } else {
                    logManager.log("TAG_PRODUCT", "GET_SUBSCRIPTIONS onRequestFail " + result.getStatusCode());
                    innerCallback.onFailure(null);
                }
            }

            @Override
            public void onFailure(HttpResult result) {
                logManager.log("TAG_PRODUCT", "GET_SUBSCRIPTIONS onRequestFail " + result.getStatusCode());
                innerCallback.onFailure(null);
            }

        });
    }

    /**
     * Returns hasActiveSubscription's verdict and keeps the store in step with it. An active list
     * is written to multiSubscriptionData, and a failed write is only logged while true is still
     * returned. Anything else, including null, removes the key. hasActiveSubscription may rewrite
     * pid and canAccess values first, so the stored copy carries those changes.
     */
    private boolean storeSubscriptionIfValid(Subscriptions currentSubscription) {
        if (hasActiveSubscription(currentSubscription)) {
            try {
                credentialsManager.put("multiSubscriptionData", currentSubscription);
            } catch (RequestException e) {
                logManager.log("TAG_PRODUCT", e);
            }
            return true;
        } else {
            credentialsManager.remove("multiSubscriptionData");
            return false;
        }
    }

    /**
     * POSTs a purchase receipt as form fields: userid (runaid, or the udid when none is stored),
     * udid, version 2.3, fixstartdate true, prodid, typo google, and receiptId holding the receipt
     * id and signature wrapped as one JSON string. Example: receipt r1 and signature s1 give
     * receiptId {"receiptId":"r1","signature":"s1"}. A JSONException from building that wrapper
     * reaches the caller before any request is sent.
     */
    public void extendSubscription(String receiptId, String signature, String productId, String finalDestinationUrl, final ExtendCallback callback) throws JSONException {
        List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();

        String runaId = credentialsManager.getString("runaid");
        if (runaId == null) {
            runaId = DeviceUtils.getUdid(context);
        }
        requestParams.add(new Pair<String, String>("userid", runaId));

        requestParams.add(new Pair<String, String>("udid", DeviceUtils.getUdid(context)));
        requestParams.add(new Pair<String, String>("version", "2.3"));

        requestParams.add(new Pair<String, String>("fixstartdate", "true"));

        JSONObject receiptAndSignature = new JSONObject();
        receiptAndSignature.put("receiptId", receiptId);
        receiptAndSignature.put("signature", signature);

        requestParams.add(new Pair<String, String>("receiptId", receiptAndSignature.toString()));
        requestParams.add(new Pair<String, String>("prodid", productId));

        requestParams.add(new Pair<String, String>("typo", "google"));

        HttpRequest request = new HttpRequest();
        request.setFormFields(requestParams);
        request.setUrl(PlatformState.getInstance().getConfigProp("extendSubscription.url"));
        request.setMethod(HttpRequest.HttpMethod.POST);

        request.setHandler(AppUtils.buildRequestConfig());

        networkManager.sendRequest(request, new HttpRequestManager.RequestCallback() {

            @Override
            public void onSuccess(HttpResult result) {
                logManager.log("TAG_PRODUCT_BILLING", "extend subscription response: " + result.getStatusCode());
                if (result.getStatusCode() == 200) {
                    callback.onExtended();
                } else {
                    callback.onExtendFailed(null, result.getStatusCode());
                }
            }

            @Override
            public void onFailure(HttpResult result) {
                logManager.log("TAG_PRODUCT_BILLING", "extend subscription response: " + result.getStatusCode());
                callback.onExtendFailed(null, result.getStatusCode());
            }
        }, handler);
    }

    /**
     * First step of the start() chain. If no credentials are stored, or reading them throws
     * StorageException, it reports onUnavailable without sending anything. Otherwise it GETs the
     * hello URL, reads links.login.href from the JSON reply and passes it to runaLogin. A missing
     * links or login object raises JSONException, which becomes onError with status 0.
     */
    private void requestRunaHello(final Runnable callback) {
        try {

            final Credentials credentials = credentialsManager.getEntry();

            if (credentials != null) {

                HttpRequest request = new HttpRequest();
                // String.replace substitutes every {providerId} in the configured template with
                // the configured provider id; for example, a template ending in /{providerId} with
                // id p1 ends in /p1.
                request.setUrl(PlatformState.getInstance().getConfigProp("runa4.hello.url").replace("{providerId}", PlatformState.getInstance().getConfigProp("runa4.providerId")));
                request.setMethod(HttpRequest.HttpMethod.GET);

                // The JSON connection setting and the dataType=json entry are set the same way for
                // the login request in runaLogin.
                ConnectionSettings requestConfig = new ConnectionSettings();
                requestConfig.setRegion("application/json");

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("dataType", "json");
                request.setCookies(headers);
                request.setHandler(requestConfig);

                networkManager.sendRequest(request, new HttpRequestManager.RequestCallback() {

                    @Override
                    public void onSuccess(HttpResult restulHello) {

                        logManager.log("TAG_PRODUCT", "runa4 hello response: " + restulHello.getStatusCode());
                        try {
                            JSONObject root = new JSONObject(new String(restulHello.getBody()));
                            JSONObject links = root.getJSONObject("links");
                            JSONObject loginData = links.getJSONObject("login");
                            String loginUrl = (String) loginData.get("href");

                            // Uses the credentials read before the hello request rather than
                            // reading the store again.
                            runaLogin(loginUrl, credentials.getUsername(), credentials.getPassword(), callback);
                        } catch (JSONException e) {
                            logManager.log("TAG_ADV", e);
                            notifyFailure(e, 0, e.getMessage(), callback);
                        }
                    }

                    @Override
                    public void onFailure(HttpResult restulHello) {
                        logManager.log("TAG_PRODUCT", "runa4 hello response: " + restulHello.getStatusCode());
                        notifyFailure(restulHello.getError(), restulHello.getStatusCode(), null, callback);
                    }
                });
            } else {
                notifyUnavailable();
            }
        } catch (StorageException e) {
            logManager.log("TAG_PRODUCT", e);
            notifyUnavailable();
        }
    }

    /**
     * POSTs the JSON body {providerId, applicationId, stdAuth:{username, password}} to the login
     * link. The login counts only when the reply has a user object whose idUser equals the stored
     * runaid, ignoring case; saveUserData then runs before onReady is posted. A missing body or
     * user object, or an id that differs, clears and resets the store and reports onError with
     * status 0. Example: idUser ABC with runaid abc succeeds.
     */
    private void runaLogin(final String loginUrl, final String username, final String password, final Runnable callback) {

        HttpRequest loginRequest = new HttpRequest();
        loginRequest.setUrl(loginUrl);
        loginRequest.setMethod(HttpRequest.HttpMethod.POST);

        ConnectionSettings requestConfig = new ConnectionSettings();
        requestConfig.setRegion("application/json");

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("dataType", "json");
        loginRequest.setCookies(headers);
        loginRequest.setHandler(requestConfig);

        JSONObject stdAuth;
        JSONObject bodyJson;
        try {
            bodyJson = new JSONObject();
            bodyJson.put("providerId", PlatformState.getInstance().getConfigProp("runa4.providerId"));
            bodyJson.put("applicationId", PlatformState.getInstance().getConfigProp("runa4.applicationId"));
            stdAuth = new JSONObject();
            stdAuth.put("username", username);
            stdAuth.put("password", password);
            bodyJson.put("stdAuth", stdAuth);
            loginRequest.setBody(bodyJson.toString());
            
            networkManager.sendRequest(loginRequest, new HttpRequestManager.RequestCallback() {

                @Override
                public void onSuccess(HttpResult loginResponse) {
                    logManager.log("TAG_PRODUCT", "runa4 login response: " + loginResponse.getStatusCode());
                    try {
                        
                        JSONObject userProfile;
                        // The assignment inside the condition parses the body once and reuses it;
                        // a body that is not JSON throws and is handled as a JSONException below.
                        if (loginResponse != null && loginResponse.getBody() != null && (userProfile = new JSONObject(new String(loginResponse.getBody()))).optJSONObject("user") != null) {
                            JSONObject userData = userProfile.optJSONObject("user");
                            String responseId = userData.optString("idUser");
                            String runaId = credentialsManager.getString("runaid");
                            // the login is valid only for the stored user
                            if (responseId == null || runaId == null || !responseId.equalsIgnoreCase(runaId)) {
                                // Both calls finish before notifyFailure posts, so the store has
                                // already been cleared and reset by the time onError runs.
                                credentialsManager.clear();
                                credentialsManager.reset();
                                notifyFailure(null, 0, null, callback);
                            } else {
                                saveUserData();
                                notifySuccess(callback);
                            }

                        } else {
                            credentialsManager.clear();
                            credentialsManager.reset();
                            notifyFailure(null, 0, null, callback);
                        }
                    } catch (JSONException e) {
                        logManager.log("TAG_ADV", e);
                        notifyFailure(e, 0, e.getMessage(), callback);
                    }
                }

                @Override
                public void onFailure(HttpResult loginResponse) {
                    logManager.log("TAG_PRODUCT", "runa4 login response: " + loginResponse.getStatusCode());
                    notifyFailure(loginResponse.getError(), loginResponse.getStatusCode(), null, callback);
                }
            });
        } catch (JSONException e) {
            logManager.log("TAG_ADV", e);
            notifyFailure(e, 0, e.getMessage(), callback);
        }
    }

    /**
     * Reads multiSubscriptionData from the store rather than the multiSubscription field, and
     * checks only dates through hasCurrentEntry; a read failure is logged and gives false.
     */
    public boolean hasValidSubscription() {
        Subscriptions currentSubscription;
        try {
            currentSubscription = (Subscriptions) credentialsManager.get("multiSubscriptionData");
            return hasCurrentEntry(currentSubscription);
        } catch (NetworkException e) {
            logManager.log("TAG_PRODUCT", e);
        }

        return false;
    }

    /**
     * True when the current time lies strictly between an entry's start and expiration dates;
     * canAccess and pid are not consulted. Entries are checked in order, so an unparsable date
     * ends the loop with false even if a later entry would match. Example: an entry expiring
     * exactly now gives false, because before() is strict.
     */
    private boolean hasCurrentEntry(Subscriptions currentSubscription) {

        if (currentSubscription == null) {
            return false;
        } else {
            Date currentDate = new Date();
            // A new format for each call, since SimpleDateFormat instances are not thread-safe.
            SimpleDateFormat df = AppUtils.DateFormats.newDateFormat();
            for (Subscription entry : currentSubscription.getSubscriptions()) {
                try {
                    boolean isEntryValid = false;
                    Date sub = df.parse(entry.getExpirationDate());
                    Date subStartDate = df.parse(entry.getStartDate());

                    if (currentDate.before(sub) && currentDate.after(subStartDate)) {
                        isEntryValid = true;
                    }
                    if (isEntryValid) return true;
                } catch (ParseException e) {
                    // an unparsable date stops the check
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Null, a null list and an empty list all give false. Each entry is first normalised, with a
     * pid of OFF_DE in any letter case becoming DE, and then tested with isEntryActive. The first
     * active entry returns true and later entries are left unchanged. Entries are modified in
     * place, so the caller's object changes too.
     */
    public static boolean hasActiveSubscription(Subscriptions currentSubscription) {
        if (currentSubscription == null || currentSubscription.getSubscriptions() == null || currentSubscription.getSubscriptions().size() == 0) {
            return false;
        } else {
            for (Subscription entry : currentSubscription.getSubscriptions()) {
                if ((entry.getPid() != null && entry.getPid().equalsIgnoreCase("OFF_DE"))) {
                    entry.setPid("DE");
                }
                if (isEntryActive(entry)) {
                    return true;
                }
            }

            return false;

        }
    }

    /**
     * An entry reaches the date test only when canAccess is true or pid is null. It is active when
     * the current time is strictly after its start and before its expiration; an unparsable date
     * gives false. A null-pid entry that passes is upgraded in place to pid DE with canAccess
     * true. Example: canAccess false with pid DE is never active, whatever its dates.
     */
    public static boolean isEntryActive(Subscription entry) {
        if (entry.isCanAccess() || (entry.getPid() == null && !entry.isCanAccess())) {
            boolean isEntryValid = false;

            Date currentDate = new Date();
            SimpleDateFormat df = AppUtils.DateFormats.newDateFormat();

            try {
                Date sub = df.parse(entry.getExpirationDate());
                Date subStartDate = df.parse(entry.getStartDate());
                if (currentDate.before(sub) && currentDate.after(subStartDate)) {
                    isEntryValid = true;
                }

                if (isEntryValid) {
                    if (entry.getPid() == null && !entry.isCanAccess()) {
                        entry.setPid("DE");
                        entry.setCanAccess(true);
                    }

                    return true;
                }
            } catch (ParseException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Exact, case-sensitive linear scan that stops at the first match. singleIssueData must
     * already be set by a successful fetchSubscriptions, and a null productId never matches a
     * non-null key.
     */
    public boolean containsProduct(String productId) {
        boolean matches = false;
        Iterator<TextValue> productIdIterator = singleIssueData.getKeys().iterator();
        while (!matches && productIdIterator.hasNext()) {
            TextValue next = productIdIterator.next();
            String nexId = next.getText();
            if (nexId.equals(productId)) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Starts the login check with the stored credentials.
     * @param listener receives the result on the handler's thread
     */
    public void start(SubscriptionListener listener, Runnable callback) {
        // Set before the chain starts and cleared by each notify method, so isActive stays true
        // until a result has been queued on the handler.
        active = true;
        // Replaces any earlier listener; an earlier chain still running would report to this one,
        // because the notifications read the field when they run.
        this.listener = listener;

        requestRunaHello(callback);
    }

    /**
     * Clears active at once but posts the listener call, so the listener runs on the handler's
     * thread after the current callback returns; a null listener at that moment drops the result.
     * The status is passed as text, so 401 becomes "401", and 0 marks failures that have no HTTP
     * status.
     */
    private void notifyFailure(final Throwable error, final int statusCode, final String message, final Runnable callback) {
        active = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(error, statusCode + "", message, callback);
                }
            }
        });
    }

    /**
     * Same posting pattern as notifyFailure: active is cleared at once and onReady receives the
     * callback given to start.
     */
    private void notifySuccess(final Runnable callback) {
        active = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReady(callback);
                }
            }
        });
    }

    /**
     * Same posting pattern; onUnavailable carries neither an error nor a callback.
     */
    private void notifyUnavailable() {
        active = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUnavailable();
                }
            }
        });
    }

    /**
     * Unlike the notify methods, this leaves active untouched; in the shown callers url is always
     * null and techDesc is the membership status code.
     */
    private void deliverResult(final RetryCallback retryCallback, final String url, final String techDesc, final Runnable okCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (retryCallback != null) {
                    retryCallback.onRedirect(url, techDesc, okCallback);
                }
            }
        });
    }

    /**
     * Posts onRetry with the final callback; a null retryCallback drops the result without error.
     */
    private void deliverSuccess(final RetryCallback retryCallback, final Runnable okCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (retryCallback != null) {
                    retryCallback.onRetry(okCallback);
                }
            }
        });
    }

    /**
     * The profile is built only when hasCredentials() returns true. setIdUser is called twice, and the
     * value stored under "utente_id" overwrites "runaid".
     */
    public void saveUserData() {
        // Without credentials nothing is published, so userManager keeps its earlier value.
        if (credentialsManager.hasCredentials()) {
            UserProfile userProfile = new UserProfile();
            userProfile.setIdUser(credentialsManager.getString("runaid"));
            userProfile.setName(credentialsManager.getString("name"));
            userProfile.setSurname(credentialsManager.getString("surname"));
            userProfile.setGenere(credentialsManager.getString("utente_genere"));
            userProfile.setEta(credentialsManager.getString("utente_eta"));
            userProfile.setIdUser(credentialsManager.getString("utente_id"));
            userProfile.setProvincia(credentialsManager.getString("utente_provincia"));
            userProfile.setStato(credentialsManager.getString("utente_stato"));

            userProfile.setProdottoTipo(credentialsManager.getString("prodotto_tipo"));
            userProfile.setProdottoId(credentialsManager.getString("prodotto_id"));

            userProfile.setStartDate(credentialsManager.getString("subscriptionStartDate"));
            userProfile.setExpiredate(credentialsManager.getString("subscriptionExpirationDate"));
            // The days left are set only when they are stored.
            String daysLeft = credentialsManager.getString("subscriptionDaysLefy");
            if (daysLeft != null) {
                // Integer.parseInt throws NumberFormatException for a value that is not a decimal
                // integer: a stored 12 gives 12, a stored 12.5 throws; the JSONException catch in
                // runaLogin does not cover it.
                userProfile.setDaysLeft(Integer.parseInt(daysLeft));
            }

            // Wraps the profile in a new LoginHolder and sets it on the user manager, replacing
            // any earlier login.
            LoginHolder userHolder = new LoginHolder();
            userHolder.setLogin(userProfile);
            userManager.setValue(userHolder);
        }
    }

    /**
     * True between start() and the first notify call of that chain.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * May be null before checkMembership runs, and may hold entries that hasActiveSubscription has
     * rewritten in place.
     */
    public Subscriptions getMultiSubscription() {
        return multiSubscription;
    }

    /**
     * Receives the broadcasts sent after the subscription check.
     */
    public abstract static class SubscriptionReceiver extends BroadcastReceiver {

        /**
         * Matches the two actions ignoring case and ignores any other. checkMembership sends them
         * only through LocalBroadcastManager, so a subclass must be registered there to receive
         * them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("runaSubscriptionSuccess".equalsIgnoreCase(intent.getAction())) {
                onSubscriptionSuccess();
            } else if ("runaSubscriptionFailure".equalsIgnoreCase(intent.getAction())) {
                onSubscriptionFailure();
            }
        }

        public abstract void onSubscriptionSuccess();

        public abstract void onSubscriptionFailure();
    }
}
