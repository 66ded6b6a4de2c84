/*
 * A singleton SQLiteOpenHelper over one table that maps each package name to one install event
 * URL. Callers must call openCache before any add, get or delete, because those use the database
 * field it sets. closeCache closes the helper's database afterwards. ServerRequestTask writes
 * rows, and rows are read and removed by package or by URL.
 */
package c1x.lib.adhive.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Caches the install event URL of each advertised package until its install is tracked.
 */
public final class CacheUtil extends SQLiteOpenHelper {

    /**
     * Shared by every caller and built from the application context, so the singleton does not
     * keep an Activity alive.
     */
    private static CacheUtil instance;
    private SQLiteDatabase database;

    private CacheUtil(Context context) {
        // The database has a fixed file name and version 1. onCreate runs only when that file does
        // not yet exist.
        super(context, "c1x_adhive_cache.db", null, 1);
    }

    public static synchronized CacheUtil getInstance(Context context) {
        if (instance == null) {
            instance = new CacheUtil(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // package_name is the primary key, so each package holds at most one URL.
        db.execSQL("CREATE TABLE install_events (package_name TEXT PRIMARY KEY, event_url TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void openCache() {
        database = getWritableDatabase();
    }

    public void closeCache() {
        close();
    }

    public void addInstallEvent(String packageName, String eventURL) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("event_url", eventURL);
        // CONFLICT_REPLACE overwrites any existing row for the package, so the newest URL wins.
        database.insertWithOnConflict("install_events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getInstallEvent(String packageName) {
        Cursor cursor = database.query("install_events", new String[]{"event_url"}, "package_name = ?",
                new String[]{packageName}, null, null, null);
        try {
            // Returns null when the package has no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void deleteInstallEvent(String eventURL) {
        // Rows are matched by URL rather than by package, so every package sharing that URL loses
        // its row.
        database.delete("install_events", "event_url = ?", new String[]{eventURL});
    }
}
