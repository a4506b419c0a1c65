/*
 * Turns one row of the POINTS table into an immutable value, reading fifteen columns by fixed
 * position through the secondary constructor. The companion holds a Query built with the nested
 * factory and the table name, plus a RawQuery built with the factory alone; both receive a factory
 * whose generate call goes back through that same cursor constructor. Equality and hashing rest on
 * id only, so two Points with the same id but different coordinates, names or bounds compare equal
 * and collide in sets and maps.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor
import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery
import java.util.Objects

/**
 * Point of Interest object.
 */
data class Point(
    val id: Long = 0,
    val lat: Double = .0,
    val lng: Double = .0,
    val elev: Double = .0,
    val name: String? = null,
    val cleanName: String? = null,
    val type: String? = null,
    val parkingPass: String? = null,
    val metaphone: String? = null,
    val visibility: Long = 0,
    val regionid: Long = 0,
    val latMin: Double = .0,
    val latMax: Double = .0,
    val lngMin: Double = .0,
    val lngMax: Double = .0
) {

    companion object {
        const val table = "POINTS"
        /**
         * Only this helper is given the table name; rawQuery at the next line gets just the
         * factory.
         */
        val query = Query(PointFactory(), table)
        val rawQuery = RawQuery(PointFactory())
    }

    // Reads the columns in declaration order, starting at index 0
    constructor(cursor: Cursor):
            this(
                id = cursor.getLong(0),
                lat = cursor.getDouble(1),
                lng = cursor.getDouble(2),
                elev = cursor.getDouble(3),
                name = cursor.getString(4),
                cleanName = cursor.getString(5),
                type = cursor.getString(6),
                parkingPass = cursor.getString(7),
                metaphone = cursor.getString(8),
                visibility = cursor.getLong(9),
                regionid = cursor.getLong(10),
                latMin = cursor.getDouble(11),
                latMax = cursor.getDouble(12),
                lngMin = cursor.getDouble(13),
                lngMax = cursor.getDouble(14))

    /**
     * Hashes id alone so that it stays consistent with equals, which also compares only id.
     */
    override fun hashCode(): Int = Objects.hashCode(id)
    override fun equals(other: Any?) = when {
        this === other -> true
        // A null other gives a null class, which never matches, so null and values of any other
        // type are rejected here.
        javaClass != other?.javaClass -> false
        else -> {
            other as Point
            id == other.id
        }
    }

    @Suppress("UNCHECKED_CAST")
    class PointFactory: ModelFactory<Point>() {
        /**
         * Needs the cursor positioned on a row whose columns follow the constructor's order, since
         * values are read by index, not by name.
         */
        override fun generate(cursor: Cursor): Point = Point(cursor)
    }
}
