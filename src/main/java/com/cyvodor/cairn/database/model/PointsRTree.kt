/*
 * Represents one row of POINTS_RTREE as an id plus minimum and maximum bounds on two axes, read by
 * column position 0 to 4. Equality and hashing use id only, and the nested factory lets the
 * companion's query helpers build instances from cursor rows.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor
import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery
import java.util.Objects

data class PointsRTree(
    val id: Long = 0,
    val minX: Double = .0,
    val maxX: Double = .0,
    val minY: Double = .0,
    val maxY: Double = .0
) {

    companion object {
        const val table = "POINTS_RTREE"
        val query = Query(PointsRTreeFactory(), table)
        val rawQuery = RawQuery(PointsRTreeFactory())
    }

    /**
     * Columns are read by index, so a projection must list id, minX, maxX, minY, maxY in this
     * order; any other order silently swaps the bounds.
     */
    constructor(cursor: Cursor):
            this(
                id = cursor.getLong(0),
                minX = cursor.getDouble(1),
                maxX = cursor.getDouble(2),
                minY = cursor.getDouble(3),
                maxY = cursor.getDouble(4))

    /**
     * Hashing only id keeps this consistent with equals, which also ignores the four bounds.
     */
    override fun hashCode(): Int = Objects.hashCode(id)
    override fun equals(other: Any?) = when {
        this === other -> true
        javaClass != other?.javaClass -> false
        else -> {
            other as PointsRTree
            id == other.id
        }
    }

    @Suppress("UNCHECKED_CAST")
    class PointsRTreeFactory: ModelFactory<PointsRTree>() {
        override fun generate(cursor: Cursor): PointsRTree = PointsRTree(cursor)
    }
}
