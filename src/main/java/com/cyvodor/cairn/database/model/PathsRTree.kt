/*
 * Maps a row of the PATHS_RTREE table to a bounding-box value; its layout of an id followed by
 * minimum and maximum X and Y matches an SQLite R*Tree index. The nested factory builds it from a
 * cursor, and the companion passes that factory to the query helpers.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor

import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery

import java.util.Objects

data class PathsRTree(
        val id: Long = 0,
        val minX: Double = 0.0, val maxX: Double = 0.0, val minY: Double = 0.0, val maxY: Double = 0.0
) {
    /**
     * Column order must be id, minX, maxX, minY, maxY.
     */
    constructor(cursor: Cursor): this(id = cursor.getLong(0),
            minX = cursor.getDouble(1), maxX = cursor.getDouble(2),
            minY = cursor.getDouble(3), maxY = cursor.getDouble(4))

    class PathsRTreeFactory: ModelFactory<PathsRTree>() {
        override fun generate(cursor: Cursor) = PathsRTree(cursor)
    }

    companion object {
        const val table = "PATHS_RTREE"
        val query = Query(PathsRTreeFactory(), table)
        val rawQuery = RawQuery(PathsRTreeFactory())
    }

    override fun hashCode(): Int {
        return Objects.hashCode(this.id)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        val b = other as PathsRTree
        return this.id == b.id
    }
}
