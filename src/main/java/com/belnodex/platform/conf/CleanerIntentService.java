/*
 * Removes stale section content in the background while running as a foreground service. Each
 * intent first reads every PageInfo row into two maps, one for top-level sections and one for
 * child sections keyed under their parent. If any top-level section exists, it then clears the
 * download and validation staging areas and deletes each top-level section that the current
 * structure does not list as within its date range, together with that section's children. Each
 * deletion removes both the section directory on disk and its PageInfo rows, and empty directories
 * are removed afterwards. stopForegroundCompat is called on both paths, whether or not anything
 * was cleaned.
 */
package com.belnodex.platform.conf;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.db.providers.ProviderUris;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.belnodex.platform.storage2.ThemeFiles;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.model.dto.structure.StructureDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.util.ForegroundServiceHelper;
import com.belnodex.platform.util.SectionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CleanerIntentService extends IntentService {

    /**
     * Static id handed to the foreground notification in onCreate; it stays 0 unless some caller
     * sets it before the service is created.
     */
    public static int notificationId;

    /**
     * Top-level sections from the index, keyed "groupId-sectionId"; filled by loadSectionsIndex
     * and read by deleteUnusedSections.
     */
    private Map<String, Pair<String, String>> expiredSections = new HashMap<>();
    /**
     * Keyed by the parent's "groupId-sectionId" followed by the child's, and holding the child, so
     * every child of a parent is kept.
     */
    private Map<String, Pair<String, String>> parentSections = new HashMap<>();

    public CleanerIntentService() {
        super(CleanerIntentService.class.getName());
    }

    private void clearStagedSections() {
        new ThemeFiles(this).clearDownloads();
    }

    private void clearCachedSections () {
        new ThemeFiles(this).clearValidation();
    }

    private void deleteUnusedSections() {
        // Works on a copy so the index read by loadSectionsIndex stays intact; whatever is still
        // in the copy after the matching below is deleted.
        Map<String, Pair<String, String>> unmatchedExpiredSections = new HashMap<>(expiredSections);

        StructureDto struct = PlatformState.getInstance().getStructure();
        // When no structure is loaded, the method deletes nothing, not even empty directories.
        if (struct != null) {
            List<SectionDto> sections = struct.getSections();
            long currentTime = PlatformState.getInstance().now();
            for (SectionDto s : sections) {
                // Only sections inside their date range at the current time keep their content,
                // e.g. with index keys A-1 and A-2, and A-1 listed and in range, A-2 is deleted.
                if (SectionHelper.isWithinDateRange(s, currentTime)) {
                    String key = buildSectionKey(s.getGroupId(), s.getId());
                    if (unmatchedExpiredSections.containsKey(key)) {
                        unmatchedExpiredSections.remove(key);
                    }
                }
            }

            LocalPageLoader pathResolver = new LocalPageLoader(this);
            ContentResolver resolver = getContentResolver();
            List<Pair<String, String>> unmatched = new ArrayList<>(unmatchedExpiredSections.values());
            for (Pair<String, String> s : unmatched) {
                pathResolver.deleteSectionDir(s.first, s.second);
                String[] selectionArgs = {s.first, s.second};
                resolver.delete(ProviderUris.PageInfoUri.CONTENT_URI, "group_id = ? AND section_id = ?", selectionArgs);
                // Every child found under this parent's key is removed together with it.
                String parentKey = buildSectionKey(s.first, s.second);
                for (Map.Entry<String, Pair<String, String>> entry : parentSections.entrySet()) {
                    Pair<String, String> orphanSection = entry.getValue();
                    // Rebuilds the child's full key from the parent key and the child's ids, e.g.
                    // parent A-2 with child B-5 gives "A-2-B-5", the same form loadSectionsIndex
                    // stored it under.
                    if (entry.getKey().equals(buildSectionKey(parentKey, buildSectionKey(orphanSection.first, orphanSection.second)))) {
                        pathResolver.deleteSectionDir(orphanSection.first, orphanSection.second);
                        String[] orphanSectionArgs = {orphanSection.first, orphanSection.second};
                        resolver.delete(ProviderUris.PageInfoUri.CONTENT_URI, "group_id = ? AND section_id = ?", orphanSectionArgs);
                    }
                }
            }

            // Runs once, after all deletions, so directories emptied above are removed as well.
            pathResolver.removeEmptyDirs();
        }
    }

    /**
     * Joins the two ids with a hyphen; a null id becomes the text "null" through string
     * concatenation.
     */
    private String buildSectionKey(String groupId, String sectionId) {
        return groupId + "-" + sectionId;
    }

    /**
     * Returns false before reading anything when the pre-database file is absent. Otherwise it
     * returns true only when at least one top-level section was read, so an index holding only
     * child rows still skips the cleanup.
     */
    private boolean loadSectionsIndex() {
        String path = FsUtils.getPreDatabasePath(getBaseContext());
        File sqliteFile = new File(path);
        if (!sqliteFile.exists())
            return false;

        ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(ProviderUris.PageInfoUri.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            String groupId = c.getString(c.getColumnIndex("group_id"));
            String sectionId = c.getString(c.getColumnIndex("section_id"));
            String parentgroupId = c.getString(c.getColumnIndex("parent_group_id"));
            String parentsectionId = c.getString(c.getColumnIndex("parent_section_id"));

            // A row counts as top-level only when both parent columns are null; if just one is
            // null, the row is stored as a child with "null" inside its key.
            if (parentgroupId == null && parentsectionId == null) {
                expiredSections.put(buildSectionKey(groupId, sectionId), new Pair<String, String>(groupId, sectionId));
            } else {
                parentSections.put(buildSectionKey(buildSectionKey(parentgroupId, parentsectionId), buildSectionKey(groupId, sectionId)), new Pair<String, String>(groupId, sectionId));
            }
        }

        c.close();

        return expiredSections.size() > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ForegroundServiceHelper.createDefaultChannel(this, AppConstants.ServiceChannels.BACKGROUND_CHANNEL_ID);

        ForegroundServiceHelper.startForegroundNotification(this, this, AppConstants.ServiceChannels.BACKGROUND_CHANNEL_ID, notificationId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Staged and cached data are cleared only when the index holds a top-level section.
        boolean validSections = loadSectionsIndex();
        if (validSections) {
            clearStagedSections();
            clearCachedSections();
            deleteUnusedSections();

            ForegroundServiceHelper.stopForegroundCompat(this);
        } else {
            ForegroundServiceHelper.stopForegroundCompat(this);
        }
    }
}
