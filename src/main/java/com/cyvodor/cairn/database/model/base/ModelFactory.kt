/*
 * Turns the current row of a cursor into one model.
 */
package com.cyvodor.cairn.database.model.base

import android.database.Cursor

abstract class ModelFactory<T> {
    abstract fun generate(cursor: Cursor) : T
}
