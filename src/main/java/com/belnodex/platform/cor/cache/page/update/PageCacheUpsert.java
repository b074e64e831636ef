/*
 * Records cache validators for a page's template in the resource-info content provider, then hands
 * the state on unchanged. The ETag, the request's path value and the URL come from the state's
 * request, and the local path comes from configuration and the template's path. An update keyed on
 * local path and URL runs first. A new row is inserted only when that update matched zero rows, so
 * a repeated run for the same template and URL rewrites its row instead of adding another.
 */
package com.belnodex.platform.cor.cache.page.update;

import android.content.ContentValues;
import android.net.Uri;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.db.providers.ProviderUris;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

public class PageCacheUpsert extends ProcessingStep<ProcessingState, ProcessingState> {

    private SectionDto section;
    private PageDto page;

    public PageCacheUpsert(SectionDto section, PageDto page) {
        this.section = section;
        this.page = page;
    }

    @Override
    public void process(ProcessingState state, RequestContext ctx) {
        // The row is written before passToNext, so later steps run after the provider call
        // returns; neither the update count nor the inserted Uri is checked here.
        storeIfAbsent(state);
        passToNext(state, ctx);
    }

    // Updates the existing cache row; inserts a new one when no row matched.
    public void storeIfAbsent(ProcessingState state) {
        // update returns the number of rows changed, and zero means no row has this local path and
        // URL yet.
        if (updateEntry(state) == 0) {
            insertEntry(state);
        }
    }

    private Uri insertEntry(ProcessingState state) {
        String updTag = state.getRequest().getTag();
        String updPath = state.getRequest().getPath();
        String reqUrl = state.getRequest().getUrl();
        ContentValues values = new ContentValues();
        values.put("etag", updTag);
        values.put("last_modified", updPath);
        values.put("local_path", getLocalPath());
        values.put("url", reqUrl);
        // Returns the new row's Uri, which storeIfAbsent discards.
        return AppContext.getInstance().getApplicationContext().getContentResolver().insert(ProviderUris.ResourceInfoUri.CONTENT_URI, values);
    }

    // The configured templates folder plus the template's file name.
    private String getLocalPath() {
        // Both update and insert call this, so the key written on insert is the same string a
        // later update matches, as long as the config value and the page's template stay the same.
        return PlatformState.getInstance().getConfigProp("templatesFolder")
                + FsUtils.getFileName(page.getTemplate().getPath(), true);
    }

    private int updateEntry(ProcessingState state) {
        String updTag = state.getRequest().getTag();
        String updPath = state.getRequest().getPath();
        String reqUrl = state.getRequest().getUrl();
        ContentValues values = new ContentValues();
        values.put("etag", updTag);
        // Only the two validator columns are rewritten, and the key columns keep their values.
        values.put("last_modified", updPath);
        // Rows are keyed by local path plus request URL, as TemplateMetadataStep reads them;
        // insertEntry writes the same two columns so a later update finds the row.
        String wh = "local_path = ? AND url = ? ";
        String[] wa = {getLocalPath(), reqUrl};
        return AppContext.getInstance().getApplicationContext().getContentResolver().update(ProviderUris.ResourceInfoUri.CONTENT_URI, values, wh, wa);
    }

}
