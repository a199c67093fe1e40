/*
 * Exports the user's diary data as one HTML file at a chosen Uri. Loading, rendering and writing
 * run on Dispatchers.IO in that order, because each step needs the previous result. Any exception
 * from these steps is logged and shown as a failure snackbar instead of propagating.
 */
package com.pribenex

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HtmlExportRunner(
    private val activity: MainActivity,
    private val dailyEntryDao: DailyEntryDao,
    private val transactionDao: TransactionDao,
    private val attachmentDao: AttachmentDao,
    private val snackbarHostState: SnackbarHostState,
    private val uri: Uri,
    private val userId: String,
) {
    suspend fun export() {
        try {
            val (entries, transactions, attachments) = withContext(Dispatchers.IO) {
                loadReviewData(dailyEntryDao, transactionDao, attachmentDao, userId)
            }
            val html = withContext(Dispatchers.IO) {
                HtmlGenerator(entries, transactions, attachments, activity).generate()
            }
            // Each exported day is rendered as one <section class="day"> element
            val count = Regex("<section class=\"day\"").findAll(html).count()
            AppLog.i("MainActivity", "HTML export generated: ${html.length} chars, $count days")
            withContext(Dispatchers.IO) {
                HtmlFileWriter(activity, uri, html).write()
            }
            AppLog.i("MainActivity", "HTML export written successfully")
            // A failing success snackbar is ignored so that it cannot reach the outer catch and
            // report a failure after the file was already written.
            try {
                snackbarHostState.showSnackbar("已导出 $count 天日记 HTML")
            } catch (_: Exception) {
            }
        } catch (e: Exception) {
            AppLog.e("MainActivity", "HTML export failed", e)
            try {
                // Falls back to a fixed text when the exception has no message.
                snackbarHostState.showSnackbar("导出失败: ${e.message ?: "未知错误"}")
            } catch (_: Exception) {
            }
        }
    }
}
