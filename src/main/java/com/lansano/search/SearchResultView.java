package com.lansano.search;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lansano.config.PublicationManager;
import com.lansano.pdf.view.PDFViewController;

/**
 * The search results over the reader: a list fed by SearchAdapter, found by its tag
 * "searchResultView" when the reader removes it. A result's row closes the list and opens its page
 * (pageString, 1-based) in the reader.
 */
public class SearchResultView extends FrameLayout {

    public SearchResultView(Context context) {
        super(context);
        setTag("searchResultView");
        setBackgroundColor(Color.WHITE);
        ListView list = new ListView(context);
        list.setAdapter(new SearchAdapter(context));
        list.setOnItemClickListener((parent, row, position, id) -> {
            // Only result rows react; a tap on any other row does nothing.
            if (row instanceof SearchAdapter.ResultView) {
                // The list goes before the page opens; a pageString that is not a number throws
                // NumberFormatException after the list has gone.
                PDFViewController.getInstance().removeSearchResultView();
                PublicationManager.getInstance().setPagePosition(Integer.parseInt(((SearchAdapter.ResultView) row).getPaginaString()));
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
