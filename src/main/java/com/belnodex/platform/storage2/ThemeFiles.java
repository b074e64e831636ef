package com.belnodex.platform.storage2;

import android.content.Context;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.io.File;

/**
 * Class that handles updater file system operations. Used in other classes, extends this one
 */
public class ThemeFiles extends AppStorage {

    /**
     * @param context
     */
    public ThemeFiles(Context context) {
        super(context);
    }

    /**
     * Returns pre production dir contaning validated contents
     *
     * @param subFolder
     * @return
     */
    public File getPreProductionDir(String... subFolder) {
        // With no sub folders this is the pre-production root itself. It is created on every call.
        File res = getFolderPath(AppConstants.Folders.Folder.FOLDER_STAGING_PRE_PRODUCTION, subFolder);
        res.mkdirs();
        return res;
    }


    /**
     * Download file in the download dir
     *
     * @param fileName
     * @return
     */
    public File getDownloadFile(String fileName) {
        // The download folder is not created here. Callers rely on createFolders, unlike the
        // page-level getters below.
        return getFileInFolder(AppConstants.Folders.Folder.FOLDER_STAGING_DOWNLOAD, fileName);
    }

    /**
     * Returns file in validation folder path
     *
     * @param fileName name of file
     * @return
     */
    public File getValidationFile(String fileName) {
        // As with downloads, the validation folder is not created here.
        return getFileInFolder(AppConstants.Folders.Folder.FOLDER_STAGING_VALIDATION, fileName);
    }

    /**
     * Returns section page file in download
     *
     * @param section
     * @param page
     * @param fileName
     * @return
     */
    public File getDownloadPageFile(SectionDto section, PageDto page, String fileName) {
        String group = section.getGroupId();
        String sec = section.getId();
        String p = page.getId();
        // Download tree: {download}/{group}/{section}/{page}. The directory is created; the file
        // is not.
        File res = getFolderPath(AppConstants.Folders.Folder.FOLDER_STAGING_DOWNLOAD, group, sec, p);
        res.mkdirs();
        return new File(res, fileName);
    }

    /**
     * Returns section page dir in pre production
     *
     * @param section
     * @param page
     * @return
     */
    public File getDownloadPageDir(SectionDto section, PageDto page) {
        String group = section.getGroupId();
        String sec = section.getId();
        String pageId = page.getId();
        // Resolves under pre-production, not download. It is the same directory
        // getPreProductionPageFile uses.
        File dir = getPreProductionDir(group, sec, pageId);
        return dir;
    }

    /**
     * Get template file
     *
     * @param fileName
     * @return
     */
    public File getTemplateFile(String fileName) {
        // The template folder is created here, unlike the download and validation folders.
        File tempFile = getFolder(AppConstants.Folders.Folder.FOLDER_STAGING_TEMPLATE);
        tempFile.mkdirs();
        return new File(tempFile, fileName);
    }

    /**
     * Returns page file path in validation folder
     *
     * @param section
     * @param page
     * @param fileName
     * @return
     */
    public File getValidationPageFile(
            SectionDto section, PageDto page, String fileName) {
        String group = section.getGroupId();
        String sec = section.getId();
        String p = page.getId();
        // The validation tree uses the same group/section/page layout as production.
        File res = getFolderPath(AppConstants.Folders.Folder.FOLDER_STAGING_VALIDATION, group, sec, p);
        res.mkdirs();
        return new File(res, fileName);
    }

    /**
     * Returns file path in preproduction folder
     *
     * @param section  section dto
     * @param page     page dto
     * @param fileName file name
     * @return File
     */
    public File getPreProductionPageFile(
            SectionDto section, PageDto page, String fileName) {
        String group = section.getGroupId();
        String sec = section.getId();
        String p = page.getId();
        File res = getFolderPath(AppConstants.Folders.Folder.FOLDER_STAGING_PRE_PRODUCTION, group, sec, p);
        res.mkdirs();
        return new File(res, fileName);
    }

    /**
     * gets the page html file in preproduction folder generated from page template
     *
     * @param section section dto
     * @param page    page dto
     * @return File
     */
    public File getPreProductionHtmlFile(SectionDto section, PageDto page) {
        // Same naming rule as LocalPageLoader.getPageHtmlFile, so a page's htm file keeps its name
        // when moved to production.
        return getPreProductionPageFile(section, page,
                FsUtils.replaceExtension(
                        FsUtils.getFileName(
                                page.getTemplate().getPath(), false),
                        "htm"));
    }


    /**
     * Remove all files and folders in download folder
     */
    public void clearDownloads() {
        File res = getFolder(AppConstants.Folders.Folder.FOLDER_STAGING_DOWNLOAD);
        // Only the folder returned by getFolder is passed; it is not created here.
        FsUtils.deleteContents(res, true);
    }

    /**
     * Remove all files and folders in validation folder
     */
    public void clearValidation() {
        File res = getFolder(AppConstants.Folders.Folder.FOLDER_STAGING_VALIDATION);
        FsUtils.deleteContents(res, true);
    }
}
