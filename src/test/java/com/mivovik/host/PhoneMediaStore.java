/*
 * Backs a content provider with an in-memory SQLite database. install registers the provider, and
 * onCreate then makes the audio and albums tables. addSong fills both tables and tells
 * ShadowMediaPlayer the duration of the file path it stores. query maps the two recognised URIs
 * onto the tables and passes the rest of the arguments straight to SQLite. insert, delete and
 * update throw, so only addSong writes.
 */
package com.mivovik.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's media store (authority "media"): the audio files on the device, in the tables the
 * system keeps, answering the app's queries on its audio and album URIs. Each song's file plays for
 * the song's duration.
 */
public class PhoneMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /** Puts the media store on the phone, empty. */
    public static PhoneMediaStore install() {
        // Creating the provider runs onCreate, so the tables exist before the first addSong.
        return Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives only as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER,"
                + " album TEXT, album_id INTEGER, _data TEXT, duration INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT)");
        return true;
    }

    /** Adds a music file; artists and albums get their ids on first sight, as the store does. */
    public PhoneMediaStore addSong(String artist, String album, String title, int durationMs) {
        // Albums are matched by name alone, so the same album name under another artist reuses the
        // first album's id.
        long albumId = idOf("albums", "album", album);
        if (albumId < 0) {
            ContentValues row = new ContentValues();
            row.put("album", album);
            row.put("artist", artist);
            // The new rowid becomes album_id; on the empty table the first album gets 1.
            albumId = db.insert("albums", null, row);
        }
        // An existing artist's id is taken from any of that artist's songs already in audio.
        long artistId = idOf("audio", "artist", artist);
        if (artistId < 0) {
            // A new artist gets the distinct-artist count plus one: with A and B present, C gets
            // 3, and each new artist adds exactly one name, so ids never repeat.
            artistId = 1 + queryLong("SELECT COUNT(DISTINCT artist) FROM audio");
        }
        // The same path is stored as _data and used as the player's data source, which ties a song
        // row to its playback duration.
        String path = "/sdcard/Music/" + artist + "/" + album + "/" + title + ".mp3";
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("artist", artist);
        row.put("artist_id", artistId);
        row.put("album", album);
        row.put("album_id", albumId);
        row.put("_data", path);
        row.put("duration", durationMs);
        row.put("is_music", 1);
        db.insert("audio", null, row);
        // The song plays for durationMs with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return this;
    }

    private long idOf(String table, String column, String value) {
        // Artist ids are read from audio's artist_id column, and album ids from the albums _id.
        String key = table.equals("audio") ? "artist_id" : "_id";
        Cursor c = db.query(table, new String[] {key}, column + " = ?", new String[] {value}, null, null, null);
        try {
            // -1 means the value is absent, which callers test with < 0.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private long queryLong(String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            // COUNT always yields exactly one row, so the moveToFirst result is not checked.
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** content://media/external/audio/media and .../audio/albums. */
    private String table(Uri uri) {
        // Only the segment count and the second and last segments are checked, so
        // internal/audio/albums also maps to albums, while an item URI such as .../media/5 throws.
        if (uri.getPathSegments().size() == 3 && uri.getPathSegments().get(1).equals("audio")) {
            String last = uri.getLastPathSegment();
            if (last.equals("media")) {
                return "audio";
            }
            if (last.equals("albums")) {
                return "albums";
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order pass through unchanged, with no grouping.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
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
