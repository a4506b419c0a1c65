// Replacement for the SQLite Android bindings: wraps a framework SQLiteOpenHelper and gives the subclass wrapped databases.
package org.sqlite.database.sqlite;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory is dropped, and only onCreate and onUpgrade reach the subclass; onConfigure,
        // onOpen and onDowngrade stay the framework defaults here, unlike the bindings, where
        // subclasses can override them.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override public void onCreate(android.database.sqlite.SQLiteDatabase db) { SQLiteOpenHelper.this.onCreate(wrap(db)); }
            @Override public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) wrapped = new SQLiteDatabase(db);
        return wrapped;
    }

    public SQLiteDatabase getReadableDatabase() {
        try { return wrap(helper.getReadableDatabase()); } catch (android.database.sqlite.SQLiteException e) { throw SQLiteDatabase.wrap(e); }
    }

    public SQLiteDatabase getWritableDatabase() {
        try { return wrap(helper.getWritableDatabase()); } catch (android.database.sqlite.SQLiteException e) { throw SQLiteDatabase.wrap(e); }
    }

    public synchronized void close() { helper.close(); }
}
