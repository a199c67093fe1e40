/*
 * Declares suspending quick-record operations: fetching or creating a user's daily entry for a
 * date, reading and setting that date's trip flag, and saving a QuickRecordInput as a
 * TransactionEntity.
 */
package com.pribenex.data.repository

import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import java.time.LocalDate

interface QuickRecordRepository {
    suspend fun getDailyEntryOrCreate(
        userId: String,
        date: LocalDate,
    ): DailyEntryEntity

    suspend fun isDayTrip(
        userId: String,
        date: LocalDate,
    ): Boolean

    suspend fun setDayTrip(
        userId: String,
        date: LocalDate,
        isTrip: Boolean,
    )

    suspend fun saveQuickRecord(input: QuickRecordInput): TransactionEntity
}
