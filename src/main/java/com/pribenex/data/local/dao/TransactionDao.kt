/*
 * Reads and writes transactions per user, with soft deletion through deleted_at and a sync_state
 * text per row. The observe flows and edit queries act only on live rows, while findById, getById,
 * getAll and getByDateRange also return soft-deleted ones. softDelete moves a live row to
 * 'delete_pending' and restore brings it back as 'pending'; findPendingByUser gathers 'pending',
 * 'failed' and 'delete_pending' rows oldest first.
 */
package com.pribenex.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pribenex.data.local.entity.TransactionEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant
import java.time.LocalDate

@Dao
interface TransactionDao {
    @Query("SELECT * FROM transactions WHERE userId = :userId AND deleted_at IS NULL ORDER BY entry_date DESC, occurred_at DESC")
    fun observeAll(userId: String): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE userId = :userId AND deleted_at IS NULL AND entry_date = :entryDate ORDER BY occurred_at DESC")
    fun observeByDate(userId: String, entryDate: LocalDate): Flow<List<TransactionEntity>>

    /**
     * BETWEEN includes both ends, so a range from one date to the same date returns that day
     * alone.
     */
    @Query("SELECT * FROM transactions WHERE userId = :userId AND deleted_at IS NULL AND entry_date BETWEEN :startDate AND :endDate ORDER BY entry_date DESC, occurred_at DESC")
    fun observeByDateRange(userId: String, startDate: LocalDate, endDate: LocalDate): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE userId = :userId ORDER BY entry_date DESC, occurred_at DESC")
    suspend fun getAll(userId: String): List<TransactionEntity>

    /**
     * Ascending order here, unlike the descending observe flows, and soft-deleted rows are
     * included.
     */
    @Query("SELECT * FROM transactions WHERE userId = :userId AND entry_date BETWEEN :startDate AND :endDate ORDER BY entry_date ASC, occurred_at ASC")
    suspend fun getByDateRange(userId: String, startDate: LocalDate, endDate: LocalDate): List<TransactionEntity>

    @Query("SELECT * FROM transactions WHERE sync_state = :syncState ORDER BY occurred_at ASC")
    suspend fun findBySyncState(syncState: String): List<TransactionEntity>

    @Query("SELECT * FROM transactions WHERE userId = :userId AND sync_state IN ('pending', 'failed', 'delete_pending') ORDER BY occurred_at ASC")
    suspend fun findPendingByUser(userId: String): List<TransactionEntity>

    @Query("SELECT * FROM transactions WHERE daily_entry_id = :dailyEntryId AND deleted_at IS NULL ORDER BY occurred_at DESC")
    fun observeByEntry(dailyEntryId: String): Flow<List<TransactionEntity>>

    /**
     * Counts live trip rows on the date; above 0 means at least one transaction that day is marked
     * trip.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE userId = :userId AND deleted_at IS NULL AND is_trip = 1 AND entry_date = :entryDate")
    suspend fun countTripByDate(userId: String, entryDate: LocalDate): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(transaction: TransactionEntity)

    @Query("UPDATE transactions SET sync_state = :syncState, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateSyncState(id: String, syncState: String, updatedAt: Instant)

    /**
     * The deleted_at check makes this a no-op for soft-deleted rows; sync_state is left unchanged.
     */
    @Query("UPDATE transactions SET amount_minor = :amountMinor, category_id = :categoryId, note = :note, city = :city, tags = :tags, updated_at = :updatedAt WHERE id = :id AND deleted_at IS NULL")
    suspend fun updateFields(
        id: String,
        amountMinor: Long,
        categoryId: String?,
        note: String?,
        city: String?,
        tags: String,
        updatedAt: Instant
    )

    /**
     * Sets the flag on every live transaction of the user on that date at once.
     */
    @Query("UPDATE transactions SET is_trip = :isTrip, updated_at = :updatedAt WHERE userId = :userId AND entry_date = :entryDate AND deleted_at IS NULL")
    suspend fun updateTripByDate(userId: String, entryDate: LocalDate, isTrip: Boolean, updatedAt: Instant)

    /**
     * The deleted_at IS NULL guard keeps the first deleted_at when called twice on the same row.
     */
    @Query("UPDATE transactions SET deleted_at = :deletedAt, sync_state = 'delete_pending', updated_at = :updatedAt WHERE id = :id AND deleted_at IS NULL")
    suspend fun softDelete(id: String, deletedAt: Instant, updatedAt: Instant)

    /**
     * No deleted_at guard: on a live row this still sets sync_state to 'pending' and bumps
     * updated_at.
     */
    @Query("UPDATE transactions SET deleted_at = NULL, sync_state = 'pending', updated_at = :updatedAt WHERE id = :id")
    suspend fun restore(id: String, updatedAt: Instant)

    /**
     * Returns the count of changed rows, deleted ones included.
     */
    @Query("UPDATE transactions SET userId = :newUserId WHERE userId = :oldUserId")
    suspend fun migrateUserId(oldUserId: String, newUserId: String): Int
}
