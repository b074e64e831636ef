package com.belnodex.platform.storage2;

import android.content.Context;
import android.os.Environment;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.errors.MessageException;

import java.io.File;

/**
 * Every getter below resolves through getDataRoot on each call, so the same folder can point to a
 * different root between calls if free space changes.
 */
public abstract class StorageBase {

    protected Context context;

    /**
     * Zero, so external storage is used only when less than 1 MiB is free on the data partition.
     */
    private final long reserved = 0;

    public StorageBase(Context context) {
        this.context = context;
    }

    /**
     * Returns the application folder inside the data directory while it has free space left,
     * otherwise it returns external storage.
     * <p/>
     * The data root is the absolute path of the application's data folder in android's file
     * system (example: /data/data/{package_name}/)
     *
     * @return File
     */
    protected File getDataRoot() {
        File dataDir = new File(Environment.getDataDirectory().getAbsolutePath());
        // getFreeSpace returns bytes; the name totalBytes does not match.
        long totalBytes = dataDir.getFreeSpace();
        // Whole MiB left after the reserve. Example: 524288 bytes gives 0, so the external branch
        // is taken; 5 MiB gives 5.
        long freeSpace = (totalBytes / (1024 * 1024)) - reserved;
        if (freeSpace > 0) {
            // if we have space left on the device, write there.
            return new File(context.getApplicationInfo().dataDir);
        } else {
            // in latter case we write on sdCard
            return Environment.getExternalStorageDirectory();
        }
    }

    public String getPackageDirName() {
        // Example: "com.belnodex.app" becomes "com_belnodex_app".
        return context.getPackageName().replace(".", "_");
    }

    // {data root}/{package name with underscores}
    public File getAppDir() {
        return new File(getDataRoot(), getPackageDirName());
    }

    /**
     * Returns full folder path (whole tree)
     *
     * @param folder    Folder object
     * @param subFolder String[] subFolder folder layer
     * @return File
     */
    protected File getFolderPath(AppConstants.Folders.Folder folder, String... subFolder) {
        File folderName = null;
        switch (folder) {
            // Example: {data root}/{application_dir}
            case FOLDER_APP_BASE_NAME:
                folderName = getAppDir();
                break;
            default:
                folderName = new File(getAppDir(), folder.getPath());
                break;
        }

        // Each sub folder gets a trailing slash, so ("g", "s") gives "g/s/". java.io.File drops
        // the trailing separator. With no sub folders the result is folderName itself.
        String rest = "";
        for (String s : subFolder) {
            rest += s + "/";
        }
        return new File(folderName, rest);
    }

    public File getFileInFolder(AppConstants.Folders.Folder folder, String fileName) {
        File dir = getFolder(folder);
        return new File(dir, fileName);
    }

    /**
     * Returns folder object represented by folder
     *
     * @param folder Folder object
     * @return File
     */
    public File getFolder(AppConstants.Folders.Folder folder) {
        switch (folder) {
            // Example: {data root}/{application_dir}
            case FOLDER_APP_BASE_NAME:
                return getAppDir();
            default:
                // Example: {data root}/{application_dir}/{folder.getPath()}
                return new File(getAppDir(), folder.getPath());
        }
    }

    /**
     * Creates folders if not already created
     *
     * @throws MessageException
     */
    public void createFolders() throws MessageException {
        // if external storage is not mounted as writable
        if (!isExternalStorageWritable()) {
            // This check runs whichever root getDataRoot picks, so no folder is created unless
            // external storage is mounted writable.
            throw new MessageException("MEDIA MOUNTED READ ONLY OR MEDIA UNMOUNTED");
        }

        for (AppConstants.Folders.Folder f : AppConstants.Folders.Folder.values()) {
            File folder = getFolder(f);
            // Missing parents are created too; existing folders are left as they are.
            folder.mkdirs();
        }
    }

    /**
     * Checks if external storage is mounted
     *
     * @return true if mounted, else false
     */
    protected boolean isExternalStorageWritable() {
        // SDCard not mounted?
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Only MEDIA_MOUNTED counts as writable; every other state returns false, read-only
            // included.
            return false;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // not writable?
            return false;
        }
        return true;
    }
}
