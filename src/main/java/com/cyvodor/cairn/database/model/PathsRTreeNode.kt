/*
 * Represents a row of PATHS_RTREE_node, holding a node number and its raw blob. The nested factory
 * builds it from a cursor, and the companion passes that factory to the query helpers.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor

import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery

import java.util.Objects

data class PathsRTreeNode(val nodeno: Long = 0, val data: ByteArray) {
    constructor(cursor: Cursor): this(nodeno = cursor.getLong(0), data = cursor.getBlob(1))

    class PathsRTreeNodeFactory: ModelFactory<PathsRTreeNode>() {
        override fun generate(cursor: Cursor) = PathsRTreeNode(cursor)
    }

    companion object {
        const val table = "PATHS_RTREE_node"
        val query = Query(PathsRTreeNodeFactory(), table)
        val rawQuery = RawQuery(PathsRTreeNodeFactory())
    }

    override fun hashCode(): Int {
        return Objects.hashCode(this.nodeno)
    }

    /**
     * Compares node numbers only; the generated data-class equality would compare the ByteArray by
     * reference, so rows with identical bytes would still differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        val b = other as PathsRTreeNode
        return this.nodeno == b.nodeno
    }
}
