/*
 * A web page fragment whose factory stores the URL object under "webUrl" and the path flag under
 * "resolve_path" in its arguments. Once the base view exists, it puts the web view on a hardware
 * layer and gives the root view a minimum height of 500 pixels.
 */
package it.rcs.verticali.section.fragment;

import android.os.Bundle;
import android.view.View;

import com.belnodex.platform.fragment.WebFragment;
import com.belnodex.platform.model.dto.IBelnoDexUrl;

public class UrlFragment extends WebFragment {
    public static String tag = UrlFragment.class.getName();

    public static UrlFragment newInstance(IBelnoDexUrl dto, boolean resolvePath) {
        // Instantiate a new fragment
        // Save the parameters
        Bundle args = new Bundle();
        args.putSerializable("webUrl", dto);
        args.putBoolean("resolve_path", resolvePath);

        UrlFragment fragment = new UrlFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //accelerazione Hardware
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.setMinimumHeight(500);
    }
}
