/*
 * Implements the daily ledger on two DAOs. The observe methods pass straight through to the DAOs.
 * A diary save either inserts a new entry or updates the existing one, and marks it pending sync
 * in both cases.
 */
package com.pribenex.data.repository

import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

class DefaultDailyLedgerRepository(
    private val dailyEntryDao: DailyEntryDao,
    private val transactionDao: TransactionDao,
) : DailyLedgerRepository {
    override fun observeEntry(userId: String, date: LocalDate): Flow<DailyEntryEntity?> =
        dailyEntryDao.observeByDate(userId, date)

    override fun observeTransactions(userId: String, date: LocalDate): Flow<List<TransactionEntity>> =
        transactionDao.observeByDate(userId, date)

    /**
     * Looks the day up first so an existing entry keeps its id rather than gaining a second one.
     */
    override suspend fun saveDiary(userId: String, date: LocalDate, diaryText: String, updatedAt: Instant): DailyEntryEntity {
        val current = dailyEntryDao.getByDate(userId, date)
        if (current == null) {
            // No entry for this day yet: create one with the remaining fields left at their defaults
            val entry = DailyEntryEntity(
                id = UUID.randomUUID().toString(),
                userId = userId,
                entryDate = date,
                diaryText = diaryText,
                createdAt = updatedAt,
                updatedAt = updatedAt,
                syncState = "pending",
            )
            dailyEntryDao.upsert(entry)
            return entry
        }
        // Text and sync state are written by separate DAO calls, each stamped with the same
        // updatedAt.
        dailyEntryDao.updateDiaryText(current.id, diaryText, updatedAt)
        dailyEntryDao.updateSyncState(current.id, "pending", updatedAt)
        // Builds the result from the loaded row, so id and createdAt stay as stored without a
        // re-read.
        return current.copy(diaryText = diaryText, updatedAt = updatedAt, syncState = "pending")
    }
}
