/*
 * Loads a user's daily entries and non-deleted transactions for a date range, and logs their
 * counts under an Excel export message.
 */
package com.pribenex

import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.util.AppLog
import java.time.LocalDate

internal suspend fun queryExcelEntries(dailyEntryDao: DailyEntryDao, userId: String, startDate: LocalDate, endDate: LocalDate, transactionDao: TransactionDao, year: Int): Pair<List<DailyEntryEntity>, List<TransactionEntity>> {
    // Daily entries are passed on unfiltered, while only transactions get the deletedAt check
    // below.
    val entries = dailyEntryDao.getByDateRange(userId, startDate, endDate)
    // getByDateRange also returns soft-deleted rows; they are left out, as HtmlExporter does.
    val txs = transactionDao.getByDateRange(userId, startDate, endDate).filter { it.deletedAt == null }
    // year is used only in this log line, and the range comes from startDate and endDate.
    AppLog.i("MainActivity", "Excel export query: ${entries.size} entries, ${txs.size} transactions for $year")
    return entries to txs
}
