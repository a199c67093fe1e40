/*
 * Renders the settings screen as a navigation destination and connects its actions to exports,
 * logout and navigation. Two document-creation launchers are remembered across recompositions.
 * Each one starts an export coroutine once the user picks a target file: HTML covers diary
 * entries, transactions and attachments, and CSV covers transactions. Logout clears the auth
 * session and the shared cache before it flips the login flag and resets navigation to the login
 * route.
 */
package com.pribenex

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pribenex.auth.AuthManager
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.sync.SharedStore
import com.pribenex.ui.settings.SettingsScreen
import com.pribenex.util.AppLog
import java.time.LocalDate
import kotlinx.coroutines.launch

class SettingsRouteContent(
    private val dailyEntryDao: DailyEntryDao,
    private val userId: String,
    private val transactionDao: TransactionDao,
    private val attachmentDao: AttachmentDao,
    private val activity: MainActivity,
    private val controller: NavHostController,
    private val snackbarHostState: SnackbarHostState,
    private val isLoggedIn: MutableState<Boolean>,
    private val isAdmin: State<Boolean>
) {


    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
                // This scope is tied to the composition, so exports launched from it are cancelled
                // if the settings screen leaves composition.
                val settingsScope = rememberCoroutineScope()
                // The callback receives a null uri when the user cancels the file picker, so no
                // export runs in that case.
                val htmlExportLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.CreateDocument("text/html")
                ) { uri -> if (uri != null) settingsScope.launch { HtmlExportRunner(activity, dailyEntryDao, transactionDao, attachmentDao, snackbarHostState, uri, userId).export() } }
                val csvExportLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.CreateDocument("text/csv")
                ) { uri -> if (uri != null) settingsScope.launch { runCsvExport(snackbarHostState, transactionDao, userId, activity, uri) } }
                SettingsScreen(
                    username        = AuthManager.username,
                    phone           = AuthManager.phone,
                    onExportCsv     = { csvExportLauncher.launch("支出明细_${LocalDate.now()}.csv") },
                    onExportHtml    = { htmlExportLauncher.launch("日记全集_${LocalDate.now()}.html") },
                    onLogout        = {
                        AppLog.i("MainActivity", "用户主动退出登录: ${AuthManager.username}")
                        AuthManager.logout()
                        // Without this the next user's login would restore this user's JSON cache
                        // into the empty DB.
                        SharedStore.clearAll()
                        isLoggedIn.value = false
                        controller.navigate("login") { popUpTo(0) { inclusive = true } }
                    },
                    onBack          = { controller.popBackStack() },
                    isAdmin         = isAdmin.value,
                    onAdminClick    = { controller.navigate("admin") }
                )
    }
}
