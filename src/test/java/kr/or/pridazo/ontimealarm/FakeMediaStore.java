/*
 * A ContentProvider registered in place of MediaStore that keeps audio rows in a SQLite database
 * with no file behind it. install() registers it and inserts rows through the app's
 * ContentResolver, which reaches insert(). Queries from the code under test reach query() and run
 * directly on the same table, whatever URI they name.
 */
package kr.or.pridazo.ontimealarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's audio library for the tests: MediaStore's audio table in an in-memory database,
 * answering the queries the app makes.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Created in onCreate, which runs on registration, before any insert or query.
     */
    private SQLiteDatabase db;

    /**
     * Registers the store under MediaStore's authority and adds one file per {name, path,
     * dateModified}; returns the content URIs in that order.
     */
    public static Uri[] install(String[]... files) {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, files[i][0]);
            values.put(MediaStore.Audio.Media.DATA, files[i][1]);
            // The third entry of each file must parse as a long, or NumberFormatException ends the
            // install.
            values.put(MediaStore.Audio.Media.DATE_MODIFIED, Long.parseLong(files[i][2]));
            uris[i] = RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        return uris;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The column names match the MediaStore.Audio.Media constants that install() writes.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order pass straight to SQLite; the URI is
        // ignored.
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the URI passed in, which gives the content URI install()
        // returns for that file.
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // delete and update change nothing and report zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
