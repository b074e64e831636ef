/*
 * Exposes to page script a requestAdv variant that builds the ad tag for the "MAG_OGGI" unit on
 * the calling thread. It then posts a task to the inherited handler that calls the page's setADV
 * function and records a popup-ad event. The inherited requestAdv differs: it only logs and defers
 * all of this work to injectAdv.
 */
package it.rcs.verticali.jsbridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.LogManager;

import it.rcs.verticali.ads.DfpManager;
import it.rcs.verticali.application.VerticaliDEApplication;
import it.rcs.verticali.analytics.AnalyticsTracker;

import org.json.JSONObject;

public class AdvJsBridge extends BaseJsBridge {
	private final String baseUrl;
	
	private final LogManager logManager;
	
	public AdvJsBridge(final WebView webView, String baseUrl) {
		super(webView);
		this.baseUrl = baseUrl;
		logManager = (LogManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager");
	}
	
	@Override
	@JavascriptInterface
	public void requestAdv(final String context, final String gdata) {
		// A null tag means no ad, so nothing is posted, run or tracked.
		final String gptTag = ((DfpManager) VerticaliDEApplication.getInstance().getComponentRegistry()
				.getComponent("googleDFPManager")).buildGptTag("MAG_OGGI", context, gdata);
		if (gptTag != null) {
			this.handler.post(new Runnable() {
				
				@Override
				public void run() {
					// With no gdata, setADV gets only the tag. Otherwise gdata is passed as a
					// second argument, escaped into a JS string literal by JSONObject.quote.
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
