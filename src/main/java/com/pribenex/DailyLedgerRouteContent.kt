/*
 * Renders the daily ledger route. It reads a date from the back stack entry, gets a
 * DailyLedgerViewModel for that date and user, and passes the view model's collected state and
 * handlers into DailyLedgerScreen. The constructor supplies the repository, the optional sync
 * manager and the activity that the view model factory needs.
 */
package com.pribenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pribenex.data.repository.DefaultDailyLedgerRepository
import com.pribenex.sync.SupabaseSyncManager
import com.pribenex.ui.ledger.DailyLedgerScreen
import com.pribenex.ui.ledger.DailyLedgerViewModel
import java.time.LocalDate

//=============================================================================
// Daily Ledger 详情页路由
//=============================================================================

internal class DailyLedgerRouteContent(
    private val userId: String,
    private val navController: NavHostController,
    private val dailyLedgerRepo: DefaultDailyLedgerRepository,
    private val syncMgr: SupabaseSyncManager?,
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing "date" argument falls back to today's date string, and that string is also a
        // remember key.
        val dateStr = backStackEntry.arguments?.getString("date") ?: LocalDate.now().toString()
        // A malformed string also leads to today, but dateStr keeps the raw text, so the remember
        // key can differ from the parsed date.
        val date = try { LocalDate.parse(dateStr) } catch (_: Exception) { LocalDate.now() }
        val owner = requireNotNull(LocalViewModelStoreOwner.current)
        // remember repeats the lookup only when dateStr or userId change, but the provider key is
        // the class alone, so a DailyLedgerViewModel already in this owner's store is returned
        // without calling the factory.
        val vm: DailyLedgerViewModel = remember(dateStr, userId) {
            // The sync action is passed only when syncMgr is non-null, otherwise null; the
            // application must be an App to supply appScope.
            ViewModelProvider(owner, DailyLedgerViewModel.Factory(dailyLedgerRepo, userId, date, syncMgr?.let { syncActionFor(it) }, (activity.application as App).appScope))[DailyLedgerViewModel::class.java]
        }
        val state by vm.state.collectAsState()
        // onBackHome and onBack do the same thing: each pops one back stack entry.
        DailyLedgerScreen(
            state = state,
            totalMoneyDisplay = vm.totalExpenseText,
            onDiaryChanged = vm::onDiaryChanged,
            onSaveDiary = vm::saveDiary,
            onClearMessage = vm::clearMessage,
            onBackHome = { navController.popBackStack() },
            onBack = { navController.popBackStack() }
        )
    }

}
