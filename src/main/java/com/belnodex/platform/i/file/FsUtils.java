/*
 * Static file helpers for app storage: Java-serialized objects read and written either under the
 * app's internal files directory or at a path the caller gives, with an optional AES layer, plus
 * byte, text, directory, zip and path-string utilities. The object writers and readers come in
 * matching pairs. A file must be read by the counterpart of the method that wrote it, with the
 * same encrypted flag, because the stream layers differ. Every opened stream, reader or channel is
 * released through the close helpers, which ignore null and log instead of throwing. The object
 * helpers wrap failures as NetworkException on reads and RequestException on writes, while the
 * byte and copy helpers let IOException through.
 */
package com.belnodex.platform.i.file;

import android.content.Context;
import android.os.Build;

import com.belnodex.platform.db.dao.CacheInfoDao;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.RequestException;
import com.belnodex.platform.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilities for files
 */
public final class FsUtils {

    private static final String TAG = "FsUtils";
    /**
     * Key material shared by writeEncrypted and readEncrypted, which both build their
     * SecretKeySpec from these bytes, so data sealed by one can only be opened by the other while
     * this array stays the same. getBytes() uses the platform default charset.
     */
    private static final byte[] keyBytes = "PLACEHOLDER_KEY_".getBytes();

    /**
     * Seals serializable with an AES cipher into a SealedObject, then writes that SealedObject as
     * a serialized object through a CipherOutputStream on the same cipher, all on top of os.
     * readEncrypted undoes these layers in reverse order.
     */
    public static void writeEncrypted(Serializable serializable, OutputStream os)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException {
        final SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES/ECB/PKCS5Padding");

        ObjectOutputStream outputStream = null;
        try {
            final Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            SealedObject sealedObject = null;
            sealedObject = new SealedObject(serializable, aesCipher);

            CipherOutputStream cipherOutputStream = new CipherOutputStream(os,  aesCipher);
            outputStream = new ObjectOutputStream(cipherOutputStream);
            outputStream.writeObject(sealedObject);
        } catch (IOException e) {
            Logger.debug(TAG, "encrypt");
            // Rethrowing the same instance keeps the caller's catch clauses and the stack trace
            // intact; the log line only marks that encryption failed, and the other clauses below
            // follow the same pattern.
            throw e;
        } catch (NoSuchAlgorithmException e) {
            Logger.debug(TAG, "encrypt");
            throw e;
        } catch (NoSuchPaddingException e) {
            Logger.debug(TAG, "encrypt");
            throw e;
        } catch (InvalidKeyException e) {
            Logger.debug(TAG, "encrypt");
            throw e;
        } catch (IllegalBlockSizeException e) {
            Logger.debug(TAG, "encrypt");
            throw e;
        } finally {
            // Closing the ObjectOutputStream also closes the CipherOutputStream, which is when the
            // cipher finishes and writes its last padded block, so the output is incomplete until
            // this runs; it also closes the caller's os.
            closeOutputStream(outputStream);
        }
    }

