/*
 * Stores the resources metadata of the incoming state in the page-info row of one page, then
 * passes the same state on. It first updates the etag, last-modified and url columns of the row
 * keyed by group, section and page id. Only when no row matched does it insert a new row with
 * those values, the ids and optional parent columns.
 */
package com.belnodex.platform.cor.cache.page.update;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.db.providers.ProviderUris;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.HistoryEntry;

public class ResourcesUpdateStep extends ProcessingStep {

    /**
     * Optional; when null, an inserted row has no parent columns.
     */
    private HistoryEntry parentPage;

    private PageDto page;

    private SectionDto section;

    @Override
    public void process(Object input, RequestContext context) {
        handle((ProcessingState) input, context);
    }

    public ResourcesUpdateStep(SectionDto section, PageDto page, HistoryEntry parentPage) {
        this.section = section;
        this.page = page;
        this.parentPage = parentPage;
    }

    public void handle(ProcessingState resources, RequestContext context) {
        // A provider exception here propagates before passToNext, ending the chain for this state.
        saveResources(resources);
        passToNext((Object) resources, context);
    }

    public void saveResources(ProcessingState resources) {
        // Example: when the content chain has already made the row, update changes 1 row and
        // nothing is inserted; for a page with no row yet it changes 0 and one is inserted.
        if (updateResources(resources) == 0) {
            insertResources(resources);
        }
    }

    private Uri insertResources(ProcessingState resources) {
        String etag = resources.getRequest().getTag();
        // The path field holds the last-modified text.
        String lastModified = resources.getRequest().getPath();
        String url = resources.getRequest().getUrl();

        ContentValues values = new ContentValues();
        values.put("resources_etag", etag);
        values.put("resources_last_modified", lastModified);
        values.put("resources_url", url);

        values.put("page_id", page.getId());
        values.put("group_id", section.getGroupId());
        values.put("section_id", section.getId());

        if (parentPage != null) {
            // The parent columns take the entry's url, name and title.
            values.put("parent_group_id", parentPage.getUrl());
            values.put("parent_section_id", parentPage.getName());
            values.put("parent_page_id", parentPage.getTitle());
        }

        AppContext appContext = AppContext.getInstance();
        ContentResolver resolver = appContext.getApplicationContext().getContentResolver();
        Uri resultUri = resolver.insert(ProviderUris.PageInfoUri.CONTENT_URI, values);

        return resultUri;
    }

    private int updateResources(ProcessingState resources) {
        String etag = resources.getRequest().getTag();
        String lastModified = resources.getRequest().getPath();
        ContentValues values = new ContentValues();
        values.put("resources_etag", etag);
        values.put("resources_last_modified", lastModified);
        // The content chain has usually made the row, so the url the lookup matches on is set here.
        values.put("resources_url", resources.getRequest().getUrl());

        // Rows match on the ids only, not on resources url, so the row is found even before any
        // url has been stored.
        String where = "group_id = ? AND section_id = ? AND page_id = ?";
        String[] whereArgs = {section.getGroupId(), section.getId(), page.getId()};

        AppContext appContext = AppContext.getInstance();
        ContentResolver resolver = appContext.getApplicationContext().getContentResolver();
        int result = resolver.update(ProviderUris.PageInfoUri.CONTENT_URI, values, where, whereArgs);

        return result;
    }
}
