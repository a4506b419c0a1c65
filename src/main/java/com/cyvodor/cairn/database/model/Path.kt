/*
 * Maps one row of the PATHS table to an immutable value holding a route string, an elevation
 * string, and the coordinates and elevation of both ends. A nested factory turns a cursor row into
 * a Path. The companion hands that factory, together with the table name, to the shared query
 * helpers.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor

import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery

import java.util.Objects

data class Path(
        val id: Long = 0,
        val path: String? = null,
        val elevs: String? = null,
        val headLat: Double = 0.0,
        val headLng: Double = 0.0,
        val headElev: Double = 0.0,
        val tailLat: Double = 0.0,
        val tailLng: Double = 0.0,
        val tailElev: Double = 0.0
) {
    /**
     * Reads columns by position, so any query feeding this constructor must select them in exactly
     * this order.
     */
    constructor(cursor: Cursor): this(id = cursor.getLong(0),
            path = cursor.getString(1), elevs = cursor.getString(2),
            headLat = cursor.getDouble(3), headLng = cursor.getDouble(4), headElev = cursor.getDouble(5),
            tailLat = cursor.getDouble(6), tailLng = cursor.getDouble(7), tailElev = cursor.getDouble(8))

    class PathFactory: ModelFactory<Path>() {
        override fun generate(cursor: Cursor) = Path(cursor)
    }

    companion object {
        const val table = "PATHS"
        val query = Query(PathFactory(), table)
        val rawQuery = RawQuery(PathFactory())
    }

    override fun hashCode(): Int {
        return Objects.hashCode(this.id)
    }

    /**
     * Identity is the row id alone: two Paths with the same id but different coordinates compare
     * equal, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        val b = other as Path
        return this.id == b.id
    }
}
