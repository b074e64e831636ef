/*
 * String-level path helpers and a few file-system operations. The name splitters run input through
 * normalizeSeparators and then search for '/'. joinPaths joins on File.separator and builds
 * FileUtil's archive and entry paths. exists turns a path into a file URL and defers to urlExists,
 * which also handles jar URLs. fileUriPrefix is the only shared state, set once in the static
 * initializer.
 */
package com.lansano.fileio;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.jar.JarEntry;

public class PathUtil {
    public static String fileUriPrefix;

    public PathUtil() {
    }

    /**
     * Maps null to an empty string, so callers can call length and lastIndexOf without a null
     * check.
     */
    public static String normalizeSeparators(String fileName) {
        if (fileName != null) {
            if (File.separatorChar == '/') {
                fileName = fileName.replace(File.separatorChar, '/');
            }
        } else {
            fileName = "";
        }

        return fileName;
    }

    /**
     * Returns the text after the last dot when that dot follows the last slash, and "" otherwise.
     * Example: "dir/a.txt" gives "txt"; "a.b/c" gives "" because the dot is in a folder name; "a."
     * gives "" because the dot is the last char.
     */
    public static String getFileExtension(String fullFileName) {
        if (fullFileName == null) {
            fullFileName = "";
        }

        String ext = "";
        int length = fullFileName.length();
        if (length > 0) {
            String fileName = normalizeSeparators(fullFileName);
            // 46 and 47 are the char codes of '.' and '/'.
            int dotIdx = fileName.lastIndexOf(46);
            if (dotIdx >= 0) {
                int slashIdx = fileName.lastIndexOf(47);
                int last = length - 1;
                // a trailing slash is ignored
                if (slashIdx == last) {
                    slashIdx = fileName.lastIndexOf(47, last - 1);
                    // Cutting length by one keeps the slash out of the substring, so "a.txt/"
                    // yields "txt".
                    length = last;
                }

                if (slashIdx < 0 || dotIdx > slashIdx) {
                    if (dotIdx < last) {
                        ext = fileName.substring(dotIdx + 1, length);
                    }
                }
            }
        }

        return ext;
    }

    /**
     * Returns the last path segment; null gives null and "" gives "". Example: "dir/a.txt" gives
     * "a.txt", "dir/sub/" gives "sub" because a trailing slash restarts the search one char
     * earlier, and "/" gives "".
     */
    public static String getFileName(String fullFileName) {
        if (fullFileName == null) {
            return null;
        }

        int length = fullFileName.length();
        if (length > 0) {
            String fileName = normalizeSeparators(fullFileName);
            int idx = fileName.lastIndexOf(47);
            --length;
            if (idx == length) {
                idx = fileName.lastIndexOf(47, length - 1);
                if (idx >= 0 && idx < length) {
                    fileName = fullFileName.substring(idx + 1, length);
                } else {
                    fileName = fullFileName.substring(0, length);
                }
            } else if (idx >= 0 && idx < length) {
                fileName = fullFileName.substring(idx + 1);
            }

            // On a platform using '\\' and ';', a bare drive such as "C:" at the start of the
            // input is reported as having no file name.
            if (fullFileName.startsWith(fileName) && fileName.length() == 2 && Character.isLetter(fileName.charAt(0)) && fileName.endsWith(":") && File.separatorChar == '\\' && File.pathSeparatorChar == ';') {
                fileName = "";
            }

            return fileName;
        } else {
            return "";
        }
    }

    /**
     * Returns everything before the last slash, keeping the root when the parent is the root.
     * Examples: "/a/b" gives "/a", "/a" gives "/", "a/b/" gives "a" and "name" gives "".
     */
    public static String getParentPath(String fullFileName) {
        if (fullFileName != null) {
            int length = fullFileName.length();
            if (length > 0) {
                String fileName = normalizeSeparators(fullFileName);
                int idx = fileName.lastIndexOf(47);
                int end = length - 1;
                int start = 0;
                // A leading drive letter moves start past the colon. "C:/x" gives "C:/", and "C:x"
                // forces idx to 1 and gives "C:". "C:\x\y" has no '/', so it falls back to the
                // last backslash (char 92) and gives "C:\x".
                if (Character.isLetter(fileName.charAt(0))) {
                    if (fileName.indexOf(":/") == 1 || fileName.indexOf(":\\") == 1) {
                        start = 2;
                        if (idx == -1) {
                            idx = fileName.lastIndexOf(92);
                        }
                    } else if (fileName.indexOf(":") == 1) {
                        start = 1;
                        idx = 1;
                    }
                }

                if (idx > -1 && idx == start) {
                    return fullFileName.substring(0, start + 1);
                }

                if (idx == end) {
                    idx = fileName.lastIndexOf(47, end - 1);
                }

                if (idx > -1 && idx == start) {
                    return fullFileName.substring(0, start + 1);
                }

                if (idx > 0) {
                    return fullFileName.substring(0, idx);
                }
            }
        }

        return "";
    }

    /**
     * Strips trailing slashes, then cuts at the last dot before that point. Example:
     * "dir/file.txt" gives "dir/file", "name/" gives "name", "" gives "", and a string of only
     * slashes gives File.separator.
     */
    public static String removeExtension(String filename) {
        filename = normalizeSeparators(filename);
        int filenameLength = filename.length();

        int maybeDotIndex;
        for(maybeDotIndex = filenameLength - 1; maybeDotIndex >= 0 && filename.charAt(maybeDotIndex) == '/'; --maybeDotIndex) {
        }

        if (maybeDotIndex == -1) {
            return filenameLength == 0 ? "" : File.separator;
        } else {
            int i;
            for(i = maybeDotIndex; i >= 0 && filename.charAt(i) != '.'; --i) {
            }

            return i == -1 ? filename.substring(0, maybeDotIndex + 1) : filename.substring(0, i);
        }
    }

