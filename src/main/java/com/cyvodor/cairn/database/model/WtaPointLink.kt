/*
 * Represents one row of the WTA_POINT_LINKS table, pairing a remote WTA id and name with a local
 * point id. Rows are read from a database cursor through the nested factory, which both companion
 * queries use to build results.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor

import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.Query
import com.cyvodor.cairn.database.model.base.RawQuery

import java.io.Serializable

data class WtaPointLink(
    val id: Long = 0,

    // Links to the remote ID.
    val wtaId: String? = null,

    val wtaName: String? = null,

    val pointId: Long = 0): Serializable {

  /**
   * Columns are read by position, so any query feeding this must select id, wtaId, wtaName and
   * pointId in that order.
   */
  constructor(cursor: Cursor) : this(
      cursor.getLong(0),              // id
      cursor.getString(1),            // wtaId
      cursor.getString(2),            // wtaName
      cursor.getLong(3))              // pointId

  override fun hashCode(): Int {
    return id.hashCode()
  }

  /**
   * Equality and hashCode use only id, so two links with id 5 but a different wtaName compare
   * equal and collide in a set.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false
    other as WtaPointLink
    if (id != other.id) return false
    return true
  }

  class WtaPointLinkFactory : ModelFactory<WtaPointLink>() {
    override fun generate(cursor: Cursor): WtaPointLink {
      return WtaPointLink(cursor)
    }
  }

  companion object {
    // Our database constants.
    const val table = "WTA_POINT_LINKS"
    val query = Query<WtaPointLink>(WtaPointLinkFactory(), table)
    val rawQuery = RawQuery<WtaPointLink>(WtaPointLinkFactory())
  }
}
