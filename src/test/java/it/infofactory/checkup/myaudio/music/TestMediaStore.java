/*
 * Serves music queries from a SQLite database held only in memory, which onCreate must build
 * before addSong, addGenre or query run. Tests seed rows through addSong and addGenre; query maps
 * the URI path onto a table, turning a genre-members path into a genre_id filter on audio.
 */
package it.infofactory.checkup.myaudio.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The phone's media library for the tests: music rows, genres with their members and albums, in
 * an in-memory database, at MediaStore's authority and paths.
 */
public class TestMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                + " album_id INTEGER, is_music INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_art TEXT)");
        return true;
    }

    public void addSong(long id, String title, String artist, String album, int albumId, boolean music, long genreId) {
        db.execSQL("INSERT INTO audio VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[] {id, title, artist, album, albumId, music ? 1 : 0, genreId});
        // INSERT OR IGNORE keeps one albums row per album id, so songs on the same album share it;
        // the art path derives from the id, e.g. album 4 gets /art/4.
        db.execSQL("INSERT OR IGNORE INTO albums VALUES (?, ?)", new Object[] {albumId, "/art/" + albumId});
    }

    public void addGenre(long id, String name) {
        db.execSQL("INSERT INTO genres VALUES (?, ?)", new Object[] {id, name});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments(); // external, audio, media|genres|albums[, id, members]
        // Five segments, as external/audio/genres/7/members, mean a genre's members; segment 3
        // ("7") binds to the genre_id placeholder.
        if (path.size() == 5) {
            // Parentheses keep an OR in the caller's selection from escaping the genre filter.
            String where = "genre_id=" + "?" + (selection == null ? "" : " AND (" + selection + ")");
            return db.query("audio", projection, where, new String[] {path.get(3)}, null, null, sortOrder);
        }
        // Segment 2 names the table, with media read as audio; fewer than three segments throws.
        String table = path.get(2).equals("media") ? "audio" : path.get(2);
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public void shutdown() {
        db.close();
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