    /**
     * A null or empty argument returns the other one ("" when both are null). Otherwise exactly
     * one File.separator is kept at the joint; with '/' as separator, "a/"+"/b", "a"+"b" and
     * "a/"+"b" all give "a/b".
     */
    public static String joinPaths(String folder1, String folder2) {
        if (folder1 == null) {
            return folder2 == null ? "" : folder2;
        } else if (folder2 == null) {
            return folder1 == null ? "" : folder1;
        } else {
            int length1 = folder1.length();
            int length2 = folder2.length();
            if (length1 == 0) {
                return folder2;
            } else if (length2 == 0) {
                return folder1;
            } else {
                boolean endsWithSlash = folder1.endsWith(File.separator);
                boolean startsWithSlash = folder2.startsWith(File.separator);
                StringBuffer buff;
                if (endsWithSlash && startsWithSlash) {
                    buff = (new StringBuffer(length1 + length2 - 1)).append(folder1.substring(0, length1 - 1)).append(folder2);
                    return new String(buff);
                } else {
                    if (!endsWithSlash && !startsWithSlash) {
                        buff = (new StringBuffer(length1 + length2 + 1)).append(folder1).append(File.separator).append(folder2);
                        return new String(buff);
                    } else {
                        buff = (new StringBuffer(length1 + length2)).append(folder1).append(folder2);
                        return new String(buff);
                    }
                }
            }
        }
    }

    /**
     * Joins package and class with a dot, dropping one trailing '/' from a package longer than one
     * char. Example: "com/x/" and "Y" give "com/x.Y"; a null package gives ".Y", and a null class
     * returns the package.
     */
    public static String qualifyName(String newPackageName, String className) {
        if (newPackageName == null) {
            return className != null ? (new StringBuffer(className.length() + 1)).append('.').append(className).toString() : "";
        } else if (className == null) {
            return newPackageName == null ? "" : newPackageName;
        } else {
            int length = newPackageName.length();
            if (newPackageName.endsWith("/") && length > 1) {
                StringBuffer buff = (new StringBuffer(className.length() + length)).append(newPackageName.substring(0, length - 1)).append('.').append(className);
                return new String(buff);
            } else {
                StringBuffer buff = (new StringBuffer(newPackageName.length() + className.length() + 1)).append(newPackageName).append('.').append(className);
                return new String(buff);
            }
        }
    }

    /**
     * Any failure to build the file URL, or to check it, yields false.
     */
    public static boolean exists(String filename) {
        boolean b = false;

        try {
            b = urlExists(new File(filename).toURI().toURL());
        } catch (Exception e) {
        }

        return b;
    }

    /**
     * A jar URL exists when its connection, wrapped by Firebase Performance instrumentation, names
     * a non-null entry. A file URL is checked through its path. Other protocols and any exception
     * give false.
     */
    public static boolean urlExists(URL url) {
        if (url == null) {
            return false;
        } else {
            boolean b = false;

            try {
                if (isJarUrl(url)) {
                    JarURLConnection jarConnection = (JarURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    JarEntry jarEntry = jarConnection.getJarEntry();
                    if (jarEntry != null) {
                        b = true;
                    }
                } else if (isFileUrl(url)) {
                    String path = url.getPath();
                    File file = new File(path);
                    b = file.exists();
                }
            } catch (Exception e) {
            }

            return b;
        }
    }

    public static boolean isDirectory2(String pathname) {
        return pathname != null && (new File(pathname)).isDirectory();
    }

    /**
     * Deletes a directory's contents depth-first before the directory itself; failures are not
     * reported to the caller.
     */
    public static void deleteRecursively(String pathname) {
        if (pathname != null) {
            if (exists(pathname)) {
                if (isDirectory2(pathname)) {
                    deleteContents(new File(pathname));
                }

                (new File(pathname)).delete();
            }
        }
    }

    /**
     * Keeps deleting after a failure and returns false if any entry could not be removed; a null
     * listFiles result leaves it true.
     */
    private static boolean deleteContents(File dir) {
        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    success &= deleteContents(file);
                }

                if (!file.delete()) {
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * File.mkdirs returns false when the directory already exists, so false does not always mean
     * failure.
     */
    public static boolean makeDirectories(String pathname) {
        return pathname != null && (new File(pathname)).mkdirs();
    }

    public static boolean isFileUrl(URL url) {
        return url != null && "file".equals(url.getProtocol());
    }

    public static boolean isJarUrl(URL url) {
        return url != null && "jar".equals(url.getProtocol());
    }

    /**
     * Creates the output's parent folders and the file if missing, then copies src.size() bytes
     * from offset 0 through the channels. Both channels are closed in finally, even when the
     * transfer throws.
     */
    public static void copyFile(String inputFileName, String outputFileName) throws IOException {
        File input = new File(inputFileName);
        File output = new File(outputFileName);
        FileChannel src = null;
        FileChannel dest = null;
        if (!output.getParentFile().exists()) {
            output.getParentFile().mkdirs();
        }

        if (!output.exists()) {
            output.createNewFile();
        }

        try {
            src = (new FileInputStream(input)).getChannel();
            dest = (new FileOutputStream(output)).getChannel();
            dest.transferFrom(src, 0L, src.size());
        } finally {
            if (src != null) {
                src.close();
            }

            if (dest != null) {
                dest.close();
            }

        }

    }

    static {
        fileUriPrefix = File.pathSeparatorChar != ';' ? "file://" : "file:///";
    }
}
