/*
 * Holds one row of POINTS_RTREE_node, a node number and its raw byte payload, read from cursor
 * columns 0 and 1. Equality and hashing are keyed on nodeno only.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor
import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery
import java.util.Objects

data class PointsRTreeNode(
    val nodeno: Long = 0,
    val data: ByteArray
) {
    companion object {
        const val table = "POINTS_RTREE_node"
        val query = Query(PointsRTreeNodeFactory(), table)
        val rawQuery = RawQuery(PointsRTreeNodeFactory())
    }

    /**
     * Column 1 should hold a non-NULL blob, because data is non-nullable and has no default.
     */
    constructor(cursor: Cursor):
            this(
                nodeno = cursor.getLong(0),
                data = cursor.getBlob(1))

    /**
     * Overriding both on nodeno matters here: a data class would otherwise compare the ByteArray
     * by reference, so equal contents would not make equal values.
     */
    override fun hashCode(): Int = Objects.hashCode(nodeno)
    override fun equals(other: Any?) = when {
        this === other -> true
        javaClass != other?.javaClass -> false
        else -> {
            other as PointsRTreeNode
            nodeno == other.nodeno
        }
    }

    @Suppress("UNCHECKED_CAST")
    class PointsRTreeNodeFactory: ModelFactory<PointsRTreeNode>() {
        override fun generate(cursor: Cursor): PointsRTreeNode = PointsRTreeNode(cursor)
    }
}
