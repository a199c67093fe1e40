/*
 * Exports one user's transactions as CSV to a chosen URI. Rows are loaded on the IO dispatcher,
 * mapped to CsvTransactionRow values, rendered to text and written out, and then the row count
 * appears in a snackbar. Any exception on that path is logged and shown in a failure snackbar
 * instead.
 */
package com.pribenex

import android.net.Uri

import androidx.compose.material3.SnackbarHostState

import com.pribenex.core.money.MoneyMinorUnit
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.export.CsvTransactionRow
import com.pribenex.util.AppLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCsvExport(
    snackbarHostState: SnackbarHostState,
    transactionDao: TransactionDao,
    userId: String,
    activity: MainActivity,
    uri: Uri,
) {
    // The try is an expression: rowCount becomes exportedCount, while the catch returns early, so
    // the success message never follows a failure.
    val exportedCount = try {
        val transactions = withContext(Dispatchers.IO) {
            loadTransactions(transactionDao, userId)
        }
        // 将 TransactionEntity 转换为 CsvTransactionRow
        val rows = transactions.map { tx ->
            CsvTransactionRow(
                tx.entryDate.toString(),
                MoneyMinorUnit.toPlainDecimal(tx.amountMinor),
                tx.direction,
                tx.categoryId,
                tx.city ?: "",
                tx.project ?: "",
                tx.reimbursementStatus,
                tx.tags,
                tx.note,
            )
        }
        val csv = withContext(Dispatchers.IO) {
            exportCsv(rows)
        }
        val rowCount = rows.size
        withContext(Dispatchers.IO) {
            writeCsvToUri(activity, uri, csv)
        }
        AppLog.i("MainActivity", "CSV 导出成功: $rowCount 行")
        rowCount
    } catch (e: Exception) {
        AppLog.e("MainActivity", "CSV 导出失败", e)
        try {
            // The snackbar call has its own try so that a failure there cannot escape this catch
            // block.
            snackbarHostState.showSnackbar("导出失败: ${e.message ?: "未知错误"}")
        } catch (_: Exception) {
        }
        return
    }
    // Snackbar failures are ignored; the export itself already succeeded
    try {
        snackbarHostState.showSnackbar("已导出 $exportedCount 条支出明细")
    } catch (_: Exception) {
    }
}
