/*
 * Forwards credential and key-value storage to a CredentialStore built in the constructor: each
 * method makes one store call, and any checked exception it declares comes from that call.
 * Credentials are handled as a unit through saveEntry, getEntry, hasCredentials and clear; extra
 * data by key through saveAll, getString and reset; and generic values through put, get and
 * remove.
 */
package com.belnodex.platform.callback3;

import android.content.Context;

import com.belnodex.platform.errors.RequestException;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.StorageException;
import com.belnodex.platform.credentials.Credentials;
import com.belnodex.platform.credentials.CredentialStore;

import java.util.Map;

/**
 * This class is responsible for saving credentials.
 */
public class StorageManager {
    /**
     * One store per manager, shared by every method.
     */
    private CredentialStore storage;
    private Context context;

    protected StorageManager(Context context) {
        this.context = context;
        storage = new CredentialStore(context);
    }

    public void saveEntry(Credentials credentials) throws StorageException {
        storage.saveCredentials(credentials);
    }

    public void saveAll(Map<String, String> params) {
        storage.saveExtraData(params);
    }

    public void put(String key, Object object) throws RequestException {
        storage.putValue(key, object);
    }

    public Object get(String key) throws NetworkException {
        return storage.getValue(key);
    }

    public Credentials getEntry() throws StorageException {
        return storage.loadCredentials();
    }

    public String getString(String key) {
        return storage.getExtraData(key);
    }

    public boolean hasCredentials() {
        return storage.hasCredentials();
    }

    /**
     * Goes only to clearCredentials; reset is the call for extra data.
     */
    public void clear() {
        storage.clearCredentials();
    }

    public void remove(String key) {
        storage.removeValue(key);
    }

    public void reset() {
        storage.clearExtraData();
    }
}
