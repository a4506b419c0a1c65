/*
 * Holds one row of POINTS_RTREE_parent, linking a node number to its parent node, read from cursor
 * columns 0 and 1. Equality and hashing use nodeno alone, so two links for the same node with
 * different parents compare equal and collapse into one entry in a set.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor
import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery
import java.util.Objects

data class PointsRTreeParent(
    val nodeno: Long = 0,
    val parentnode: Long = 0
) {
    companion object {
        const val table = "POINTS_RTREE_parent"
        val query = Query(PointsRTreeParentFactory(), table)
        val rawQuery = RawQuery(PointsRTreeParentFactory())
    }

    /**
     * The query feeding this must select nodeno first and parentnode second.
     */
    constructor(cursor: Cursor):
            this(
                nodeno = cursor.getLong(0),
                parentnode = cursor.getLong(1))

    override fun hashCode(): Int = Objects.hashCode(nodeno)
    override fun equals(other: Any?) = when {
        this === other -> true
        javaClass != other?.javaClass -> false
        else -> {
            other as PointsRTreeParent
            nodeno == other.nodeno
        }
    }

    @Suppress("UNCHECKED_CAST")
    class PointsRTreeParentFactory: ModelFactory<PointsRTreeParent>() {
        override fun generate(cursor: Cursor): PointsRTreeParent = PointsRTreeParent(cursor)
    }
}
