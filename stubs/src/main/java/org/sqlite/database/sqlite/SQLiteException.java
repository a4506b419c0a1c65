// Replacement for the SQLite Android bindings: a failed SQLite call.
package org.sqlite.database.sqlite;

import android.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message, Throwable cause) { super(message, cause); }
}
