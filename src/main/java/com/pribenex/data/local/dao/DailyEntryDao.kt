/*
 * Reads and writes daily entry rows, found by id or by userId plus entry_date. No query here
 * filters on deleted_at. The single-field updates change only their column and updated_at, leaving
 * sync_state to a separate updateSyncState call, and findPendingByUser collects rows in 'pending'
 * or 'failed' state, earliest date first.
 */
package com.pribenex.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pribenex.data.local.entity.DailyEntryEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant
import java.time.LocalDate

@Dao
interface DailyEntryDao {
    @Query("SELECT * FROM daily_entries WHERE userId = :userId ORDER BY entry_date DESC")
    fun observeAll(userId: String): Flow<List<DailyEntryEntity>>

    /**
     * LIMIT 1 makes the flow emit one row or null, even if several rows share the date.
     */
    @Query("SELECT * FROM daily_entries WHERE userId = :userId AND entry_date = :entryDate LIMIT 1")
    fun observeByDate(userId: String, entryDate: LocalDate): Flow<DailyEntryEntity?>

    @Query("SELECT * FROM daily_entries WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): DailyEntryEntity?

    @Query("SELECT * FROM daily_entries WHERE userId = :userId ORDER BY entry_date DESC")
    suspend fun getAll(userId: String): List<DailyEntryEntity>

    @Query("SELECT * FROM daily_entries WHERE userId = :userId AND entry_date = :entryDate LIMIT 1")
    suspend fun getByDate(userId: String, entryDate: LocalDate): DailyEntryEntity?

    @Query("SELECT * FROM daily_entries WHERE userId = :userId AND entry_date BETWEEN :startDate AND :endDate ORDER BY entry_date ASC")
    suspend fun getByDateRange(userId: String, startDate: LocalDate, endDate: LocalDate): List<DailyEntryEntity>

    /**
     * Counts rows for the day, so a result above 1 shows duplicate dates that the LIMIT 1 lookups
     * hide.
     */
    @Query("SELECT COUNT(*) FROM daily_entries WHERE userId = :userId AND entry_date = :entryDate")
    suspend fun countByUserAndDate(userId: String, entryDate: LocalDate): Int

    @Query("SELECT * FROM daily_entries WHERE sync_state = :syncState ORDER BY entry_date ASC")
    suspend fun findBySyncState(syncState: String): List<DailyEntryEntity>

    @Query("SELECT * FROM daily_entries WHERE userId = :userId AND sync_state IN ('pending', 'failed') ORDER BY entry_date ASC")
    suspend fun findPendingByUser(userId: String): List<DailyEntryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: DailyEntryEntity)

    @Query("UPDATE daily_entries SET diary_text = :diaryText, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateDiaryText(id: String, diaryText: String, updatedAt: Instant)

    /**
     * This is_trip belongs to the day row; the transactions' own is_trip is set separately through
     * TransactionDao.updateTripByDate.
     */
    @Query("UPDATE daily_entries SET is_trip = :isTrip, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateTrip(id: String, isTrip: Boolean, updatedAt: Instant)

    @Query("UPDATE daily_entries SET sync_state = :syncState, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateSyncState(id: String, syncState: String, updatedAt: Instant)

    /**
     * Returns how many rows were moved to the new user id.
     */
    @Query("UPDATE daily_entries SET userId = :newUserId WHERE userId = :oldUserId")
    suspend fun migrateUserId(oldUserId: String, newUserId: String): Int

    /**
     * DISTINCT collapses several rows on one date into a single value.
     */
    @Query("SELECT DISTINCT entry_date FROM daily_entries WHERE userId = :userId")
    suspend fun listDatesWithEntries(userId: String): List<LocalDate>
}
