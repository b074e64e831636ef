/*
 * Shows a web page in an untitled dialog with a close button and a progress view that is hidden
 * when loading ends. The URL is passed in the fragment arguments under KEY_URL, read in onCreate
 * and loaded in onViewCreated once the views are bound.
 */
package it.rcs.verticali.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.rcs.oggi.R;

public class CorrierepediaDialog extends DialogFragment {

    public static final String KEY_URL = "key_corrierepedia_url";
    public static final String TAG = CorrierepediaDialog.class.getSimpleName();

    private View rootView;
    private WebView webView;
    private String url;
    private View progressView;

    public static CorrierepediaDialog newInstance(String url) {
        CorrierepediaDialog fragment = new CorrierepediaDialog();
        // The style is set here, before the dialog is created, so it takes effect. onCreate
        // expects the arguments set below, so instances should come from this method.
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getArguments().getString(KEY_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_corrierepedia, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView holds the close button, not the layout root.
        rootView = view.findViewById(R.id.btn_close);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        progressView = view.findViewById(R.id.web_progress);

        webView = (WebView) view.findViewById(R.id.webview_corrierepedia);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressView.setVisibility(View.GONE);
            }

        });
        webView.loadUrl(url);
    }

}
