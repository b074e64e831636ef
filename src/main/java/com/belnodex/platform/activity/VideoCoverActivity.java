/*
 * Full-screen cover that plays a section's first stored page in a web view and reports back to the
 * screen that started it. The web view controller routes page links to handleUrl, where video
 * links ask the page for its video URL, looping or not. A close link ends the cover with result
 * 1002, while backing out ends it with 1003 through finish. The controller is paused and resumed
 * in onStop and onStart.
 */
package com.belnodex.platform.activity;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.support.v4.app.FragmentActivity;

import it.rcs.oggi.R;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.belnodex.platform.model.dto.BelnoDexLocalUrlDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.ui.TouchableMyWebView;
import com.belnodex.platform.webview.CustomWebViewClient;
import com.belnodex.platform.webview.JsBridge;
import com.belnodex.platform.webview.JsBridgeImpl;
import com.belnodex.platform.webview.UrlHandler;
import com.belnodex.platform.webview.WebViewController;

import java.io.File;

public class VideoCoverActivity extends FragmentActivity implements UrlHandler, CustomWebViewClient.PageListener {

	private TouchableMyWebView webView;
	private WebViewController videoController;

	private SectionDto section;
	private boolean closeRequested = false;

	LocalPageLoader localPageLoader = new LocalPageLoader(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_cover_layout);

		ActionBar actionBar = getActionBar();
		actionBar.hide();

		// The section arrives as a serialized extra under the key dispatchJob uses; without it,
		// nothing is loaded.
		this.section = (SectionDto) getIntent().getSerializableExtra(
				"section_dto");

		if (this.section != null) {
			// The cover page is the stored file of the section's first page, loaded by its
			// absolute path.
			File pageRef = localPageLoader.getStoredPageFile(section, section.getPages()
					.get(0));
			webView = (TouchableMyWebView) findViewById(R.id.web_overlay_view);
			videoController = new WebViewController(this.getBaseContext(),
					webView, this, new JsBridgeImpl(webView), true);
			videoController.setListener(this);
			videoController.loadUrl(new BelnoDexLocalUrlDto(pageRef
					.getAbsolutePath()));
		}
	}

	@Override
	protected void onStop() {
		videoController.onPause();
		super.onStop();
	}

	@Override
	protected void onStart() {
		videoController.onResume();
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		// Marks a user exit, so finish reports 1003.
		closeRequested = true;
		super.onBackPressed();
	}

	@Override
	public void finish() {

		// A close link sets 1002 without this flag, so its result is kept; a back press replaces
		// any earlier result with 1003.
		if (closeRequested) {
			setResult(1003);
		}

		super.finish();
	}

	/**
	 * The cover's page has no loading view to take away, so its page events need nothing.
	 */
	@Override
	public void onReset() {
	}

	@Override
	public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
	}

	@Override
	public void onResourceLoad(WebView view, String url) {
	}

	@Override
	public void onPageStart(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinish(WebView view, String url) {
	}

	@Override
	public boolean handleUrl(String url) {

		if (url.contains("platformde://video/")
				&& !url.contains("platformde://video/loop")) {
			// Each request is posted to a handler on the current thread, so handleUrl returns true
			// before the page is queried.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					videoController.JSretrieveVideoUrl(false,
							new JsBridge.VideoUrlListener() {
							});
				}
			});
			return true;
		}
		if (url.contains("platformde://video/loop")) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					videoController.JSretrieveVideoUrl(true,
							new JsBridge.VideoUrlListener() {
							});
				}
			});
			return true;
		}
		// Any URL ending in "close" ends the cover, provided neither video test matched first.
		if (url.endsWith("close")) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					setResult(1002);
					finish();
				}
			});
			return true;
		}

		return false;
	}

}
