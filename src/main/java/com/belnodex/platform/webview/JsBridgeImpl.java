/*
 * Implements the page-to-app bridge for a WebView. Java code reaches the page by posting
 * "javascript:" loads or evaluations through a Handler, and the page calls back into the
 * @JavascriptInterface methods under the name "Android". For login and registration, an
 * evaluate…Result method takes the script's result, unescapes it and feeds it to the matching
 * JSget…Result method. That method parses it into a LoginHolder, stores it in the user manager
 * when a login is present, and posts it to the navigation manager. The other bridge methods send
 * mail, start video playback or set the page's UDID. Both managers come from the AppContext
 * component registry by string key.
 */
package com.belnodex.platform.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.SelfcareVarsDto;
import com.belnodex.platform.net.http.NetworkUtils;
import com.belnodex.platform.storage2.AppStorage;
import com.belnodex.platform.ui.TouchableMyWebView;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.util.JsonParser;
import com.belnodex.platform.util.MailSender;

import it.rcs.verticali.activity.VideoActivity;
import it.rcs.verticali.model.LoginHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JsBridgeImpl implements JsBridge {

    protected WebView webView;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds this object. That thread needs a Looper, and every posted script and navigation event
     * runs on it.
     */
    protected Handler handler = new Handler();
    /**
     * Holds the listener passed to JSretrieveVideoUrl; each call replaces the earlier one.
     */
    protected JsBridge.VideoUrlListener resultListener;
    protected NavigationManager navigationManager;
    protected Context appContext;

    public JsBridgeImpl(WebView webView) {
        this.webView = webView;
        // Both dependencies are resolved once, here. The cast fails at construction if the
        // registry returns a non-null component of another type under that key.
        appContext = AppContext.getInstance().getApplicationContext();
        navigationManager = (NavigationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager");
    }

    /**
     * Esegue lo snippet Javascript passato come argomento.
     *
     * @param code il frammento di codice Javascript da eseguire
     */
    @Override
    public void runScript(final String code) {
        // The "javascript:" prefix makes loadUrl run the code in the current page instead of
        // navigating; for example, code "f(1)" becomes "javascript:f(1)".
        final String script = "javascript:" + code;

        // For a TouchableMyWebView the destroyed check happens at call time, and once the view is
        // destroyed nothing is posted. The check is not repeated when the Runnable later runs.
        if(webView instanceof TouchableMyWebView) {
            TouchableMyWebView touchableMyWebView = TouchableMyWebView.class.cast(webView);
            if (!touchableMyWebView.isDestroyed()) {
                // Posting moves loadUrl onto the handler's thread, since callers may be on the
                // background thread WebView uses for JavaScript interface calls.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(script);
                    }
                });
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                }
            });
        }
    }

    @Override
    public void evaluateLoginResult(final String code) {
        // Same dispatch as runScript, but evaluateJavascript returns the script's value
        // JSON-encoded, so a string result arrives wrapped in quotes with its inner quotes
        // escaped.
        final String script = "javascript:" + code;

        if(webView instanceof TouchableMyWebView) {
            TouchableMyWebView touchableMyWebView = TouchableMyWebView.class.cast(webView);
            if (!touchableMyWebView.isDestroyed()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                handleResult(s);
                            }

                            public void handleResult(String s) {
                                if(s != null) {
                                    // Removes every backslash, then only the first double quote,
                                    // which is the opening quote of the JSON string literal,
                                    // before parsing. A null result skips the login step entirely.
                                    s = s.replace("\\", "");
                                    s = s.replaceFirst("\\\"", "");
                                    JSgetLoginResult(s);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            handleResult(s);
                        }

                        public void handleResult(String s) {
                            if(s != null) {
                                s = s.replace("\\", "");
                                s = s.replaceFirst("\\\"", "");
                                JSgetLoginResult(s);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void evaluateRegistrationResult(final String code) {
        // Mirrors evaluateLoginResult with the same unescaping. Only the final target differs:
        // JSgetRegistrationDoneResult, which posts through postEventAlt.
        final String script = "javascript:" + code;

        if(webView instanceof TouchableMyWebView) {
            TouchableMyWebView touchableMyWebView = TouchableMyWebView.class.cast(webView);
            if (!touchableMyWebView.isDestroyed()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                handleResult(s);
                            }

                            public void handleResult(String s) {
                                if(s != null) {
                                    /* remove escape characters */
                                    s = s.replace("\\", "");
                                    s = s.replaceFirst("\\\"", "");
                                    JSgetRegistrationDoneResult(s);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            handleResult(s);
                        }

                        public void handleResult(String s) {
                            if(s != null) {
                                /* remove escape characters */
                                s = s.replace("\\", "");
                                s = s.replaceFirst("\\\"", "");
                                JSgetRegistrationDoneResult(s);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Definisce la stringa Javascript per inizializzare l'UDID attraverso la bridge
     */
    @Override
    public void JSsetUDID(String UDID){
        // Builds a call such as setUDID('abc123') for runScript, with the value inserted as-is
        // between single quotes.
        runScript("setUDID('" + UDID + "')");
    }

    /**
     * Definisce la stringa Javascript per recuperare il path del video da riprodurre.
     */
    @Override
    public void JSretrieveVideoUrl(boolean highQuality, JsBridge.VideoUrlListener listener) {
        // The listener is stored before the script runs. The page's getPathVideo() result comes
        // back under the "Android" name into JSplayVideo, which opens the player.
        this.resultListener = listener;
        runScript("Android.JSplayVideo(getPathVideo())");
    }

    @Override
    @JavascriptInterface
    public void JSsendSelfcareMail(String to) {
        Logger.logDebug("TAG_FRONT_END", "sendSelfcareMail: " + to);

        try {
            SelfcareVarsDto selfcareVarsDto = new SelfcareVarsDto();
            try {
                // Turns single quotes into double quotes so a JavaScript-style literal parses as
                // JSON; for example, {'idProblem':'7'} becomes {"idProblem":"7"}. A null or
                // unparsable argument is logged, and the empty dto built above is used instead.
                to = to.replaceAll("'", "\"");
                selfcareVarsDto = JsonParser.parse(to, SelfcareVarsDto.class);
            } catch (Exception e) {
                Logger.logError("TAG_ERROR", e);
            }
            // Nine entries in fixed positions: app version, blank, problem id, OS version, device
            // model, network info, manufacturer, blank and crash log file name. Inserting or
            // reordering an entry shifts every later report parameter.
            List<String> additionalInfo = new ArrayList<String>(9);
            additionalInfo.add(DeviceUtils.getAppVersion(appContext));
            additionalInfo.add("");
            additionalInfo.add(selfcareVarsDto.getIdProblem());
            additionalInfo.add(DeviceUtils.getOsVersion());
            additionalInfo.add(DeviceUtils.getDeviceModel());
            additionalInfo.add(NetworkUtils.getNetworkInfo(appContext));
            additionalInfo.add(DeviceUtils.getManufacturer(appContext));
            additionalInfo.add("");
            additionalInfo.add("belnodex_crash_log.log");

            selfcareVarsDto.setParameters(additionalInfo);


            String body = selfcareVarsDto.toReport();

            // The crash log file from AppStorage is passed as the attachment. Any exception here
            // or earlier in the outer block is logged by its message only.
            MailSender.sendMail(appContext,
                    new String[]{ selfcareVarsDto.getToRecipients() },
                    selfcareVarsDto.getSubject(),
                    body,
                    (new AppStorage(appContext)).getCrashLogFile(), false);

        } catch (Exception e) {
            Logger.logError("TAG_FRONT_END", e.getLocalizedMessage());
        }
    }

    @Override
    @JavascriptInterface
    public void JSsendMailSharing(String to, String subject, String body) {
        // Page-driven sharing with exactly one recipient and no attachment.
        MailSender.sendMail(appContext, new String[]{to}, subject, body, null, false);
    }

    @Override
    @JavascriptInterface
    public void JSplayVideo(String path) {
        // Started from the WebView's own context, with the path passed as the "videoUrl" extra.
        webView.getContext().startActivity(new Intent(webView.getContext(), VideoActivity.class)
                .putExtra("videoUrl", path));
    }

    @Override
    @JavascriptInterface
    public void JSgetLoginResult(String dto) {
        try {
            // Starts from an empty holder so that a parse failure still yields an object. The
            // three catches log and fall through, and the event is posted either way.
            LoginHolder loggedUser = new LoginHolder();
            final ObjectMapper mapper = new ObjectMapper();
            try {
                loggedUser = mapper.readValue(dto, LoginHolder.class);
            } catch (JsonGenerationException e) {
                Logger.logError("TAG_ERROR", e);
            } catch (JsonMappingException e) {
                Logger.logError("TAG_ERROR", e);
            } catch (IOException e) {
                Logger.logError("TAG_ERROR", e);
            }

            // The user manager is updated on the calling thread, and only when the parsed holder
            // has a login. Navigation is notified afterwards, on the handler thread.
            ValueHolder userManager = (ValueHolder) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager");
            if (loggedUser.getLogin() != null) {
                userManager.setValue(loggedUser);
            }

            final LoginHolder result = loggedUser;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    navigationManager.postEvent(result);
                }
            });
        } catch (Exception e) {
            Logger.logError("TAG_FRONT_END", e.getMessage());
        }
    }

    @Override
    @JavascriptInterface
    public void JSgetRegistrationDoneResult(String dto) {
        try {
            // Same flow as JSgetLoginResult, but parsed through JsonParser instead of a local
            // ObjectMapper and delivered with postEventAlt.
            LoginHolder registeredUser = new LoginHolder();
            try {
                registeredUser = JsonParser.parse(dto, LoginHolder.class);
            } catch (JsonGenerationException e) {
                Logger.logError("TAG_ERROR", e);
            } catch (JsonMappingException e) {
                Logger.logError("TAG_ERROR", e);
            } catch (IOException e) {
                Logger.logError("TAG_ERROR", e);
            }

            ValueHolder userManager = (ValueHolder) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager");
            if (registeredUser.getLogin() != null) {
                userManager.setValue(registeredUser);
            }

            final LoginHolder result = registeredUser;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    navigationManager.postEventAlt(result);
                }
            });
        } catch (Exception e) {
            Logger.logError("TAG_FRONT_END", e.getLocalizedMessage());
        }
    }

    /**
     * @return il nome della classe di bridging all'interno dell'utilizzatore
     */
    @Override
    public String getJSInjectionName() {
        // Must match the object name the scripts call, such as Android.JSplayVideo in
        // JSretrieveVideoUrl.
        return "Android";
    }

}
