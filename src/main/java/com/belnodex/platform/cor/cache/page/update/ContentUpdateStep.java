/*
 * Stores the content metadata of the incoming state in the page-info row of one page, then passes
 * the same state on unchanged. saveMetadata first updates the etag and last-modified columns of
 * the row keyed by group, section and page id. It inserts a full row only when no row matched.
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

public class ContentUpdateStep extends ProcessingStep {

    /**
     * Optional; when null, the parent columns are left out of an inserted row.
     */
    private HistoryEntry parentPage;

    private PageDto page;

    private SectionDto section;

    @Override
    public void process(Object input, RequestContext context) {
        handle((ProcessingState) input, context);
    }

    public ContentUpdateStep(SectionDto section, PageDto page, HistoryEntry parentPage) {
        this.section = section;
        this.page = page;
        this.parentPage = parentPage;
    }

    public void handle(ProcessingState content, RequestContext context) {
        // The row is written before the state moves on, so an exception from the provider call
        // stops the chain here.
        saveMetadata(content);
        passToNext((Object) content, context);
    }

    public void saveMetadata(ProcessingState content) {
        // update returns the number of rows changed. Example: the first save of a page changes 0
        // rows and inserts one; later saves change 1 and insert nothing.
        if (updateMetadata(content) == 0) {
            insertMetadata(content);
        }
    }

    private Uri insertMetadata(ProcessingState content) {
        String etag = content.getRequest().getTag();
        String lastModified = content.getRequest().getPath();
        // The path field carries the last-modified text, as the metadata steps store it.
        String url = content.getRequest().getUrl();

        ContentValues values = new ContentValues();
        values.put("content_etag", etag);
        values.put("content_last_modified", lastModified);
        values.put("content_url", url);

        values.put("page_id", page.getId());
        values.put("group_id", section.getGroupId());
        values.put("section_id", section.getId());

        // The parent columns take the entry's url, name and title.
        if (parentPage != null) {
            values.put("parent_group_id", parentPage.getUrl());
            values.put("parent_section_id", parentPage.getName());
            values.put("parent_page_id", parentPage.getTitle());
        }

        AppContext appContext = AppContext.getInstance();
        ContentResolver resolver = appContext.getApplicationContext().getContentResolver();
        Uri resultUri = resolver.insert(ProviderUris.PageInfoUri.CONTENT_URI, values);

        return resultUri;
    }

    /**
     * Only etag and last-modified are rewritten, so content_url keeps the value from the insert
     * that created the row.
     */
    private int updateMetadata(ProcessingState content) {
        String etag = content.getRequest().getTag();
        String lastModified = content.getRequest().getPath();

        ContentValues values = new ContentValues();
        values.put("content_etag", etag);
        values.put("content_last_modified", lastModified);

        String where = "group_id = ? AND section_id = ? AND page_id = ?";
        String[] whereArgs = {section.getGroupId(), section.getId(), page.getId()};

        AppContext appContext = AppContext.getInstance();
        ContentResolver resolver = appContext.getApplicationContext().getContentResolver();
        int result = resolver.update(ProviderUris.PageInfoUri.CONTENT_URI, values, where, whereArgs);

        return result;
    }
}
