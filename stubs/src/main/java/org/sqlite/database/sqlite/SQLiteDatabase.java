// Replacement for the SQLite Android bindings: hands every call on to android.database.sqlite.SQLiteDatabase.
package org.sqlite.database.sqlite;

import android.database.Cursor;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;

    public interface CursorFactory {}

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) { this.db = db; }

    static SQLiteException wrap(android.database.sqlite.SQLiteException e) { return new SQLiteException(e.getMessage(), e); }

    public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags) {
        // The factory argument is ignored, and calls go to the device's framework SQLite, not to a
        // bundled SQLite build as in the SQLite Android bindings.
        try { return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags)); }
        catch (android.database.sqlite.SQLiteException e) { throw wrap(e); }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try { return db.rawQuery(sql, selectionArgs); }
        catch (android.database.sqlite.SQLiteException e) { throw wrap(e); }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        try { return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy); }
        catch (android.database.sqlite.SQLiteException e) { throw wrap(e); }
    }

    public void close() { db.close(); }
}
