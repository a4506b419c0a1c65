/*
 * Room queries over cachedpoints. A transactionId of 0 marks a point not yet claimed for upload,
 * and a nonzero value ties it to one upload batch.
 */
package com.cyvodor.cairn.locationutil

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CachedPointDao {
    @Query("SELECT * FROM cachedpoints")
    fun getAll(): List<CachedPoint>

    /**
     * LIMIT caps the batch size; passing 0 as transactionId lists the unclaimed points.
     */
    @Query("SELECT * FROM cachedpoints WHERE transactionId == :transactionId LIMIT :limit")
    fun getByTransactionId(transactionId: Long, limit: Int): List<CachedPoint>

    /**
     * Claims the given rows for one batch; ids with no matching row change nothing.
     */
    @Query("UPDATE cachedpoints SET transactionId = :transactionId WHERE id in (:ids)")
    fun setTransactionId(transactionId: Long, ids: List<Long>)

    @Query("DELETE FROM cachedpoints")
    fun deleteAll()

    @Query("DELETE FROM cachedpoints WHERE id IN (:ids)")
    fun delete(ids: List<Long>)

    /**
     * Removes a batch after its upload succeeded.
     */
    @Query("DELETE FROM cachedpoints WHERE transactionId == :transactionId")
    fun deleteByTransactionid(transactionId: Long)


    /**
     * Set transactionId to 0 for all rows whose id is less than tooOldId
     */
    @Query("UPDATE cachedpoints SET transactionId = 0 WHERE id < :tooOldId")
    fun clearOldTransactions(tooOldId: Long)

    /**
     * Returns a batch to the unclaimed pool so that a later send retries it.
     */
    @Query("UPDATE cachedpoints SET transactionId = 0 WHERE transactionId = :transactionId")
    fun clearTransactionId(transactionId: Long)


    @Insert
    fun insertAll(points: List<CachedPoint>)

    @Insert
    fun insert(cachedPoint: CachedPoint)

    @Delete
    fun delete(model: CachedPoint)
}
