/*
 * Exports one calendar year of a user's transactions as an Excel file. It queries entries and
 * transactions on the IO dispatcher, turns each transaction into a formatted row, counts trip
 * days, builds the bytes and then writes them to the chosen Uri. Any failure along the way is
 * logged and reported through a snackbar rather than thrown to the caller.
 */
package com.pribenex

import android.net.Uri

import androidx.compose.material3.SnackbarHostState

import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.export.ExcelDiaryRow
import com.pribenex.export.HtmlExporter
import com.pribenex.util.AppLog

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 生成年度 Excel 并写入目标 Uri（读库、生成字节、写文件在 IO 线程）。 */
suspend fun reviewExcelExport(
    year: Int,
    activity: MainActivity,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    dailyEntryDao: DailyEntryDao,
    transactionDao: TransactionDao,
    userId: String,
) {
    try {
        // The range covers the whole year inclusively, so for 2024 the query spans 2024-01-01
        // through 2024-12-31.
        val start = LocalDate.of(year, 1, 1)
        val end   = LocalDate.of(year, 12, 31)

        val (entries, transactions) = withContext(Dispatchers.IO) {
            queryExcelEntries(dailyEntryDao, userId, start, end, transactionDao, year)
        }

        // Rows are ordered newest date first; "income" gets a "+" sign and every other direction
        // gets "-".
        val rows = transactions
            .sortedByDescending { it.entryDate }
            .map { tx ->
                val sign = if (tx.direction == "income") "+" else "-"
                // Minor units are divided by 100, so an expense of 1234 becomes "-¥12.34".
                val amt  = sign + "¥%.2f".format(tx.amountMinor / 100.0)
                ExcelDiaryRow(
                    tx.entryDate,
                    tx.categoryId,
                    tx.isTrip,
                    amt,
                    tx.note,
                    tx.city ?: "",
                )
            }

        // Trip days are counted from both the entries and the transactions, not from the formatted
        // rows.
        val tripDays = HtmlExporter.countTripDays(entries, transactions)

        val bytes = withContext(Dispatchers.IO) {
            buildExcelBytes(rows, year, tripDays)
        }
        AppLog.i("MainActivity", "Excel bytes: ${bytes.size}, ${rows.size} rows, tripDays=$tripDays")

        // This function writes only after the bytes are fully built, so it never calls the writer
        // when building fails.
        withContext(Dispatchers.IO) {
            writeExcelBytes(activity, uri, bytes)
        }
        AppLog.i("MainActivity", "Excel written successfully")

        // 提示失败不影响导出结果，忽略其异常
        try {
            snackbarHostState.showSnackbar("已导出 ${rows.size} 条日记 (${year}年)")
        } catch (_: Exception) {
        }
    } catch (e: Exception) {
        // Errors from querying, building or writing all land here; a null message falls back to a
        // generic text.
        AppLog.e("MainActivity", "Excel export failed", e)
        try {
            snackbarHostState.showSnackbar("导出失败: ${e.message ?: "未知错误"}")
        } catch (_: Exception) {
        }
    }
}
