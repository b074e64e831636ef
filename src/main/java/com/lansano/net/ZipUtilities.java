/*
 * Extracts ZIP archives from a file into a folder, and decides whether a local file is older than
 * a given timestamp. Both unpack methods open destFolder + name, stream each entry through a
 * 1024-byte buffer, and resolve every entry name through entryFile, which rejects entries whose
 * canonical path falls outside the destination. They differ in directory handling: unpackZip
 * creates only the entry's own folder, while unpackZipCreatingDirs creates any missing parents
 * too.
 */
package com.lansano.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtilities {

	/**
	 * The destination is concatenated directly with the entry name, so destFolder must end with a
	 * separator, e.g. "/data/out/" plus "a/b.txt". An entry whose canonical path is neither the
	 * destination nor below it, such as "../x", raises IOException, which ends extraction with
	 * false. An empty destFolder is compared against the current directory.
	 */
	private static File entryFile(String destFolder, String entryName) throws IOException {
		String base = new File(destFolder.isEmpty() ? "." : destFolder).getCanonicalPath();
		File target = new File(destFolder + entryName);
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(base) && !targetPath.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException("Zip entry outside destination folder: " + entryName);
		return target;
	}

	/**
	 * Returns true when a fresh copy is needed: a null or empty path, a missing file, any error,
	 * or a timeStamp more than one second past the file's last-modified time. With lastModified
	 * 5000 ms, a timeStamp of 6000 gives false and 6001 gives true.
	 */
	public static boolean needToLoad(String localPathname, long timeStamp) {
		try {
			if(localPathname != null && !localPathname.isEmpty()) {
				File file = new File(localPathname);
				if(!file.exists())
					return true;
				
				long localLastModified = file.lastModified();
				return  (timeStamp > localLastModified + 1000) ? true : false;
			} else 
				return true;
		} catch (Throwable th) {
			DebugLog.logError("Utilities.needToLoad", 4, th);
			return true;
		}
		
	}
	
	/**
	 * Returns true only after every entry is written; any failure is logged and yields false, with
	 * the finally block closing whichever streams were opened. Entries written before a failure
	 * stay on disk.
	 */
	public static boolean unpackZip(String destFolder, String name){
		
	     InputStream is = null;
	     ZipInputStream zis = null;
	     FileOutputStream fos = null;
	     
	     try {
	         is = new FileInputStream(destFolder + name);
	         zis = new ZipInputStream(new BufferedInputStream(is));          
	         ZipEntry entry;
	         String zipName;
	         
	         while((entry = zis.getNextEntry()) != null) {
	        	 ByteArrayOutputStream baos;
	        	 byte[] buffer = new byte[1024];
	        	 int len = 0;
	        	 
	        	 if(entry.isDirectory()){
	        		 // mkdir creates only the final folder level; file entries rely on their
	        		 // folders already existing.
	        		 entryFile(destFolder, entry.getName()).mkdir();
	        	 } else{
	        		 zipName = entry.getName();
		             fos = new FileOutputStream(entryFile(destFolder, zipName));
					
					 while(true){
						 baos = new ByteArrayOutputStream();
						 len = 0;
						
	 					 len = zis.read(buffer);
	 					 if(len != -1){
	 						 baos.write(buffer, 0, len);
	 						 fos.write(baos.toByteArray());
	 						 baos.reset();
	 					 } else break;
	 				}
	 				fos.close();
	        	 }
	        	 // Closing the entry moves the stream on to the next entry.
	        	 zis.closeEntry();
	         }
	     
	         zis.close();
	         is.close();
	         return true;
	     } catch(Throwable e) {
	    	 
	        DebugLog.logError("Utility.unpackZip", 1, e);
	     } finally {
	    	 if(fos != null){
	    		 try {
	    			 fos.close();
	    		 }catch (Throwable th) {
	    	    	 DebugLog.logError("Utility.unpackZip", 1, th);
	    	     }
	    	 }
	    	 if(zis != null){
	    		 try {
	    			 zis.close();
	    		 }catch (Throwable th) {
		    		 DebugLog.logError("Utility.unpackZip", 1, th);
	    		 }
	    	 }
	    	 if(is != null){
	    		 try {
	    			 is.close();
	    		 }catch (Throwable th) {
		    		 DebugLog.logError("Utility.unpackZip", 1, th);
	    		 }
	    	 }
	     }
	     
	     return false;
	}
	
	
	/**
	 * Follows the same contract as unpackZip, but directory entries are created with all their
	 * parents and each file's parent folder is created before the file is opened, so archives
	 * without explicit directory entries also extract.
	 */
	public static boolean unpackZipCreatingDirs(String destFolder, String name){
		byte[] buffer = new byte[1024];
		InputStream is = null;
	    ZipInputStream zis = null;
	    FileOutputStream fos = null;
	     
	    try {
	         is = new FileInputStream(destFolder + name);
	         zis = new ZipInputStream(new BufferedInputStream(is));          
	        
	         while(true) {
	        	 ZipEntry entry = zis.getNextEntry();
	        	 if (entry == null)
	        		 break;
	        	 String zipName = entry.getName();
	        	 File newFile = entryFile(destFolder, zipName);	        	 
	        	 if (entry.isDirectory()) {
	        		 newFile.mkdirs();
	        		 zis.closeEntry();
	        		 continue;
	        	 }
	        	 // The parent is taken from the checked target file, so the folders created here
	        	 // also lie inside the destination.
	        	 File newDir = new File(newFile.getParent());
	        	 newDir.mkdirs();
	        	 
	        	 ByteArrayOutputStream baos = new ByteArrayOutputStream();
	     		 int len = 0;
	     		 zipName = entry.getName();
	             fos = new FileOutputStream(newFile);
	             while(true){
					 len = zis.read(buffer);
					 if(len != -1){
						 baos.write(buffer, 0, len);
						 fos.write(baos.toByteArray());
						 baos.reset();
					 } else break;
				 }
				fos.close();
	         
	             zis.closeEntry();
	         }
	     
	         zis.close();
	         is.close();
	         return true;
	     } catch(Throwable e) {
	    	 
	        DebugLog.logError("Utility.unpackZip", 1, e);
	     } finally {
	    	 if(fos != null){
	    		 try {
	    			 fos.close();
	    		 }catch (Throwable th) {
	    	    	 DebugLog.logError("Utility.unpackZip", 1, th);
	    	     }
	    	 }
	    	 if(zis != null){
	    		 try {
	    			 zis.close();
	    		 }catch (Throwable th) {
		    		 DebugLog.logError("Utility.unpackZip", 1, th);
	    		 }
	    	 }
	    	 if(is != null){
	    		 try {
	    			 is.close();
	    		 }catch (Throwable th) {
		    		 DebugLog.logError("Utility.unpackZip", 1, th);
	    		 }
	    	 }
	     }
	     
	     return false;
	}

	
}
