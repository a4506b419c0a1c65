/*
 * Maps REGIONS rows to Region values, and the factory lets the shared Query and RawQuery helpers
 * build them from a Cursor. Equality and hashing use only the id, so regions with the same id but
 * different names are equal.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor
import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery
import java.util.Objects

data class Region (val regionid: Long = 0, val regionname: String? = null) {
    companion object {
        const val table = "REGIONS"
        val query = Query<Region>(RegionFactory(), table)
        val rawQuery = RawQuery<Region>(RegionFactory())
    }

    class RegionFactory : ModelFactory<Region>() {
        override fun generate(cursor: Cursor) = Region(cursor)
    }

    /**
     * Expects the id in column 0 and the name in column 1.
     */
    constructor(cursor: Cursor) : this(
            cursor.getLong(0),
            cursor.getString(1))

    // Regions are identified by their id alone
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as Region
        return regionid == other.regionid
    }

    override fun hashCode(): Int = Objects.hashCode(regionid)
}
