/*
 * Serves one file, profilePic.jpg in the app's files folder, to other apps by content URI so they
 * can read or write it. Queries, inserts, deletes and updates do nothing and answer null or 0.
 */
package com.rallelin.ceuteh.Util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera write the profile photo into the app's files folder when there is no external
 * storage (RegisterActivity uses the same file).
 */
public class InternalStorageContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.rallelin.ceuteh.provider/profilePic.jpg");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every URI maps to the same file, whatever its path.
        File file = new File(getContext().getFilesDir(), "profilePic.jpg");
        // The mode string, such as "r" or "rw", is turned into open flags; a missing file opened
        // read-only throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
