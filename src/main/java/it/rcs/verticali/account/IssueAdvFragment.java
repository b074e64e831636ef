/*
 * A section web page that gives the page an ad bridge built with the issue name and passes
 * multi-tag ad refresh broadcasts to the page's advRefresh() script. The issue name comes from the
 * arguments in onCreate and is needed by the time onActivityCreated builds the bridge. The
 * broadcast receiver listens only between onStart and onStop. A reset broadcast is only logged.
 */
package it.rcs.verticali.account;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.IBelnoDexUrl;
import com.belnodex.platform.net.receiver.MultiTagAdvRequestReceiver;

import it.rcs.verticali.jsbridge.AdvJsBridge;
import it.rcs.verticali.section.fragment.SectionWebFragment;

public class IssueAdvFragment extends SectionWebFragment {

	public static String TAG3 = IssueAdvFragment.class.getName();

    private String issueName;

	/**
	 * Packs the section arguments together with issueName, which onCreate reads back.
	 */
	public static IssueAdvFragment newInstance(
            final IBelnoDexUrl url,
            final boolean resolvePath,
            final int sectionIndex,
            final String issueName) {
		Bundle args = new Bundle();

		args.putInt("sectionIndex", sectionIndex);
		args.putSerializable("webUrl", url);
		args.putBoolean("resolve_path", resolvePath);
        args.putString("issueName", issueName);

		IssueAdvFragment fragment = new IssueAdvFragment();
		fragment.setArguments(args);

		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issueName = getArguments().getString("issueName");
    }

	/**
	 * The page's "Android" object is the ad bridge, with the issue name read in onCreate.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        bridge.setJsBridge(new AdvJsBridge(webView, issueName));
	}

	/**
	 * Registered in onStart and unregistered in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		final Activity activity = getActivity();
        // Both actions share one filter, so a single receiver handles refresh and reset.
        IntentFilter filter = new IntentFilter("belnoDexPlatformMultiTagAdvRequestRefreshIntentAction");
        filter.addAction("belnoDexPlatformMultiTagAdvRequestResetIntentAction");
        LocalBroadcastManager.getInstance(activity).registerReceiver(advListener, filter);
	}

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so broadcasts stop once the fragment is no
        // longer started.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(advListener);
    }

    private MultiTagAdvRequestReceiver advListener = new MultiTagAdvRequestReceiver() {
        @Override
        public void onMultiTagRefresh() {
            Logger.debug(TAG3, "onMultiTagAdvRequestRefresh");
            // Asks the page, through the bridge, to run its advRefresh() function.
            bridge.runScript("advRefresh();");
        }

        @Override
        public void onMultiTagReset() {
            // Reset only writes a debug line; the page is not touched.
            Logger.debug(TAG3, "onMultiTagAdvRequestReset");

        }
    };
}
