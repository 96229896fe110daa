/*
 * Stand-in for the food database app's content provider (authority
 * com.rarepebble.dietdiarydb.provider). On a phone another app provides it; here it is a small
 * in-memory SQLite database built from the data file foods.sql beside this class, and it answers
 * the projection, selection, arguments and sort order it is given on the tables foods, weights
 * and nutrients. The start command and the tests register it with Robolectric.
 */
package com.rarepebble.dietdiarydb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class FoodDatabaseProvider extends ContentProvider {
    public static final String AUTHORITY = "com.rarepebble.dietdiarydb.provider";
    private static final List<String> TABLES = Arrays.asList("foods", "weights", "nutrients");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        try (InputStream in = FoodDatabaseProvider.class.getResourceAsStream("foods.sql")) {
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String statement : script.split(";\\s*\n")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read foods.sql", e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getLastPathSegment();
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The food database is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The food database is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The food database is read-only");
    }
}
