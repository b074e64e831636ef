package com.lansano.pdf.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view the reader lays over a page for a "layer" annotation (a local index.html of the
 * page's PDI content); links stay inside it.
 */
public class WebLayer extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public WebLayer(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.TRANSPARENT);
        // The local index.html needs JavaScript for its scripts and file access for the files
        // beside it.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        // With a WebViewClient set, links load in this view instead of leaving for a browser.
        setWebViewClient(new WebViewClient());
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }
}
