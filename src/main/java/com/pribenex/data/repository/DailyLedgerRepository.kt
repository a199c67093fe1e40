/*
 * Declares the per-user, per-day ledger contract: observable streams of one date's diary entry and
 * its transactions, plus a suspending diary save that returns the resulting entry.
 */
package com.pribenex.data.repository

import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant
import java.time.LocalDate

interface DailyLedgerRepository {
    fun observeEntry(userId: String, date: LocalDate): Flow<DailyEntryEntity?>
    fun observeTransactions(userId: String, date: LocalDate): Flow<List<TransactionEntity>>
    suspend fun saveDiary(userId: String, date: LocalDate, diaryText: String, updatedAt: Instant): DailyEntryEntity
}
