/*
 * Maps each URI to a table through MATCHER and runs the call on the SQLite database youtube.db at
 * version 1, whose two tables are created on first open. Queries register the request URI on the
 * cursor. update, delete and every insert that adds a row call notifyChange on the same URI, which
 * is what lets an observing cursor see writes. A channels/# query is narrowed to that row's _id,
 * and a videos query with no order gets one.
 */
package com.cysatro.laguNatal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The channels and videos of YouTubeContract over SQLite. Every change notifies the table's URI,
 * so the screen's loader reloads its list.
 */
public class YouTubeProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int VIDEOS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        // # matches a numeric segment only, so channels/5 matches CHANNEL and channels/abc matches
        // nothing.
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate stays cheap.
        this.helper = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                // UNIQUE (channel_id, video_id) is the key insert's CONFLICT_REPLACE resolves on.
                // The UNIQUE on a channel's link backs the lookup insert does by hand.
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT, title TEXT,"
                        + " description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT, UNIQUE (channel_id, video_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * channels and channels/# both name the channels table. Any other URI throws
     * IllegalArgumentException, which reaches the caller of query, update, delete or a non-channel
     * insert.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "channels";
            case VIDEOS:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) == CHANNEL) {
            // The caller's selection is replaced: channels/5 queries _id = ? with the argument 5.
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        else if (sortOrder == null && MATCHER.match(uri) == VIDEOS) {
            // The feed's ISO 8601 dates sort as text: newest first.
            sortOrder = "pubdate DESC";
        }
        Cursor cursor = this.helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A channel whose link is already stored is not added again: its row is returned as it is, so
     * its last_update is kept. A video already stored for its channel is replaced.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        long id;
        if (MATCHER.match(uri) == CHANNELS) {
            try (Cursor cursor = db.query("channels", new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    // No row changed, so no notifyChange is sent.
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
            }
            id = db.insertOrThrow("channels", null, values);
        }
        else {
            // REPLACE deletes the clashing row and inserts a new one, so a re-fetched video gets a
            // new _id and loses any column not in values.
            id = db.insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Notifies even when count is 0, so observers reload anyway.
        int count = this.helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = this.helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any URI.
        return null;
    }
}
