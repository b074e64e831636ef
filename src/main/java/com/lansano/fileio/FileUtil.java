/*
 * Writes a compressed Bitmap to a path, extracts a zip archive into the folder that holds it, and
 * tests strings. unzip builds its paths with PathUtil.joinPaths. It passes every entry through
 * resolveEntry, which refuses entries that resolve outside the folder.
 */
package com.lansano.fileio;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    public FileUtil() {
    }

    /**
     * Compresses the whole bitmap in memory, then writes the bytes to file_path, replacing any
     * prior content; any exception yields false.
     */
    public static boolean saveBitmap(Bitmap bitmap, String file_path, Bitmap.CompressFormat CompressStyle, int quality) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(CompressStyle, quality, baos);
            File saveFile = new File(file_path);
            saveFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(saveFile);
            fos.write(baos.toByteArray());
            fos.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lowercases both strings with the default locale; a null argument throws
     * NullPointerException.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        return str.toLowerCase().contains(searchStr.toLowerCase());
    }

    /**
     * Returns false on any Throwable after closing the streams that are open; entries already
     * written stay on disk.
     */
    public static boolean unzip(String folder, String zipFileName) {
        InputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(PathUtil.joinPaths(folder, zipFileName));
            zis = new ZipInputStream(new BufferedInputStream((InputStream)fis));

            ZipEntry ze;
            while((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // Parent directories are created first so that entries inside subfolders can be
                // written.
                if (!ze.isDirectory()) {
                    String filename = ze.getName();
                    File outFile = resolveEntry(folder, filename);
                    File parent = outFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    fos = new FileOutputStream(outFile);

                    // Copies in 1024-byte chunks until read returns -1 at the entry's end,
                    // resetting outputStream so it holds one chunk at a time.
                    while((count = zis.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                        byte[] bytes = outputStream.toByteArray();
                        fos.write(bytes);
                        outputStream.reset();
                    }

                    fos.close();
                } else {
                    File f = resolveEntry(folder, ze.getName());
                    f.mkdir();
                }

                zis.closeEntry();
            }

            zis.close();
            fis.close();
            return true;
        } catch (Throwable e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }

            if (zis != null) {
                try {
                    zis.close();
                } catch (Throwable ignored) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ignored) {
                }
            }

            return false;
        }
    }

    /**
     * Canonicalizes the folder (".\" when null or empty) and the joined entry path, then requires
     * the target to be the folder itself or to lie under the folder plus a separator. Example:
     * folder /data/out with entry ../x resolves to /data/x and throws IOException; the added
     * separator keeps /data/outside from counting as inside /data/out.
     */
    private static File resolveEntry(String folder, String entryName) throws IOException {
        File base = new File(folder == null || folder.length() == 0 ? "." : folder).getCanonicalFile();
        File target = new File(PathUtil.joinPaths(folder, entryName)).getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getPath().equals(basePath) && !target.getPath().startsWith(prefix)) {
            throw new IOException("Zip entry outside target folder: " + entryName);
        }
        return target;
    }

    /**
     * True only for non-empty strings made entirely of Character.isDigit chars, so null, "" and
     * "-1" give false.
     */
    public static boolean isNumeric(String str) {
        if (str != null && str.length() > 0) {
            for (char c : str.toCharArray()) {
                if (!Character.isDigit(c)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }
}
