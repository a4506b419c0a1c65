package com.cyvodor.cairn.database.model.base

import org.sqlite.database.sqlite.SQLiteDatabase

class RawQuery<T>(val factory: ModelFactory<T>) {
    /**
     * Returns a list of all results from a raw statement
     */
    fun all(db: SQLiteDatabase, sql: String, args: Array<String>? = null): List<T> {
        // The cursor is closed after reading.
        val cursor = db.rawQuery(sql, args)
        val ret = ArrayList<T>(cursor.count)

        for(index in 0 until cursor.count) {
            cursor.moveToPosition(index)
            ret.add(factory.generate(cursor))
        }

        cursor.close()
        return ret
    }

    /**
     * Returns a single model from a raw statement
     */
    fun one(db: SQLiteDatabase, sql: String, args: Array<String>? = null): T? {
        val cursor = db.rawQuery(sql, args)

        // Only the first row is used; null when the statement returns nothing.
        cursor.use {
            if(cursor.moveToNext()) {
                return factory.generate(cursor)
            }
        }
        return null
    }

    /**
     * Returns a cursor that, when iterated, generates objects T.
     * See ModelCursor
     */
    fun cursor(db: SQLiteDatabase, sql: String, args: Array<String>? = null): ModelCursor<T> {
        // The caller owns the cursor and must close it.
        val cursor = db.rawQuery(sql, args)

        return ModelCursor(cursor, factory)
    }
}
