/*
 * Runs table queries through SQLiteDatabase.query and maps each row to a model with a
 * ModelFactory. all and one read the rows and close the cursor themselves, while cursor hands an
 * open ModelCursor to the caller, who must close it.
 */
package com.cyvodor.cairn.database.model.base

import org.sqlite.database.sqlite.SQLiteDatabase

class Query <T>(val factory: ModelFactory<T>, val tableName: String) {
    /**
     * Returns all rows of [tableName] matching the given clauses as models.
     */
    fun all(db: SQLiteDatabase,
            columns: Array<String>? = null,
            selection: String? = null,
            selectionArgs: Array<String>? = null,
            groupBy: String? = null,
            having: String? = null,
            orderBy: String? = null): List<T> {
        // This cursor is closed before returning.
        val cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy)
        try {
            // The capacity is the row count, so an empty result gives an empty list, not null.
            val ret = ArrayList<T>(cursor.count)

            for(index in 0 until cursor.count) {
                cursor.moveToPosition(index)
                ret.add(factory.generate(cursor))
            }

            return ret
        } finally {
            // This runs even when generate throws, so the cursor is released on failure too.
            cursor.close()
        }
    }

    fun one(db: SQLiteDatabase,
            columns: Array<String>? = null,
            selection: String? = null,
            selectionArgs: Array<String>? = null,
            groupBy: String? = null,
            having: String? = null,
            orderBy: String? = null): T? {
        val cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy)

        try {
            // Only the first row is read: extra rows are ignored, and no rows gives null.
            if(cursor.moveToNext()) return factory.generate(cursor)
            return null
        } finally {
            cursor.close()
        }
    }

    /**
     * Returns a [ModelCursor], which allows iteration and direct access
     * of the underlying sqlite cursor.
     */
    fun cursor(db: SQLiteDatabase,
               columns: Array<String>? = null,
               selection: String? = null,
               selectionArgs: Array<String>? = null,
               groupBy: String? = null,
               having: String? = null,
               orderBy: String? = null): ModelCursor<T> {
        val cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy)

        // The cursor stays open here; closing it falls to the caller through ModelCursor.close.
        return ModelCursor(cursor, factory)
    }
}
