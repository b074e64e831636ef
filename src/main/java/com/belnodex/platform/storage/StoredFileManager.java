/*
 * Reads and writes serialized objects in app-internal files through FsUtils. It records in the
 * private belnoDexSharedPrefsName preferences which filenames hold the structure, the structure
 * for update, pdeip and messages. Callers store an object with writeObject and then save its
 * filename with the matching setter, so later reads can locate it. isInitialized reports whether
 * the config file and the file named by the structureFilename key both read back as non-null.
 */
package com.belnodex.platform.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.RequestException;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.model.dto.config.ConfigDto;
import com.belnodex.platform.model.dto.structure.StructureDto;

/**
 * Static helpers for the internal object files and for the filenames kept in the
 * belnoDexSharedPrefsName preferences.
 */
public final class StoredFileManager {

   /**
    * Returns false when no structure filename is saved, when either read yields null, or when
    * either read throws NetworkException. The config is read from the literal filename
    * configFilename, not from a name looked up in preferences.
    */
   public static boolean isInitialized(Context context) {
      String strcutureFilename = getStructureFilename(context);
      
      if (strcutureFilename == null) {
         return false;
      }
      
      try {
         ConfigDto config = readObject(context, "configFilename", ConfigDto.class);
         StructureDto structure = readObject(context, strcutureFilename, StructureDto.class);
         
         return config != null && structure != null;
      } catch (NetworkException e) {}
      
      // Reached only after a NetworkException from one of the reads; the exception is swallowed
      // and the result is false.
      return false;
   }
   
   /**
    * Returns null when FsUtils returns null; otherwise it casts to clazz, which throws
    * ClassCastException if the stored object has another type.
    */
   public static <T> T readObject(Context context, String filename, Class<T> clazz) throws NetworkException{
      Object obj = FsUtils.readInternalObject(context, filename);
      
      if (obj == null) {
         return null;
      } else {
         return clazz.cast(obj);
      }
   }

   /**
    * Reads from the saved structure filename using a plain cast instead of readObject; if no
    * filename is saved, null is passed on to FsUtils.
    */
   public static StructureDto loadStructure(Context context) throws NetworkException{
		StructureDto tmp = (StructureDto) FsUtils.readInternalObject(context, getStructureFilename(context));

		if(tmp == null) {
			return null;
		}else {
			return tmp;
		}
	}

	/**
	 * Reads a structure from the given filename instead of the one saved in preferences.
	 */
	public static StructureDto loadStructureFrom(Context context, String filename) throws NetworkException {
		return readObject(context, filename, StructureDto.class);
	}
	
	/**
	 * Returns null until setStructureFilename has stored a value.
	 */
	public static String getStructureFilename(Context context) {
      SharedPreferences prefs = context.getSharedPreferences("belnoDexSharedPrefsName", Context.MODE_PRIVATE);    
      return prefs.getString("structureFilename", null);
	}
	
   /**
    * Reads the structureForUpdateFilename key and returns null when nothing is stored there.
    */
   public static String getStructureForUpdateFilename(Context context) {
      SharedPreferences prefs = context.getSharedPreferences("belnoDexSharedPrefsName", Context.MODE_PRIVATE);    
      return prefs.getString("structureForUpdateFilename", null);
   }

   /**
    * Any failure surfaces as the RequestException declared by FsUtils.writeInternalObject.
    */
   public static void writeObject(Context context, String filename, Object obj) throws RequestException {
      FsUtils.writeInternalObject(context, filename, obj);
   }

   public static void setStructureFilename(Context context, String filename) {
      SharedPreferences prefs = context.getSharedPreferences("belnoDexSharedPrefsName", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // commit writes synchronously, so a getStructureFilename call made right afterwards sees the
      // new name.
      editor.putString("structureFilename", filename).commit();
   }
   
   /**
    * Stores the name under the pdeipFilename key in the same preferences file, where
    * getPdeipFilename reads it back.
    */
   public static void setPdeipFilename(Context context, String filename) {
      SharedPreferences prefs = context.getSharedPreferences("belnoDexSharedPrefsName", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pdeipFilename", filename).commit();
   }
   
   public static String getPdeipFilename(Context context) {
      SharedPreferences prefs = context.getSharedPreferences("belnoDexSharedPrefsName", Context.MODE_PRIVATE);    
      return prefs.getString("pdeipFilename", null);
   }
   
   /**
    * Stores the name under the messagesFilename key, where getMessagesFilename reads it back.
    */
   public static void setMessagesFilename(Context context, String filename) {
      SharedPreferences prefs = context.getSharedPreferences("belnoDexSharedPrefsName", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("messagesFilename", filename).commit();
   }
   
   /**
    * Returns null until setMessagesFilename has stored a value.
    */
   public static String getMessagesFilename(Context context) {
      SharedPreferences prefs = context.getSharedPreferences("belnoDexSharedPrefsName", Context.MODE_PRIVATE);    
      return prefs.getString("messagesFilename", null);
   }
}
