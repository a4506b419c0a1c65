/*
 * Represents a row of PATHS_RTREE_parent, linking a node number to its parent node number. The
 * nested factory reads it from a cursor, and the companion supplies it to the query helpers with
 * the table name.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor

import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery

import java.util.Objects

data class PathsRTreeParent(val nodeno: Long = 0, val parentnode: Long = 0) {
    constructor(cursor: Cursor): this(nodeno = cursor.getLong(0), parentnode = cursor.getLong(1))

    class PathsRTreeParentFactory: ModelFactory<PathsRTreeParent>() {
        override fun generate(cursor: Cursor) = PathsRTreeParent(cursor)
    }

    companion object {
        const val table = "PATHS_RTREE_parent"
        val query = Query(PathsRTreeParentFactory(), table)
        val rawQuery = RawQuery(PathsRTreeParentFactory())
    }

    override fun hashCode(): Int {
        return Objects.hashCode(this.nodeno)
    }

    /**
     * Equality and hashing use nodeno alone, so two rows for one node compare equal even if their
     * parentnode differs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        val b = other as PathsRTreeParent
        return this.nodeno == b.nodeno
    }
}
