package com.belnodex.platform.storage2;

import android.content.Context;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.io.File;

/**
 * Extends {@linkplain AppStorage} extracted helper methods for storing page files on filesystem
 */
public class LocalPageLoader extends AppStorage {


    public LocalPageLoader(Context context) {
        super(context);
    }

    /**
     * Get page path to directory containing the pageFiles, eg. {production}/{group_id}/{section_id}/{page_id}
     *
     * @param section
     * @param page
     * @return
     */
    public File getPageFile(SectionDto section, PageDto page) {
        // Creates the page directory as a side effect.
        File pageFile = getPageDir(section.getGroupId(), section.getId(), page.getId());
        return pageFile;
    }

    public File getSectionDir(String groupId, String sectionId) {
        // Gives {production}/{groupId}/{sectionId}/ and creates it.
        File res = getFolderPath(AppConstants.Folders.Folder.FOLDER_PRODUCTION, groupId, sectionId);
        res.mkdirs();
        return res;
    }


//##########################################################################################
// Production
    //##########################################################################################

    /**
     * {production}/ Group ID/ Section ID/ Page ID
     *
     * @param groupId
     * @param secId
     * @param pageId
     * @return
     */
    public File getPageDir(String groupId, String secId, String pageId) {
        // Same layout one level deeper. ThemeFiles mirrors this layout under the staging folders.
        File res = getFolderPath(AppConstants.Folders.Folder.FOLDER_PRODUCTION, groupId, secId, pageId);
        res.mkdirs();
        return res;
    }

    /**
     * Gets pagestorage + custom file path
     *
     * @param section
     * @param page
     * @param fileName
     * @return
     */
    public File getNamedPageFile(SectionDto section, PageDto page, String fileName) {
        String group = section.getGroupId();
        String sec = section.getId();
        String p = page.getId();
        // Same directory as getPageDir. Only the parent is created, never the named file.
        File res = getFolderPath(AppConstants.Folders.Folder.FOLDER_PRODUCTION, group, sec, p);
        res.mkdirs();
        return new File(res, fileName);
    }

    /**
     * Returns html template file path PageStorage + Default html template path
     *
     * @param section
     * @param page
     * @return
     */
    public File getPageHtmlFile(SectionDto section, PageDto page) {
        // The file name is the template path's file name with its extension replaced by htm.
        // ThemeFiles.getPreProductionHtmlFile uses the same rule, so the name matches across both
        // trees.
        return getNamedPageFile(section, page,
                FsUtils.replaceExtension(
                        FsUtils.getFileName(
                                page.getTemplate().getPath(), false),
                        "htm"));
    }

    /**
     * Returns stored content values file path pageStorage + content path (aka content page number)
     *
     * @param section
     * @param page
     * @return
     */
    public File getStoredPageFile(SectionDto section, PageDto page) {
        // The content path is used as the file name. new File throws NullPointerException when it
        // is null.
        return getNamedPageFile(
                section,
                page,
                page.getContent().getPath()
        );
    }


    /**
     * Removes empty subfolders of the production folder
     */
    public void removeEmptyDirs() {

        File folder = new File(getFolder(AppConstants.Folders.Folder.FOLDER_PRODUCTION).toString());

        // listFiles returns null when the production folder does not exist; there is then nothing
        // to remove.
        File[] subFolders = folder.listFiles();
        if (subFolders == null) {
            return;
        }
        for (File subFolder : subFolders) {
            // Only direct children of production are checked. A group dir that holds only empty
            // section dirs is kept, because it is not itself empty.
            if (subFolder.isDirectory() && subFolder.listFiles().length == 0) {
                subFolder.delete();
            }
        }
    }

    /**
     * Removes section from storage
     *
     * @param groupId
     * @param sectionId
     */
    public void deleteSectionDir(String groupId, String sectionId) {
        // getSectionDir creates the directory, so exists() is true here unless mkdirs failed. A
        // section that was never stored is created and then removed.
        File sectionDir = getSectionDir(groupId, sectionId);
        if (sectionDir.exists()) {
            FsUtils.deleteRecursively(sectionDir);
        }
    }
}