    /**
     * Reverses writeEncrypted: it decrypts the stream, reads one serialized object that must be a
     * SealedObject, and unseals it with the same cipher. BadPaddingException and
     * ClassNotFoundException are not caught here and reach the caller without a log line, and a
     * top-level object of another type fails the cast with ClassCastException.
     */
    public static Object readEncrypted(InputStream sis)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, ClassNotFoundException,
            BadPaddingException, IllegalBlockSizeException {
        final SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES/ECB/PKCS5Padding");

        ObjectInputStream inputStream = null;
        try {
            final Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE,  secretKey);
            CipherInputStream cipherInputStream = new CipherInputStream(sis, aesCipher);
            inputStream = new ObjectInputStream(cipherInputStream);
            SealedObject sealedObject = null;
            sealedObject = (SealedObject) inputStream.readObject();
            final Object result = sealedObject.getObject(aesCipher);
            return result;
        } catch (IOException e) {
            Logger.debug(TAG, "decrypt");
            throw e;
        } catch (NoSuchAlgorithmException e) {
            Logger.debug(TAG, "decrypt");
            throw e;
        } catch (NoSuchPaddingException e) {
            Logger.debug(TAG, "decrypt");
            throw e;
        } catch (InvalidKeyException e) {
            Logger.debug(TAG, "decrypt");
            throw e;
        } catch (IllegalBlockSizeException e) {
            Logger.debug(TAG, "decrypt");
            throw e;
        } finally {
            // Closes the object stream and with it the CipherInputStream and the caller's sis, on
            // the successful return path as well.
            closeInputStream(inputStream);
        }
    }

    /**
     * Reads the file line by line and joins the lines without separators, because readLine strips
     * terminators, so a file holding "a\nb\n" yields "ab" and an empty file gives an empty result.
     * A missing file throws FileNotFoundException from the FileReader constructor.
     */
    public static String readTextFile(String filename) throws IOException {
        BufferedReader fis = null;
        try {
            fis = new BufferedReader(new FileReader(filename));
            StringBuilder builder = new StringBuilder();
            String sCurrentLine;
            while ((sCurrentLine = fis.readLine()) != null) {
                builder.append(sCurrentLine);
            }
            return builder.toString();

        } catch (IOException e) {
            throw e;
        } finally {
            closeReader(fis);
        }
    }

    /**
     * Copies src into dst with FileChannel.transferFrom, starting at offset 0 and using src's size
     * at the moment of the call. Opening the FileOutputStream truncates an existing dst, so the
     * copy replaces its content instead of appending to it.
     */
    public static void copyFile(final File src, final File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            // Both channels are closed even if opening the second one or the transfer throws;
            // closeChannel skips any channel that is still null.
            closeChannel(inChannel);
            closeChannel(outChannel);
        }
    }

    /**
     * Deletes a file under the app's internal files directory. A missing file is a no-op, and the
     * boolean from delete() is discarded, so callers get no signal when the deletion fails.
     */
    public static void deleteInternalFile(Context context, String fileName) {
        final File baseDir = context.getFilesDir();
        final File fileToDelete = new File (baseDir, fileName);
        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }
    }

    /**
     * Reads one serialized object from fileName, taken as a path of its own and not resolved
     * against the files directory, and returns null when the file does not exist. The file is
     * first opened through an ObjectInputStream; with encrypted set, that stream is handed to
     * readEncrypted, which matches the layering writeExternalObject produces with the same flag.
     */
    public static Object readExternalObject(Context context, String fileName, boolean encrypted) throws NetworkException {
        Object objectRead = null;
        final File file = new File(fileName);
        ObjectInputStream ois = null;
        Logger.debug(TAG, "readFromExternal: " + file.exists() + " " + fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            if (encrypted) {
                objectRead = readEncrypted(ois);
                Logger.debug(TAG, "readFromExternal: " + objectRead);
            } else {
                objectRead = ois.readObject();
                Logger.debug(TAG, "readFromExternal: " + objectRead);
            }
        } catch (StreamCorruptedException e) {
            // StreamCorruptedException and FileNotFoundException are subclasses of IOException and
            // must be caught before it, or the compiler rejects the later clauses as unreachable;
            // every branch logs and wraps the cause in NetworkException.
            Logger.debug(TAG, "readFromExternal");
            throw new NetworkException(e);
        } catch (FileNotFoundException e) {
            Logger.debug(TAG, "readFromExternal");
            throw new NetworkException(e);
        } catch (IOException e) {
            Logger.debug(TAG, "readFromExternal");
            throw new NetworkException(e);
        } catch (ClassNotFoundException e) {
            Logger.debug(TAG, "readFromExternal");
            throw new NetworkException(e);
        } catch (IllegalBlockSizeException e) {
            Logger.debug(TAG, "readFromExternal");
            throw new NetworkException(e);
        } catch (InvalidKeyException e) {
            Logger.debug(TAG, "readFromExternal");
            throw new NetworkException(e);
        } catch (BadPaddingException e) {
            Logger.debug(TAG, "readFromExternal");
            throw new NetworkException(e);
        } catch (NoSuchAlgorithmException e) {
            Logger.debug(TAG, "readFromExternal");
            throw new NetworkException(e);
        } catch (NoSuchPaddingException e) {
            Logger.debug(TAG, "readFromExternal");
            throw new NetworkException(e);
        } finally {
            closeInputStream(ois);
        }
        // Reached only after a successful read; objectRead can still be null if null was the value
        // that was serialized.
        return objectRead;
    }

    /**
     * Reads one serialized object from fileName under the app's internal files directory and
     * returns null when the file is absent. It pairs with writeInternalObject, which writes the
     * plain object with no encryption layer.
     */
    public static Object readInternalObject(Context context, String fileName) throws NetworkException {
        Object objectRead = null;
        final File baseDir = context.getFilesDir();
        final File file = new File(baseDir, fileName);
        Logger.debug(TAG, "readFromInternal-1: " + file.exists() + " " + fileName);
        if (!file.exists()) {
            return null;
        }


        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            objectRead = ois.readObject();
            Logger.debug(TAG, "readFromInternal0: " + objectRead);
        } catch (InvalidClassException e) {
            // InvalidClassException means a stored class no longer matches the loaded one, for
            // example after a changed serialVersionUID. The cache info is cleared and null is
            // returned, so callers handle this like a missing file instead of an error.
            Logger.error(TAG, "readFromInternal0", e);
            CacheInfoDao.clearCacheInfo();
            return null;
        } catch (StreamCorruptedException e) {
            // The remaining failures are wrapped in NetworkException; the numbered log messages
            // tell the branches apart.
            Logger.debug(TAG, "readFromInternal1");
            throw new NetworkException(e);
        } catch (FileNotFoundException e) {
            Logger.debug(TAG, "readFromInternal2");
            throw new NetworkException(e);
        } catch (IOException e) {
            Logger.debug(TAG, "readFromInternal3");
            throw new NetworkException(e);
        } catch (ClassNotFoundException e) {
            Logger.debug(TAG, "readFromInternal4");
            throw new NetworkException(e);
        } finally {
            closeInputStream(ois);
        }
        return objectRead;
    }

    /**
     * Serializes s to the file at fileName, creating it when absent. With encrypted set, the
     * ObjectOutputStream opened here is passed to writeEncrypted, which adds its own cipher and
     * object-stream layers on top; readExternalObject must be called with the same flag to reverse
     * them. Checked failures become RequestException.
     */
    public static void writeExternalObject(Context context, String fileName, Serializable s, boolean encrypted) throws RequestException {
        final File file = new File(fileName);
        ObjectOutputStream oos = null;
        try {
            if (!file.exists()) {
                // A false result from createNewFile becomes a RequestException naming the absolute
                // path, before any stream is opened.
                if (!file.createNewFile()) {
                    Logger.debug(TAG, "saveToExternal: " + fileName);
                    throw new RequestException("CANNOT CREATE EXTERNAL FILE " + file.getAbsolutePath());
                }
            }
            // FileOutputStream truncates existing content, so each call replaces the previous
            // object instead of appending to it.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            if (encrypted) {
                writeEncrypted(s, oos);
            } else {
                oos.writeObject(s);
            }
        } catch (FileNotFoundException e) {
            throw new RequestException(e);
        } catch (IOException e) {
            throw new RequestException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RequestException(e);
        } catch (InvalidKeyException e) {
            throw new RequestException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RequestException(e);
        } catch (NoSuchPaddingException e) {
            throw new RequestException(e);
        } finally {
            closeOutputStream(oos);
        }
    }

    /**
     * Serializes object to fileName under the internal files directory, replacing any earlier
     * content; read it back with readInternalObject. The parameter type does not force the object
     * to be Serializable, so a non-serializable value surfaces as NotSerializableException wrapped
     * in RequestException.
     */
    public static void writeInternalObject(Context context, String fileName, Object object) throws RequestException {
        final File baseDir = context.getFilesDir();
        final File file = new File(baseDir, fileName);
        ObjectOutputStream oos = null;

        try {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    Logger.debug(TAG, "saveToInternal0: " + fileName);
                    throw new RequestException("CANNOT CREATE INTERNAL FILE " + file.getAbsolutePath());
                }
            }
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(object);
        } catch (FileNotFoundException e) {
            throw new RequestException(e);
        } catch (IOException e) {
            throw new RequestException(e);
        } finally {
            closeOutputStream(oos);
        }
    }

    /**
     * Close helpers: each one ignores null, so callers can pass a stream that was never opened,
     * and logs instead of throwing, so a failed close in a finally block cannot hide the original
     * exception.
     */
    public static void closeChannel(FileChannel ch) {
        if (ch != null) {
            try {
                ch.close();
            } catch (IOException e) {
                Logger.error("TAG_GENERIC", e);
            }
        }
    }


    public static void closeReader(Reader r) {
        if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
                Logger.error("TAG_GENERIC", e);
            }
        }
    }


    public static void closeInputStream(InputStream r) {
        if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
                Logger.error("TAG_GENERIC", e);
            }
        }
    }

    /**
     * Builds the full path of pre_database.sqlite inside the app's databases directory, the same
     * directory that getDatabaseDirectory returns.
     */
    public static String getPreDatabasePath(Context context) {
        String path;
        // From API level 17 on, the data directory comes from ApplicationInfo.dataDir; older
        // builds fall back to a path assembled from the package name.
        if (Build.VERSION.SDK_INT >= 17) {
            path = context.getApplicationInfo().dataDir + "/databases/pre_database.sqlite";
        } else {
            path = "/data/data/" + context.getPackageName() + "/databases/pre_database.sqlite";
        }
        return path;
    }

    /**
     * Returns the databases directory with a trailing slash so a file name can be appended
     * directly, for example dataDir + "/databases/" + "x.sqlite".
     */
    public static String getDatabaseDirectory(Context context) {
        String path;
        if (Build.VERSION.SDK_INT >= 17) {
            path = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            path = "/data/data/" + context.getPackageName() + "/databases/";
        }
        return path;
    }


    /**
     * Recursively copies srcFile to dstFile. A directory is recreated and each child is copied by
     * a recursive call, while a regular file is streamed in 2048-byte chunks. A missing srcFile
     * does nothing and raises no error. In the directory branch, input and output stay null, so
     * the finally block only closes streams that were opened for a single file.
     */
    public static void copyDirectory(File srcFile, File dstFile) throws IOException {
        final int FILE_COPY_BUFFER = 2048;
        InputStream input = null;
        OutputStream output = null;
        try {
            if (srcFile.exists()) {
                if (srcFile.isDirectory()) {
                    if (!dstFile.exists()) {
                        // mkdir creates one level only, and its result is not checked; the
                        // recursion visits parents before children, so deeper levels are created
                        // in order.
                        dstFile.mkdir();
                    }
                    // list() returns null on an I/O error, and then the children are skipped
                    // without any error.
                    String[] children = srcFile.list();
                    if (children != null) {
                        for (String aChildren : children) {
                            File dst = new File(dstFile, aChildren);
                            copyDirectory(new File(srcFile, aChildren), dst);
                        }
                    }
                } else {
                    input = new FileInputStream(srcFile);
                    output = new FileOutputStream(dstFile);

                    int length;
                    byte[] buffer = new byte[FILE_COPY_BUFFER];
                    // The loop ends when read returns -1; read returns 0 only for an empty buffer,
                    // which cannot occur with this fixed size.
                    while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            closeInputStream(input);
            closeOutputStream(output);
        }
    }


    /**
     * Swaps the extension when at most three characters follow the last dot, and otherwise appends
     * a new one. For "report.pdf", dotPos is 6 and length is 10 - 6 = 4, so with "png" the result
     * is "report.png"; for "photo.jpeg" the length is 5, so the result is "photo.jpeg.png".
     */
    public static String replaceExtension(String fileName, String newExtension) {
        int dotPos = fileName.lastIndexOf(".");
        // The count includes the dot itself, so ".pdf" gives 4. With no dot it equals the name
        // length plus 1, but the dotPos != -1 test already rules that case out.
        int length = fileName.length() - fileName.lastIndexOf(".");
        if (dotPos != -1 && length < 5) {
            fileName = fileName.substring(0, fileName.lastIndexOf(".") + 1);
        }
        else
        {
            fileName += ".";
        }
        fileName += newExtension;
        return fileName;
    }

    /**
     * Returns everything up to and including the last '/', so "a/b/c.txt" gives "a/b/"; a name
     * without a slash gives an empty result. Only '/' is treated as a separator.
     */
    public static String getParentPath(String fileName) {
        int pos = fileName.lastIndexOf("/");
        if (pos == -1) {
            return "";
        }
        fileName = fileName.substring(0, fileName.lastIndexOf("/") + 1);
        return fileName;
    }

    /**
     * Returns the part after the last '/', optionally without the text from the last dot on, so
     * "dir/name.tar.gz" without its extension gives "name.tar". When there is no slash, posSlash
     * is -1 and the name starts at index 0.
     */
    public static String getFileName(String filePath, boolean withExtension) {
        String name;
        int posDot = filePath.lastIndexOf(".");
        int posSlash = filePath.lastIndexOf("/");
        if (withExtension) {
            name = filePath.substring(posSlash + 1, filePath.length());
        }
        else {
            // The dot only counts if it comes after the last slash: for "dir.v2/file", posDot is 3
            // and posSlash is 6, so the whole tail "file" is kept.
            name = filePath.substring(posSlash+1, posDot > posSlash ? posDot : filePath.length());
        }

        return name;
    }

    /**
     * Flushes before closing so that buffered bytes reach the underlying stream; an IOException
     * from either call is logged.
     */
    public static void closeOutputStream(OutputStream os) {
        if (os != null) {
            try {
                os.flush();
                os.close();
            } catch (IOException e) {
                Logger.error("TAG_GENERIC", e);
            }
        }
    }

    /**
     * Writes the whole array to path in 1024-byte chunks, replacing existing content. Each chunk
     * passes through the ByteArrayOutputStream, is written to the file, and the buffer is then
     * reset, so it never holds more than one chunk. The method is declared to throw Exception, so
     * callers must handle that broad type.
     */
    public static void writeBytesToPath(final byte[] byteArrayImage, final String path) throws Exception {
        ByteArrayInputStream is = new ByteArrayInputStream(byteArrayImage);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        FileOutputStream fos = new FileOutputStream(new File(path));

        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
            fos.write(os.toByteArray());
            os.reset();
        }
        closeOutputStream(fos);
        closeInputStream(is);
    }

    /**
     * Copies src to dst by reading into a direct buffer of 16 * 1024 = 16384 bytes and writing it
     * out through channels built over plain streams; dst is truncated when it is opened. Closing
     * both streams in finally also releases the files behind the channels.
     */
    public static void copyFileChannel(final File src, final File dst) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            final ReadableByteChannel inputChannel = Channels.newChannel(fis);
            final WritableByteChannel outputChannel = Channels.newChannel(fos);
            final ByteBuffer buffer = ByteBuffer.allocateDirect((16 * 1024));
            while (inputChannel.read(buffer) != -1) {
                // prepare the buffer to be drained
                ((Buffer) buffer).flip();
                // write to the channel, may block
                outputChannel.write(buffer);
                // If partial transfer, shift remainder down
                // If buffer is empty, same as doing clear()
                buffer.compact();
            }
            // EOF will leave buffer in fill state
            ((Buffer) buffer).flip();
            // make sure the buffer is fully drained.
            while (buffer.hasRemaining()) {
                outputChannel.write(buffer);
            }
        } finally {
            closeInputStream(fis);
            closeOutputStream(fos);
        }
    }

    /**
     * Deletes f and, for a directory, all of its contents depth-first, since File.delete fails on
     * a non-empty directory. The result reflects only the deletion of f: a child that could not be
     * removed keeps f in place and yields false. A path that does not exist returns false.
     */
    public static boolean deleteRecursively(File f)
    {
        if (f.exists())
        {
            if (f.isDirectory())
            {
                // listFiles returns null when the directory cannot be read, and then only the
                // final delete is attempted.
                File[] files = f.listFiles();
                if (files != null)
                {
                    for (File file : files)
                        deleteRecursively(file);
                }
            }
            return f.delete();
        }
        return false;
    }

    /**
     * With keepDirectory set, the method empties the directory and returns true whether or not
     * each child was removed, and returns false for a path that is not a directory. Without
     * keepDirectory, it deletes f and its contents through deleteRecursively. A missing path
     * returns false in both modes.
     */
    public static boolean deleteContents(File f, boolean keepDirectory)
    {
        if (f.exists())
        {
            if (keepDirectory)
            {
                if(f.isDirectory() && f.listFiles() != null) {
                    File[] files = f.listFiles();
                    for (File file : files)
                        deleteRecursively(file);
                    return true;
                }
                else return false;
            }
            else
            {
                return deleteRecursively(f);
            }
        }
        return false;
    }

    /**
     * Reads the whole file into memory through a buffered 1024-byte loop and returns a new array,
     * so memory use grows with the file size; an empty file gives a zero-length array.
     */
    public static byte[] readFileBytes(File f) throws IOException
    {
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(f);
            bis = new BufferedInputStream(fis);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = bis.read(buffer, 0, buffer.length)) != -1)
                baos.write(buffer, 0, read);
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // Closing the ByteArrayOutputStream has no effect on the returned array, which
            // toByteArray copied before the finally block ran.
            closeOutputStream(baos);
            closeInputStream(fis);
            closeInputStream(bis);
        }
    }

    /**
     * Writes bb to f in 1024-byte chunks through a BufferedOutputStream, truncating any earlier
     * content; a zero-length array leaves an empty file.
     */
    public static void writeFileBytes(byte[] bb, File f) throws IOException
    {
        ByteArrayInputStream bais = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(f);
            bos = new BufferedOutputStream(fos);
            bais = new ByteArrayInputStream(bb);
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = bais.read(buffer, 0, buffer.length)) != -1)
                bos.write(buffer, 0, read);

        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // The buffered stream is closed first so that its pending bytes are flushed into fos
            // before fos itself is closed.
            closeOutputStream(bos);
            closeOutputStream(fos);
            closeInputStream(bais);
        }
    }

    /**
     * Extracts every entry of the zip file below unzipDirectory and overwrites files that already
     * exist. checkInsideDirectory validates each target path before anything is created, so an
     * entry named like "../x" makes the call fail with IOException instead of writing outside the
     * directory; entries extracted before that point stay on disk.
     */
    public static void unzipFile(final File file, final String unzipDirectory) throws FileNotFoundException, IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
        ZipEntry zipEntry = null;
        try {
            // getNextEntry positions the stream at the start of the next entry's data and returns
            // null after the last entry.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    // Directory entries only need their folders, and mkdirs also creates missing
                    // parents; its boolean result is not checked.
                    checkInsideDirectory(unzipDirectory, new File((unzipDirectory + "/" + zipEntry.getName()))).mkdirs();
                }
                else {
                    File unzipFile = checkInsideDirectory(unzipDirectory, new File(unzipDirectory, zipEntry.getName()));
                    if ( !unzipFile.exists()) {
                        // Parents are created here as well, because a file entry can come before,
                        // or without, an entry for its directory.
                        if ( !unzipFile.getParentFile().exists()) {
                            unzipFile.getParentFile().mkdirs();
                        }
                        unzipFile.createNewFile();
                    }

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    FileOutputStream fos = new FileOutputStream(unzipFile);
                    int length;
                    byte[] buffer = new byte[1024];
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so this loop copies exactly one entry's bytes.
                    while ((length = zipInputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                        fos.write(os.toByteArray());
                        os.reset();
                    }
                    // closeEntry skips any unread data of this entry so that the next getNextEntry
                    // call starts at the following entry.
                    zipInputStream.closeEntry();
                    closeOutputStream(fos);
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            closeInputStream(fileInputStream);
            closeInputStream(zipInputStream);
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and follows symbolic links, and
     * accepts target only if it equals the base or lies below it. The separator appended to the
     * prefix stops a sibling with the same leading name from passing: with base "/data/out",
     * "/data/outside/f" fails while "/data/out/f" passes.
     */
    private static File checkInsideDirectory(final String directory, final File target) throws IOException {
        String basePath = new File(directory).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry outside target directory: " + target.getPath());
        }
        return target;
    }

    /**
     * Writes data followed by a line separator to fileName inside parentPath, creating missing
     * directories first and replacing any existing file. Errors are logged and swallowed, so
     * callers get no sign when nothing was written.
     */
    public static void writeTextFile(final String data, final String fileName, final String parentPath) {
        final File dir = new File(parentPath);
        // The result of mkdirs is ignored; if the directory still does not exist, the
        // FileOutputStream below fails with FileNotFoundException, which is logged.
        dir.mkdirs();
        final File file = new File(dir, fileName);
        try {
            FileOutputStream stream = new FileOutputStream(file);
            PrintWriter printWriter = new PrintWriter(stream);
            printWriter.println(data);
            printWriter.flush();
            // Closing the PrintWriter already closes stream, so the following close has no further
            // effect.
            printWriter.close();
            stream.close();
        } catch (FileNotFoundException e) {
            Logger.error("TAG_ERROR", e);
        } catch (IOException e) {
            Logger.error("TAG_ERROR", e);
        }
    }

    /**
     * Sorts the array in place by lastModified, oldest first, and returns the same array; null or
     * empty input is returned as it is. Files whose timestamp cannot be read report 0 and so sort
     * to the front.
     */
    public static File[] sortByLastModified(File[] listSubFiles) {
        if (listSubFiles != null && listSubFiles.length > 0) {
            Arrays.sort(listSubFiles, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File o1, File o2) {
                    Long d1 = o1.lastModified();
                    Long d2 = o2.lastModified();

                    // Comparing boxed Long values avoids the overflow that could come from
                    // subtracting two long timestamps and casting the difference to int.
                    return d1.compareTo(d2);
                }
            });
        }
        return listSubFiles;
    }

    /**
     * Null-tolerant wrapper for HttpURLConnection.disconnect, so a finally block can call it even
     * when no connection was opened.
     */
    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Has an empty body and ignores its argument, so a call has no effect.
     */
    public static void noOp(String toSuppress) {
    }
}
