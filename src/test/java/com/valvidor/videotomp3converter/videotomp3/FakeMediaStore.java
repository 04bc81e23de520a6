/*
 * Stands in for the platform MediaStore under Robolectric so that the app's queries run against
 * real SQL. It is installed on MediaStore.AUTHORITY, and add fills one in-memory table. Queries,
 * deletes and updates on the video, audio or files URIs all reach that table, narrowed by
 * media_type. insert through the resolver stores nothing, so add is the only way to put rows in.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * A small MediaStore for tests (Robolectric has none): one table of files, seen through the
 * video, audio and files URIs, answering the app's selections and sort orders with SQLite.
 */
public final class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;
    /**
     * Static, so date_added keeps rising across every store made in one process; add increments it
     * before use, so the first file gets 1001.
     */
    private static long clock = 1000;

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, which is dropped along with the provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _data TEXT, _display_name TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, _size INTEGER, date_added INTEGER, datetaken INTEGER,"
                + " duration INTEGER, bucket_display_name TEXT, album_id INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
        return true;
    }

    /** Adds a file as a device's scanner would, newer than every file added before it. */
    public long add(File file, boolean audio, String artist) {
        ContentValues values = new ContentValues();
        String name = file.getName();
        // 2 and 3 are MediaStore's audio and video media types, which where() filters on.
        values.put("media_type", audio ? 2 : 3);
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        // The title is the name without its extension; a name with no dot would make substring
        // throw.
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        values.put("title_key", name.toLowerCase());
        values.put("artist", artist);
        values.put("_size", file.length());
        values.put("date_added", ++clock);
        values.put("datetaken", clock);
        // The duration comes from ffprobe in milliseconds, for example 8.0 s gives 8000. A file
        // ffprobe cannot read fails TestMedia's run with an AssertionError, and it is stored as 0.
        try {
            values.put("duration", Math.round(TestMedia.duration(file) * 1000));
        } catch (AssertionError notMedia) {
            values.put("duration", 0);
        }
        values.put("bucket_display_name", file.getParentFile().getName());
        values.put("is_music", audio ? 1 : 0);
        return db.insert("files", null, values);
    }

    /**
     * The URI path picks the media type, and "1" matches every row for other URIs. The caller's
     * selection is wrapped in parentheses so that an OR in it cannot escape the type filter: a
     * video URI with "title LIKE ?" gives "media_type = 3 AND (title LIKE ?)".
     */
    private static String where(Uri uri, String selection) {
        String path = uri.getPath();
        String type = path.contains("/video/") ? "media_type = 3" : path.contains("/audio/") ? "media_type = 2" : "1";
        return selection == null ? type : type + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned, so rows enter only through add.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args);
    }
}
