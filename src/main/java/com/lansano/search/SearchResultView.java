package com.lansano.search;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * The search results over the reader: a list fed by SearchAdapter, found by its tag
 * "searchResultView" when the reader removes it.
 */
public class SearchResultView extends FrameLayout {

    public SearchResultView(Context context) {
        super(context);
        setTag("searchResultView");
        setBackgroundColor(Color.WHITE);
        ListView list = new ListView(context);
        list.setAdapter(new SearchAdapter(context));
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
