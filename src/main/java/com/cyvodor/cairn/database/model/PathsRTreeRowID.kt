/*
 * Represents a row of PATHS_RTREE_rowid, mapping an entry's rowid to the node number that holds
 * it. A nested factory builds it from a cursor for the companion's query helpers.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor

import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery

import java.util.Objects

data class PathsRTreeRowID(val rowid: Long = 0, val nodeno: Long = 0) {
    constructor(cursor: Cursor): this(rowid = cursor.getLong(0), nodeno = cursor.getLong(1))

    class PathsRTreeRowIDFactory: ModelFactory<PathsRTreeRowID>() {
        override fun generate(cursor: Cursor) = PathsRTreeRowID(cursor)
    }

    companion object {
        const val table = "PATHS_RTREE_rowid"
        val query = Query(PathsRTreeRowIDFactory(), table)
        val rawQuery = RawQuery(PathsRTreeRowIDFactory())
    }

    override fun hashCode(): Int {
        return Objects.hashCode(this.rowid)
    }

    /**
     * Equality and hashing key on rowid alone, so a Set keeps one entry per rowid whatever nodeno
     * it carries.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        val b = other as PathsRTreeRowID
        return this.rowid == b.rowid
    }
}
