/*
 * Script bridge registered on a WebView that lets page JavaScript pull app state and push events
 * back. Calls arrive on the WebView's bridge thread. Work that touches the page is posted to the
 * handler inherited from JsBridgeImpl and ends in runScript, which invokes a page function such as
 * setExtraData, contextInitialized or setADV. Services are looked up by string name in the
 * application and platform component registries on each call rather than kept in fields. The
 * inherited handler, webView, runScript and navigationManager are shared by the methods here.
 */
package it.rcs.verticali.jsbridge;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.StorageException;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.net.http.NetworkUtils;
import com.belnodex.platform.ui.TouchableMyWebView;
import com.belnodex.platform.webview.JsBridgeImpl;

import it.rcs.verticali.ads.DfpManager;
import it.rcs.verticali.application.BookmarkManager;
import it.rcs.verticali.application.MembershipMeter;
import it.rcs.verticali.application.VerticaliDEApplication;
import it.rcs.verticali.model.LoginHolder;
import it.rcs.verticali.model.Product;
import it.rcs.verticali.model.Subscription;
import it.rcs.verticali.model.Subscriptions;
import it.rcs.verticali.toolbar.ToolbarStyler;
import it.rcs.verticali.analytics.AnalyticsTracker;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsBridge extends JsBridgeImpl {
	public BaseJsBridge(WebView webView) {
		super(webView);
		// Registering in the constructor makes each @JavascriptInterface method callable from page
		// script, under the name from getJSInjectionName, as soon as the bridge exists.
		webView.addJavascriptInterface(this, getJSInjectionName());
	}
	
	@JavascriptInterface
	public void manageSetExtraData() {
		Log.d("PROVA__", "manageSetExtraData");
		
		LogManager logManager = (LogManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager");
		StorageManager storeManager = (StorageManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
		MembershipMeter membershipMeter = (MembershipMeter) VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("verticaliDeDRMManager");
		
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonSubscriptions = new JSONArray();
		JSONObject jsonAbbonamento;
		Subscriptions subscriptions;
		try {
			subscriptions = (Subscriptions)storeManager.get("multiSubscriptionData");
			// A null or empty subscription list still yields an empty "abbonamenti" array, so the
			// key is always sent.
			if(subscriptions != null && subscriptions.getSubscriptions().size()>0){
				for(int i = 0; i<subscriptions.getSubscriptions().size();i++){
					Subscription s = subscriptions.getSubscriptions().get(i);
					jsonAbbonamento = new JSONObject();
					jsonAbbonamento.put("pid", s.getPid());
					jsonAbbonamento.put("canAccess", s.isCanAccess());
					jsonAbbonamento.put("expirationDate", s.getExpirationDate());
					// Only the first product's description is sent, and subscriptions without
					// products get no "desc" key.
					if(s.getProducts()!=null && s.getProducts().size()>0)
						jsonAbbonamento.put("desc", s.getProducts().get(0).getDesc());
					jsonSubscriptions.put(jsonAbbonamento);
				}
			}
			jsonObject.put("abbonamenti",jsonSubscriptions);
			
			JSONObject jsonMetered = new JSONObject();
			// Pairs the meter's current count with the configured "meteredCount" value so the page
			// can compare them.
			jsonMetered.put("usati", membershipMeter.getMeteredCount());
			jsonMetered.put("totali", PlatformState.getInstance().getConfigProp("meteredCount"));
			jsonObject.put("metered", jsonMetered);
			
			jsonObject.put("abbonamenti", jsonSubscriptions);
			String runaid = storeManager.getString("runaid");
			// org.json drops a key put with null, so the fallback keeps "runaID" present when
			// nothing is stored.
			jsonObject.put("runaID", runaid != null ? runaid : new String(""));
			jsonObject.put("udid", DeviceUtils.getUdid(VerticaliDEApplication.getInstance().getApplicationContext()));
			jsonObject.put("DE_app_membership", PlatformState.getInstance().getConfigProp("appMembership_android"));
			jsonObject.put("DE_app_version", DeviceUtils.getAppVersion(VerticaliDEApplication.getInstance().getApplicationContext()));
			JSONObject jsonProperty = new JSONObject();
			jsonProperty.put("popup_interval", PlatformState.getInstance().getConfigProp("popup_interval"));
			jsonProperty.put("popup_maxShow", PlatformState.getInstance().getConfigProp("popup_maxShow"));
			jsonProperty.put("popup_requiredAbbonamento", PlatformState.getInstance().getConfigProp("popup_requiredAbbonamento"));
			jsonObject.put("popup_abbonamento", jsonProperty);
			
			ValueHolder valueHolder = (ValueHolder) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager");
			StorageManager storageManager = (StorageManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
			// The email is added only when a login is held and the stored credential entry can be
			// read. A StorageException just leaves it out.
			if(valueHolder.hasValue()){
				try {
					jsonObject.put("user_email", storageManager.getEntry().getUsername());
				} catch (StorageException e) {
					// no stored credentials: user_email is left out
				}
			}
			
			logManager.log("TAG_PRODUCT","" + jsonObject.toString());
			// JSONObject.quote escapes the serialized object into a JS string literal, so embedded
			// quotes and backslashes stay inside the argument.
			String script = "setExtraData(" + JSONObject.quote(jsonObject.toString()) + ")";
			runScript(script);
		} catch (NetworkException e) {
			logManager.log("TAG_PRODUCT", e);
		} catch (JSONException e) {
			logManager.log("TAG_PRODUCT", e);
		}
	}
	
	@JavascriptInterface
	public void panOn() {
		// Only a TouchableMyWebView takes the toggle; on any other WebView, panOn and panOff do
		// nothing. panOn passes false and panOff passes true.
		if(webView instanceof TouchableMyWebView)
			TouchableMyWebView.class.cast(this.webView).setRequestDisallowInterceptTouchEvent(false);
	}
	@JavascriptInterface
	public void panOff() {
		if(webView instanceof TouchableMyWebView)
			TouchableMyWebView.class.cast(this.webView).setRequestDisallowInterceptTouchEvent(true);
	}
	
	
	@JavascriptInterface
	public void initializeContext(final String data) {
		((LogManager)AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager")).log("JSIMPL", "initializeContext");
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				String cleanData = data.replace("platformde://initializeContext?data=", "");
				String[] properties = cleanData.split(",");
				notifyContextInitialized(properties);
			}
		});
	}
	
	@JavascriptInterface
	public void requestCampaign(String campaignName, String cookie, String username, String sout) {
		((LogManager)AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager")).log("JSIMPL", "requestCampaign " + campaignName + ", " + cookie + ", " + username + ", " + sout);
	}
	
	@JavascriptInterface
	public void requestAdv(final String context, final String gdata) {
		((LogManager)AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager")).log("JSIMPL", "requestADV " + context + ", " + gdata + " from "+webView);
		// Posts injectAdv, which builds the tag and posts again before calling setADV, so the
		// script runs one handler turn after this task.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				injectAdv(context, gdata);
			}
		});
	}

	@Override
	@JavascriptInterface
	public void JSgetLoginResult(final String loginResult) {
		try {
			LoginHolder lh = new LoginHolder();
			final ObjectMapper mapper = new ObjectMapper();
			try {
				lh = mapper.readValue(loginResult, LoginHolder.class);
			} catch (JsonGenerationException e) {
				Logger.log("TAG_ERROR", e);
			} catch (JsonMappingException e) {
				Logger.log("TAG_ERROR", e);
			} catch (IOException e) {
				Logger.log("TAG_ERROR", e);
			}
			// The Runnable needs a final copy because lh is reassigned above.
			final LoginHolder lhTmp = lh;
			if (lh.getLogin() != null) {
				((ValueHolder)AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager")).setValue(lh);
			}
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					navigationManager.postEvent(lhTmp);
				}
			});
		} catch (Exception e) {
			Logger.log("TAG_FRONT_END", e.getMessage());
		}

	}

	/**
	 * Builds one JSON object with a key for each recognised property name, matched
	 * case-insensitively. Unknown names are ignored, and repeated names overwrite the same key.
	 * With no recognised names, the page still gets contextInitialized with an empty object.
	 */
	private void notifyContextInitialized(final String[] properties) {
		LogManager logManager = (LogManager)AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager");
		JSONObject wrapper = new JSONObject();
		for(String prop: properties) {
			if("bookmarks".equalsIgnoreCase(prop)) {
				logManager.log("TAG_PRODUCT", "INITIALIZING CONTEXT FOR BOOKMARK");
				JSONObject bookmarks;
				try {
					// A JSONException from the bookmark export is logged and the "bookmarks" key
					// is left out, while the other properties are still processed.
					bookmarks = ((BookmarkManager)VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("verticaliDeBookmarkManager")).toJson();
					wrapper.put("bookmarks", bookmarks);
				} catch (JSONException e1) {
					logManager.log("TAG_PRODUCT", e1);
				}
			}
			if("topbar".equalsIgnoreCase(prop)) {
				JSONObject topBarProperties = new JSONObject();
				try {
					topBarProperties.put("height", ToolbarStyler.currentStyle);
					wrapper.put("topbar", topBarProperties);
				} catch (JSONException e) {
					logManager.log("TAG_PRODUCT", e);
				}
			}
		}
		// The JSON goes through NetworkUtils.encode before being placed inside double quotes as
		// the single argument.
		runScript("contextInitialized(\"" + NetworkUtils.encode(wrapper.toString()) + "\");");
	}
	
	/**
	 * Shared by requestAdv. It builds the tag for the "MAG_OGGI" unit; when the tag is non-null,
	 * it posts setADV with the tag and, if gdata is given, gdata quoted by JSONObject.quote as the
	 * second argument. It then records a popup-ad event for context. A null tag sends nothing.
	 */
	protected void injectAdv(final String context, final String gdata) {
		final String gptTag = ((DfpManager) VerticaliDEApplication.getInstance().getComponentRegistry()
				.getComponent("googleDFPManager")).buildGptTag("MAG_OGGI", context, gdata);
		if (gptTag != null) {
			this.handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (gdata == null) {
						String script = "setADV(\"" + gptTag
								+ "\");";
						runScript(script);
						((AnalyticsTracker) VerticaliDEApplication.getInstance()
								.getComponentRegistry().getComponent("omnitureTracker")).trackPopupAd(context);
					} else {
						String script = "setADV(\"" + gptTag
								+ "\", " + JSONObject.quote(gdata) + ");";
						runScript(script);
						((AnalyticsTracker) VerticaliDEApplication.getInstance()
								.getComponentRegistry().getComponent("omnitureTracker")).trackPopupAd(context);
					}
				}
			});
		}
	}
	
}
