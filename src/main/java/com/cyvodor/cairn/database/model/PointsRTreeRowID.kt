/*
 * Holds one row of POINTS_RTREE_rowid, pairing a row id with a node number, read from cursor
 * columns 0 and 1. Equality and hashing use rowid alone, so entries with the same rowid but
 * different nodeno compare equal.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor
import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery
import java.util.Objects

data class PointsRTreeRowID(
    val rowid: Long = 0,
    val nodeno: Long = 0
) {
    companion object {
        const val table = "POINTS_RTREE_rowid"
        val query = Query(PointsRTreeRowIDFactory(), table)
        val rawQuery = RawQuery(PointsRTreeRowIDFactory())
    }

    /**
     * Reads rowid from column 0 and nodeno from column 1, so the projection must keep that order.
     */
    constructor(cursor: Cursor):
            this(
                rowid = cursor.getLong(0),
                nodeno = cursor.getLong(1))

    /**
     * Hashes rowid only, matching equals below.
     */
    override fun hashCode(): Int = Objects.hashCode(rowid)
    override fun equals(other: Any?) = when {
        this === other -> true
        javaClass != other?.javaClass -> false
        else -> {
            other as PointsRTreeRowID
            rowid == other.rowid
        }
    }

    @Suppress("UNCHECKED_CAST")
    class PointsRTreeRowIDFactory: ModelFactory<PointsRTreeRowID>() {
        override fun generate(cursor: Cursor): PointsRTreeRowID = PointsRTreeRowID(cursor)
    }
}
