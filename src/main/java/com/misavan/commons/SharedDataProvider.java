/*
 * Serves single values from the private "com.misavan.shared.data" preferences through the content
 * provider interface. query treats the selection as a key, returns a one-column cursor named after
 * it, and adds a row only when the key exists. delete and update report 0 rows and insert returns
 * Uri.EMPTY, none of them touching the preferences.
 */
package com.misavan.commons;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public final class SharedDataProvider extends ContentProvider {

    private final String mimeType = "application/json";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(
        Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI, projection, selection arguments and sort order are ignored; the column is named
        // after the selection itself.
        final MatrixCursor cursor = new MatrixCursor(new String[] {
            selection,
        });
        final SharedPreferences sharedPrefs = getContext().getSharedPreferences(
            "com.misavan.shared.data",
            Context.MODE_PRIVATE
        );
        // A missing key yields a zero-row cursor, which PlatformPlugin.loadSharedData turns into
        // an empty string.
        if (sharedPrefs.contains(selection)) {
            cursor.newRow().add(sharedPrefs.getString(selection, ""));
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.EMPTY;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Returns "vnd.android.cursor.item/application/json" for every URI.
        return "vnd.android.cursor.item/" + mimeType;
    }

    public static final class Companion {
        private Companion() {}
    }

    static {
        new Companion();
    }
}
