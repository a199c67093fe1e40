/*
 * Connects the review screen to the user's transaction list and to two year-scoped export flows,
 * HTML and Excel. When the screen asks for an export, the chosen year is kept in remembered state
 * and the system create-document picker opens with a suggested file name. When the picker returns,
 * its callback reads the stored year and clears it, then starts the export on the injected
 * coroutine scope. A cancelled picker returns a null URI and only clears the pending state.
 */
package com.pribenex

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.repository.DefaultReviewRepository
import com.pribenex.ui.review.ReviewScreen
import com.pribenex.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the repository, DAOs, user id, activity, scope and snackbar host that the composable route
 * and its export callbacks capture.
 */
class ReviewRoute(
    private val reviewRepo: DefaultReviewRepository,
    private val userId: String,
    private val scope: CoroutineScope,
    private val dailyEntryDao: DailyEntryDao,
    private val transactionDao: TransactionDao,
    private val attachmentDao: AttachmentDao,
    private val activity: MainActivity,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Starts as an empty list, so the screen shows no transactions until the repository flow
        // first emits.
        val reviewTransactions by reviewRepo.observeAllTransactions(userId).collectAsState(emptyList())
        // The picker result carries only a URI, so the year must survive the round trip here; if
        // it is null when a URI arrives, nothing is exported.
        var pendingExportYear by remember { mutableStateOf<Int?>(null) }
        var pendingExportType by remember { mutableStateOf<String?>(null) } // "html" or "excel"
        // The result lambda is remembered with these keys, so the same instance is reused until
        // one of the captured dependencies changes.
        val reviewHtmlLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.CreateDocument("text/html"),
            onResult = remember(scope, dailyEntryDao, userId, transactionDao, attachmentDao, activity) {
                { uri: Uri? ->
                    if (uri == null) { pendingExportYear = null; pendingExportType = null }
                    else pendingExportYear?.let { year ->
                        pendingExportYear = null; pendingExportType = null
                        // The callback only launches work and returns at once; the slow steps run
                        // in this coroutine.
                        scope.launch {
                            try {
                                // Loading, building and writing each switch to Dispatchers.IO,
                                // while counting, logging and snackbars run on the scope's own
                                // dispatcher.
                                val (entries, txns, attachments) = withContext(Dispatchers.IO) {
                                    loadHtmlExportData(dailyEntryDao, userId, transactionDao, attachmentDao)
                                }
                                val html = withContext(Dispatchers.IO) {
                                    buildReviewHtml(entries, txns, attachments, year, activity)
                                }
                                // The day count relies on buildReviewHtml emitting one `<section
                                // class="day"` per day. Changing that markup silently changes this
                                // number.
                                val dayCount = Regex("<section class=\"day\"").findAll(html).count()
                                AppLog.i("MainActivity", "HTML export $year: ${html.length} chars, ${dayCount} days")
                                withContext(Dispatchers.IO) {
                                    writeReviewHtml(html, activity, uri)
                                }
                                AppLog.i("MainActivity", "HTML export written successfully")
                                // A snackbar failure is swallowed here so that a file already
                                // written is not reported through the outer failure branch.
                                try {
                                    snackbarHostState.showSnackbar("已导出 ${dayCount} 天日记 HTML (${year}年)")
                                } catch (ignored: Exception) {}
                            } catch (e: Exception) {
                                AppLog.e("MainActivity", "HTML export failed", e)
                                // Uses a fixed fallback text when the exception has no message.
                                try { snackbarHostState.showSnackbar("导出失败: ${e.message ?: "未知错误"}") } catch (ignored: Exception) {}
                            }
                        }
                    }
                }
            },
        )
        // Follows the same pending-year handling as the HTML launcher but with the xlsx MIME type;
        // its keys leave out attachmentDao because this path does not pass it.
        val reviewExcelLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.CreateDocument(
                mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            ),
            onResult = remember(scope, dailyEntryDao, userId, transactionDao, activity) {
                { uri: Uri? ->
                    if (uri == null) { pendingExportYear = null; pendingExportType = null }
                    else pendingExportYear?.let { year ->
                        pendingExportYear = null; pendingExportType = null
            // Loading, building, writing and user feedback for the spreadsheet are all handled by
            // reviewExcelExport.
            scope.launch { reviewExcelExport(year, activity, uri, snackbarHostState, dailyEntryDao, transactionDao, userId) }
                    }
                }
            },
        )
        // The year is stored before launch because the result callback reads it; the suggested
        // file name embeds the same year.
        val onExportHtml = remember(reviewHtmlLauncher) { { year: Int -> pendingExportYear = year; pendingExportType = "html"; reviewHtmlLauncher.launch("日记全集_${year}年.html") } }
        val onExportExcel = remember(reviewExcelLauncher) { { year: Int -> pendingExportYear = year; pendingExportType = "excel"; reviewExcelLauncher.launch("日记_${year}年.xlsx") } }
        // Passes the collected transactions and both export callbacks to the screen, which chooses
        // the year.
        ReviewScreen(reviewTransactions, onExportHtml, onExportExcel)
    }
}
