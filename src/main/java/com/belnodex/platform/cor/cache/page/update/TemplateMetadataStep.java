/*
 * Looks up the stored etag and last-modified of a page's template in the resource-info provider
 * and passes them on. The row is matched on the template's local path under the configured
 * templates folder and on the incoming state's url. No url is read back from the row, so the
 * result always carries the incoming url.
 */
package com.belnodex.platform.cor.cache.page.update;

import android.content.ContentResolver;
import android.database.Cursor;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.db.providers.ProviderUris;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.net.request.BaseRequest;

public class TemplateMetadataStep extends ProcessingStep {

    private PageDto page;

    @Override
    public void process(Object input, RequestContext context) {
        handle((ProcessingState) input, context);
    }

    public TemplateMetadataStep(PageDto page) {
        this.page = page;
    }

    public void handle(ProcessingState content, RequestContext context) {
        // The incoming url is both the lookup key and, after the load, the url of the result.
        ProcessingState result = loadTemplateMetadata(content.getRequest().getUrl());

        if (result.getRequest().getUrl() == null) {
            result.getRequest().setUrl(content.getRequest().getUrl());
        }

        passToNext((Object) result, context);
    }

    public ProcessingState loadTemplateMetadata(String url) {
        BaseRequest.DownloadResult data = new BaseRequest.DownloadResult();

        ProcessingState result = new ProcessingState();
        result.setRequest(data);

        AppContext appContext = AppContext.getInstance();
        ContentResolver resolver = appContext.getApplicationContext().getContentResolver();

        PlatformState pState = PlatformState.getInstance();
        // The local path joins the templatesFolder configuration value with the file name taken
        // from the template path.
        String localPath = pState.getConfigProp("templatesFolder")
                + FsUtils.getFileName(page.getTemplate().getPath(), true);
        // The same pair PageCacheUpsert stores: local path, then the template's download url.
        String[] whereArgs = {
                localPath,
                url
        };
        Cursor cursor = resolver.query(ProviderUris.ResourceInfoUri.CONTENT_URI,
                null,
                "local_path = ? AND url = ? ",
                whereArgs,
                null);
        // Only the first matching row is read; with none, tag and path stay unset and only the url
        // goes on.
        if (cursor.moveToFirst()) {
            String etag = cursor.getString(cursor.getColumnIndex("etag"));
            String modified = cursor.getString(cursor.getColumnIndex("last_modified"));
            data.setTag(etag);
            // The last-modified text is kept in the path field, as in the page lookups.
            data.setPath(modified);
        }
        cursor.close();

        return result;
    }
}
