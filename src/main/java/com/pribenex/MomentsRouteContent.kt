/*
 * Shows MomentsScreen once both the view model and its UI state exist, passing the current state,
 * the last deleted transaction and a set of callbacks. View-model callbacks are remembered with
 * the view model as key, and navigation callbacks with the NavController, so recomposition reuses
 * the same lambdas until those objects change.
 */
package com.pribenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.pribenex.ui.moments.DeletedTransaction
import com.pribenex.ui.moments.MomentsScreen
import com.pribenex.ui.moments.MomentsUiState
import com.pribenex.ui.moments.MomentsViewModel
import com.pribenex.ui.navigation.Routes
import java.time.LocalDate

// 参数按 MomentsScreen 的声明顺序依次传入，回调都以 ViewModel / NavController 为 key 记忆。
@Composable
internal fun MomentsRouteContent(
    momentsViewModel: MomentsViewModel?,
    navController: NavHostController,
    momentsState: State<MomentsUiState?>,
    lastDeleted: State<DeletedTransaction?>
) {
    // Renders nothing while either is null; the screen appears on a later recomposition once both
    // exist.
    if (momentsViewModel == null || momentsState.value == null) return
    // The !! relies on the null check just above.
    val state = momentsState.value!!
    MomentsScreen(
        state,
        remember(navController) {
            {
                navController.navigate("home") {
                    // Pops back to the start destination and saves the popped screens' state so it
                    // can be restored later.
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    // Prevents stacking a second home copy when home is already on top.
                    launchSingleTop = true
                }
            }
        },
        remember(momentsViewModel) { momentsViewModel::deleteTransaction },
        lastDeleted.value,
        remember(momentsViewModel) { momentsViewModel::undoDelete },
        remember(momentsViewModel) { momentsViewModel::clearUndo },
        remember(momentsViewModel) { momentsViewModel::startEditing },
        remember(momentsViewModel) { momentsViewModel::cancelEditing },
        remember(momentsViewModel) { { id: String, amount: String, category: String, note: String, city: String, tags: String -> momentsViewModel.updateTransaction(
            id,
            amount,
            category,
            note,
            city,
            tags
        ) } },
        remember(momentsViewModel) { momentsViewModel::syncToCloud },
        remember(momentsViewModel) { momentsViewModel::clearSyncMessage },
        remember(navController) { { date: LocalDate ->
            navController.navigate(Routes.dailyLedger(date.toString()))
        } },
        remember(momentsViewModel) { momentsViewModel::addDayPhoto },
    )
}
