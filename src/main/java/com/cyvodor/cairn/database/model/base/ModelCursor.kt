/*
 * Wraps an Android Cursor as a Kotlin Iterator that builds one model per row through a
 * ModelFactory, and also exposes the raw cursor moves. The iterator and the move methods share one
 * cursor position, so mixing them changes what next returns.
 */
package com.cyvodor.cairn.database.model.base

import android.database.Cursor

/**
 * Used by [Query] and [RawQuery] as a collection of [T].
 * Call [resetIterator] to iterate again.
 */

open class ModelCursor<T>(val cursor: Cursor, val factory: ModelFactory<T>) : Iterator<T> {
    fun resetIterator() {
        cursor.moveToPosition(-1)
    }

    /**
     * On a fresh cursor this moves to row 0 as a side effect. With 2 rows, next reads row 0 and
     * then row 1, leaving position 2, and 2 < 2 ends the loop.
     */
    override fun hasNext(): Boolean = when {
            cursor.position < 0 -> (cursor.moveToNext() && cursor.position < cursor.count)
            else -> cursor.position < cursor.count
        }

    override fun next(): T {
        if (cursor.position < 0) cursor.moveToNext()

        val ret = factory.generate(cursor)
        cursor.moveToNext()
        return ret
    }

    fun get(): T = factory.generate(cursor)
    fun getCount(): Int = cursor.count
    fun isAfterLast(): Boolean = cursor.isAfterLast
    fun isBeforeFirst(): Boolean = cursor.isBeforeFirst
    fun isClosed(): Boolean = cursor.isClosed
    fun isFirst(): Boolean = cursor.isFirst
    fun isLast(): Boolean = cursor.isLast
    fun close() = cursor.close()
    fun moveToNext(): Boolean = cursor.moveToNext()
    fun moveToFirst(): Boolean = cursor.moveToFirst()
    fun moveToLast(): Boolean = cursor.moveToLast()
    fun moveToPosition(position: Int): Boolean = cursor.moveToPosition(position)
}
