/*
 * Reads the stored content metadata of one page from the page-info provider and passes it down the
 * chain. handle takes the index from the request context and queries rows by group, section and
 * page id. When the page has content, the query also matches the translated content url. A new
 * ProcessingState is filled from the first match. The incoming state is used only for its url,
 * which stands in when no stored url was found.
 */
package com.belnodex.platform.cor.cache.page.update;

import android.content.ContentResolver;
import android.database.Cursor;

import com.belnodex.platform.PathTranslator;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.db.providers.ProviderUris;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.net.request.BaseRequest;

public class ContentMetadataStep extends ProcessingStep {

    private PageDto page;

    private SectionDto section;

    /**
     * Set from the request context on each handle call and read by the url translation in
     * loadMetadata.
     */
    private IndexPdeipDto context;

    @Override
    public void process(Object input, RequestContext context) {
        handle((ProcessingState) input, context);
    }

    public ContentMetadataStep(SectionDto section, PageDto page) {
        this.section = section;
        this.page = page;
    }

    public void handle(ProcessingState content, RequestContext context) {
        this.context = context.getIndex();
        ProcessingState result = loadMetadata();

        // Example: on a first visit no row matches, so the result has no tag, date or url, and the
        // incoming url is used.
        if (result.getRequest().getUrl() == null) {
            result.getRequest().setUrl(content.getRequest().getUrl());
        }

        passToNext((Object) result, context);
    }

    public ProcessingState loadMetadata() {
        BaseRequest.DownloadResult mData = new BaseRequest.DownloadResult();

        ProcessingState findResult = new ProcessingState();
        findResult.setRequest(mData);

        AppContext appContext = AppContext.getInstance();
        ContentResolver resolver = appContext.getApplicationContext().getContentResolver();

        String whereStatement;
        String[] whereArgs;

        // Without content only the ids are matched; with content the row must also hold the same
        // translated url.
        if (page.getContent() == null) {
            whereStatement = "group_id = ? AND section_id = ? AND page_id = ?";

            whereArgs = new String[] {
                    section.getGroupId(),
                    section.getId(),
                    page.getId()
            };
        } else {
            whereStatement = "group_id = ? AND section_id = ? AND page_id = ? AND content_url = ?";

            whereArgs = new String[] {
                    section.getGroupId(),
                    section.getId(),
                    page.getId(),
                    PathTranslator.getInstance().translate(page.getContent().getUrl(), context)
            };
        }

        Cursor cursor = resolver.query(ProviderUris.PageInfoUri.CONTENT_URI, null, whereStatement,
                whereArgs, null);

        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            String etag = cursor.getString(cursor.getColumnIndex("content_etag"));
            String modDate = cursor.getString(cursor.getColumnIndex("content_last_modified"));
            String url = cursor.getString(cursor.getColumnIndex("content_url"));
            mData.setUrl(url);
            mData.setTag(etag);
            // The last-modified text travels in the path field, where the update steps read it
            // back.
            mData.setPath(modDate);
        }

        cursor.close();

        return findResult;
    }
}
