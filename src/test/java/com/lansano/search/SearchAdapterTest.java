package com.lansano.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.ListView;

import com.lansano.config.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The search list: a recycled row shows its new result as a new row would. */
@RunWith(RobolectricTestRunner.class)
public class SearchAdapterTest {

    @Test
    public void aRecycledRowIsFilledLikeANewOneAndTheHeaderIsNeverRecycledAsARow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkTestSupport.behindLicence(context, "http://127.0.0.1:9");
        SearchManager.getInstance().setResults("governo", Arrays.asList(
                new SearchResult("5 gen", "20240105", "Politica", "2", "2", "Il governo", null),
                new SearchResult("5 gen", "20240105", "Esteri", "3", "3", "Il vertice", "A. Rossi")));
        SearchAdapter adapter = new SearchAdapter(context);
        ListView parent = new ListView(context);
        // Position 0 is the header and position 1 a result. Different view types keep the list
        // from recycling a header as a row.
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));

        // Results start at position 1, after the header, so positions 1 and 2 are the first and
        // second results.
        SearchAdapter.ResultView row = (SearchAdapter.ResultView) adapter.getView(1, null, parent);
        assertEquals("POLITICA", row.getSezione().getText().toString());
        SearchAdapter.ResultView recycled = (SearchAdapter.ResultView) adapter.getView(2, row, parent);
        assertSame(row, recycled);
        // Every field is replaced on reuse: the section in upper case, the page as "PAG. 3", and
        // the author the first result didn't have.
        assertEquals("ESTERI", recycled.getSezione().getText().toString());
        assertEquals("PAG. 3", recycled.getPagina().getText().toString());
        assertEquals("A. Rossi", recycled.getFirma().getText().toString());
    }
}
