/*
 * Reads the stored resources etag and last-modified of one page from the page-info provider and
 * passes them down the chain. Rows are matched by group, section and page id, plus the translated
 * resources source url when the page declares resources. Only the first match is read. The result
 * never gets a url from the row, so it always carries the incoming state's url.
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

public class ResourcesMetadataStep extends ProcessingStep {

    private PageDto page;

    private SectionDto section;

    /**
     * Set from the request context on each handle call and read when translating the resources
     * source.
     */
    private IndexPdeipDto context;

    @Override
    public void process(Object input, RequestContext context) {
        handle((ProcessingState) input, context);
    }

    public ResourcesMetadataStep(SectionDto section, PageDto page) {
        this.section = section;
        this.page = page;
    }

    public void handle(ProcessingState content, RequestContext context) {
        this.context = context.getIndex();
        ProcessingState result = loadResourcesMetadata();

        // loadResourcesMetadata sets no url, so this branch is taken on every call.
        if (result.getRequest().getUrl() == null) {
            result.getRequest().setUrl(content.getRequest().getUrl());
        }

        passToNext((Object) result, context);
    }

    public ProcessingState loadResourcesMetadata() {
        BaseRequest.DownloadResult mData = new BaseRequest.DownloadResult();

        ProcessingState findResult = new ProcessingState();
        findResult.setRequest(mData);

        AppContext appContext = AppContext.getInstance();
        ContentResolver resolver = appContext.getApplicationContext().getContentResolver();

        String whereStatement;
        String[] whereArgs;

        // Example: a page with no resources matches on the three ids alone.
        if (page.getResources() == null) {
            whereStatement = "group_id = ? AND section_id = ? AND page_id = ?";

            whereArgs = new String[] {
                    section.getGroupId(),
                    section.getId(),
                    page.getId()
            };
        } else {
            whereStatement = "group_id = ? AND section_id = ? AND page_id = ? AND resources_url = ?";

            whereArgs = new String[] {
                    section.getGroupId(),
                    section.getId(),
                    page.getId(),
                    PathTranslator.getInstance().translate(page.getResources().getSource(), context)
            };
        }

        Cursor cursor = resolver.query(ProviderUris.PageInfoUri.CONTENT_URI, null, whereStatement,
                whereArgs, null);

        // With no matching row, tag and path stay empty and the next step receives only the url.
        if (cursor.moveToFirst()) {
            String etag = cursor.getString(cursor.getColumnIndex("resources_etag"));
            String modDate = cursor.getString(cursor.getColumnIndex("resources_last_modified"));
            mData.setTag(etag);
            // As in the content lookup, the last-modified text goes in the path field.
            mData.setPath(modDate);
        }

        cursor.close();

        return findResult;
    }
}
