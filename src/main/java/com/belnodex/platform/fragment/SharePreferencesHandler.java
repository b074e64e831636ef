package com.belnodex.platform.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.db.providers.ProviderUris;
import com.belnodex.platform.util.UrlStringUtils;

import org.json.JSONObject;

import java.util.Map;

public class SharePreferencesHandler {

    public Bundle handleSharePreferences(final String url) {

        Map<String, String> paramMap = UrlStringUtils.extractQueryParams(url);
        // Only the value column is read, and find returns it through getString(0).
        String[] projection = new String[]{"value"};

        String keyAndPassword[] = new String[2];
        keyAndPassword[0] = paramMap.get("sp_key");
        keyAndPassword[1] = "";

        // A missing sp_password becomes an empty string, so the password argument is never null
        // and records saved without a password match on an empty one.
        if (paramMap.get("sp_password") == null) {
            keyAndPassword[1] = "";
        } else {
            keyAndPassword[1] = paramMap.get("sp_password");
        }

        final ContentResolver resolver = AppContext.getInstance().getApplicationContext().getContentResolver();

        final Cursor result = resolver.query(
                ProviderUris.SharePreferencesUri.CONTENT_URI,
                projection,
                "key = ? AND password = ?",
                keyAndPassword, null);

        String returnValue;
        boolean operationSuccess = false;
        final String action;
        // Existence is decided once from this query, and add, remove and find all branch on it
        // instead of querying again.
        final boolean recordExist = result.getCount() > 0 ? true : false;
        //--------------------ADD OR UPDATE A RECORD: if record exist then update value else add new record--------------------
        if (url.startsWith("platformde://sharePreferences/add?")) {
            action = "add";
            ContentValues keyValue = new ContentValues();
            // The update writes only key and value, so the stored password stays the same, and on
            // success the new value is echoed back.
            if(recordExist){
                keyValue.put("key", paramMap.get("sp_key"));
                keyValue.put("value", paramMap.get("sp_value"));
                //return the number of updated records by the operation
                int updatedRows = resolver.update(ProviderUris.SharePreferencesUri.CONTENT_URI, keyValue, "key = ? AND password = ?", keyAndPassword);
                if (updatedRows > 0) {
                    operationSuccess = true;
                    returnValue = paramMap.get("sp_value");
                } else {
                    returnValue = "undefined";
                }
            } else {
                keyValue.put("key", paramMap.get("sp_key"));
                keyValue.put("value", paramMap.get("sp_value"));
                keyValue.put("password", keyAndPassword[1]);

                // A null Uri from insert means the provider added no row, and this is reported as
                // undefined.
                final Uri updateValueRecord = resolver.insert(ProviderUris.SharePreferencesUri.CONTENT_URI, keyValue);
                if (updateValueRecord == null) {
                    returnValue = "undefined";
                } else {
                    operationSuccess = true;
                    returnValue = paramMap.get("sp_value");
                }
            }
        //---------------------------------------REMOVE A RECORD---------------------------------------
        } else if (url.startsWith("platformde://sharePreferences/remove?")) {
            action = "remove";
            if(recordExist){
                int deletedRows = resolver.delete(ProviderUris.SharePreferencesUri.CONTENT_URI, "key = ? AND password = ?", keyAndPassword);
                if (deletedRows > 0) {
                    operationSuccess = true;
                }
            }
            // Remove never echoes a value, and this empty string is later quoted into an empty
            // JSON string literal.
            returnValue = "";
        //---------------------------------------FIND A RECORD---------------------------------------
        } else if (url.startsWith("platformde://sharePreferences/find?")) {
            action = "find";
            if(recordExist){
                result.moveToFirst();
                returnValue = result.getString(0);
                operationSuccess = true;
            } else {
                returnValue = "undefined";
                operationSuccess = false;
            }
        } else {
            // Any other URL gives an empty action and value, with success left false.
            action = "";
            returnValue = "";
        }

        result.close();

        Bundle jsFunctions = new Bundle();
        // a string literal even when empty (remove), its quotes escaped (a JSON value)
        if( !returnValue.equalsIgnoreCase("undefined")){
            returnValue = JSONObject.quote(returnValue);
        }

        // For example, a find on key theme that returns dark builds
        // callbackSharePreferences("find", "true", "dark", "theme"), while a failed find passes
        // the bare token undefined instead of a quoted string.
        jsFunctions.putString("callbackSharePreferences", "callbackSharePreferences(\"" + action + "\", \"" + operationSuccess + "\", " + returnValue + ", \"" + paramMap.get("sp_key") + "\")");

        // notify script only when requested and the operation succeeded
        if (paramMap.get("sp_notify") != null && paramMap.get("sp_notify").equalsIgnoreCase("true")) {
            if(operationSuccess){
                // The notify call reuses the already quoted returnValue, so it gets the same JSON
                // literal as the main callback.
                jsFunctions.putString("callbackSharePreferencesNotify", "callbackSharePreferencesNotify(\"" + action + "\", \"" + paramMap.get("sp_key") + "\", " + returnValue + ")");
            }
        }
        // The caller always gets the main entry, and gets the notify entry only when sp_notify
        // equals true (ignoring case) and the operation succeeded.
        return jsFunctions;
    }


}
