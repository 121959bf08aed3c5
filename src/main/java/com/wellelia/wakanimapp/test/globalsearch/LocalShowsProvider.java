/*
 * Read-only provider. query hands the first selection argument to the database helper and returns
 * its cursor, ignoring uri, projection, selection and sortOrder. Every write method throws.
 */
package com.wellelia.wakanimapp.test.globalsearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.database.WelleliaDatabaseHelper;

/**
 * Serves the local_shows rows as search suggestions (res/xml/searchable). The search framework
 * passes the typed text as the only selection argument; the rows already carry the suggestion
 * columns, and showId becomes the last segment of the suggestion's intent data.
 */
public class LocalShowsProvider extends ContentProvider {

    /**
     * Has to match the authority declared for this provider, or lookups by this string will not
     * reach it.
     */
    public static final String AUTHORITY = "com.wellelia.wakanimapp.test.globalsearch";

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database helper is fetched on each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null or empty selectionArgs throws here, so callers must always pass the query text.
        return WelleliaDatabaseHelper.getInstance(getContext()).getLocalShowByQuery(selectionArgs[0]);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
