/*
 * A content provider that stands in for the media store: insert maps a new item uri to a file
 * under the cache folder, built from the item's relative path and display name, and openFile opens
 * that file. Queries, deletes and updates do nothing, and every type is reported as audio/mpeg.
 * The static files map lets tests see where each inserted item went.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's media store, which Robolectric lacks: a row per inserted item, its file in the
 * item's relative path under the app's cache folder.
 */
public class MediaStoreHost extends ContentProvider {

    /**
     * Static so tests can read it directly; it is shared by every instance and cleared whenever a
     * provider is created.
     */
    static final Map<Uri, File> files = new HashMap<>();

    @Override
    public boolean onCreate() {
        files.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The folders are made here so that opening the item for writing can create the file.
        file.getParentFile().mkdirs();
        // Ids come from the map's size plus one, so the first insert gets /1 and the second /2;
        // nothing removes entries, so ids never repeat.
        Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
        files.put(item, file);
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri);
        // An unknown or never-inserted uri fails as a missing file.
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Any query gets a null cursor.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
