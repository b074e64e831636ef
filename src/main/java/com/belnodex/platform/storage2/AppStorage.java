package com.belnodex.platform.storage2;

import android.content.Context;
import android.os.Environment;

import com.belnodex.platform.PathTranslator;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;

import java.io.File;

/**
 * Class that handles operations related to application files saved on the file system, used in
 * other classes, extend this one
 */
public class AppStorage extends StorageBase {

    public AppStorage(Context context) {
        super(context);
    }

    /**
     * @return cache dir under the data root
     */
    public File getCacheDir() {
        // Sits directly under the data root, not under the app dir. It is created on every call.
        File cacheDir = new File(getDataRoot(), "cache");
        cacheDir.mkdirs();
        return cacheDir;
    }


    /**
     * Gets the page's file name
     *
     * @param page page dto
     */
    public String getPageFileName(PageDto page, IndexPdeipDto pdeip) {
        // porcesiraj resourcu (translatiraj)
        String file = page.getContent().getPath() != null
                // if content available, dont translate
                ? page.getContent().getPath()
                // if Content wanted but not found, create from params string
                : FsUtils.getFileName(PathTranslator.getInstance().translate(page.getContent().getParams(), pdeip), true);

        // The content path wins when set. Otherwise the name comes from the translated params.
        // getPageAltFileName differs only in translating the resources path.
        return file;
    }

    /**
     * Gets the page's file name
     *
     * @param page page dto
     */
    public String getPageAltFileName(PageDto page, IndexPdeipDto pdeip) {
        // porcesiraj resourcu (translatiraj)
        String file = page.getContent().getPath() != null
                // if content available, dont translate
                ? page.getContent().getPath()
                // if Content wanted but not found, create from resources path
                : FsUtils.getFileName(PathTranslator.getInstance().translate(page.getResources().getSource(), pdeip), true);

        return file;
    }

    /**
     * @param page page dto
     * @return returns a page title taken from the page's template
     */
    public String getPageTitle(PageDto page) {
        // The title is the template path as-is.
        String title = page.getTemplate().getPath();
        return title;
    }

    /**
     * Writes briefly the reason of last crash
     * <p/>
     *
     * @param crashVersionControl Version control string
     */
    public void writeCrashLog(String crashVersionControl) {
        // Lands in {app dir}/log under whichever root is current. getCrashLogFile must build the
        // same path for the log to be found.
        FsUtils.writeTextFile(crashVersionControl, "belnodex_crash_log.log", getAppDir()
                + "/log");
    }

    public void writeLog(String aFileName, String aVersionControl) {
        // Always uses external storage, unlike writeCrashLog, which follows getDataRoot.
        File f = new File(Environment.getExternalStorageDirectory(), getPackageDirName());
        FsUtils.writeTextFile(aVersionControl, aFileName, new File(f, "log").getAbsolutePath());
    }

    /**
     * @return crash log file
     */
    public File getCrashLogFile() {
        // Must match the directory and file name used in writeCrashLog.
        File logPath = new File(getAppDir() + "/log");
        return new File(logPath, "belnodex_crash_log.log");
    }

    /**
     * Creates sub dir on app dir and returns path to it
     *
     * @param subDirName sub directory
     * @return File
     */
    public File getSubDir(String subDirName) {
        // subDirName is used as given and created on every call.
        File subDir = new File(getAppDir(), subDirName);
        subDir.mkdirs();
        return subDir;
    }

}
