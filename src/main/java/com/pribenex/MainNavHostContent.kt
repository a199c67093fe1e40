/*
 * Builds the app's Compose navigation graph from dependencies handed in once at construction, such
 * as the database, DAOs, repositories, view models and auth state holders. Calling invoke from
 * composition with the scaffold's inner padding creates a NavHost. Each route lambda then
 * constructs a small content object holding just the dependencies that screen needs and renders it
 * with the current back stack entry. Auth state flows both ways: login gets the mutable login,
 * loading and error holders, while settings gets isLoggedIn and the read-only admin flag.
 */
package com.pribenex

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.pribenex.data.local.PribeNexDatabase
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.repository.DefaultDailyLedgerRepository
import com.pribenex.data.repository.DefaultReviewRepository
import com.pribenex.sync.SupabaseSyncManager
import com.pribenex.ui.home.HomeUiState
import com.pribenex.ui.home.HomeViewModel
import com.pribenex.ui.moments.DeletedTransaction
import com.pribenex.ui.moments.MomentsUiState
import com.pribenex.ui.moments.MomentsViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Main navigation host that sets up all routes (login, home, moments, daily_ledger, review, settings,
 * admin, admin_user).
 */
internal class MainNavHostContent(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val db: PribeNexDatabase,
    private val activity: MainActivity,
    private val homeViewModel: HomeViewModel?,
    private val homeState: State<HomeUiState?>,
    private val momentsViewModel: MomentsViewModel?,
    private val momentsState: State<MomentsUiState?>,
    private val lastDeleted: State<DeletedTransaction?>,
    private val userId: String,
    private val dailyLedgerRepo: DefaultDailyLedgerRepository,
    private val syncMgr: SupabaseSyncManager?,
    private val reviewRepo: DefaultReviewRepository,
    private val dailyEntryDao: DailyEntryDao,
    private val transactionDao: TransactionDao,
    private val attachmentDao: AttachmentDao,
    private val isAdmin: State<Boolean>,
    private val isLoggedIn: MutableState<Boolean>,
    private val authLoading: MutableState<Boolean>,
    private val authError: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * This must run inside composition. The padding is applied to the whole NavHost, so every
     * destination sits inside the scaffold's bars rather than under them.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The start destination is picked from isLoggedIn at the moment this composes: true opens
        // "home" and false opens "login". The default transitions slide by a quarter of the width.
        // On a 1080 px wide container a new screen enters from 270 px to the right while fading
        // in, and a popped screen moves 270 px to the right while fading out. Routes that pass
        // their own transitions replace these.
        NavHost(
            navController = navController,
            startDestination = if (isLoggedIn.value) "home" else "login",
            modifier = Modifier.padding(innerPadding),
            enterTransition = { slideInHorizontally(initialOffsetX = { it / 4 }) + fadeIn() },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 4 }) + fadeOut() }
        ) {
            // Login, daily_ledger, settings, admin and admin_user use the host's slide
            // transitions, because they declare none of their own.
            composable("login") {
                // A fresh LoginNavContent is built each time this lambda runs. The with call makes
                // it the receiver, so Content resolves against it and is given the back stack
                // entry.
                with(LoginNavContent(
                    scope = scope,
                    db = db,
                    activity = activity,
                    navController = navController,
                    authLoading = authLoading,
                    authError = authError,
                    isLoggedIn = isLoggedIn
                )) { Content(it) }
            }
            // Home, moments and review override all four transitions with plain fades, so moving
            // among these screens does not slide.
            composable(
                "home",
                enterTransition = { fadeIn() },
                exitTransition = { fadeOut() },
                popEnterTransition = { fadeIn() },
                popExitTransition = { fadeOut() }
            ) {
                // homeViewModel is nullable and is passed on as it is, together with the state
                // holder rather than its current value.
                with(HomeDestinationContent(
                    homeViewModel,
                    navController,
                    homeState
                )) { invoke(it) }
            }
            composable(
                "moments",
                enterTransition = { fadeIn() },
                exitTransition = { fadeOut() },
                popEnterTransition = { fadeIn() },
                popExitTransition = { fadeOut() }
            ) {
                // The nullable view model and the momentsState and lastDeleted holders are
                // forwarded as State objects, so their values are read inside MomentsRouteContent
                // and not here.
                MomentsRouteContent(
                    momentsViewModel,
                    navController,
                    momentsState,
                    lastDeleted
                )
            }
            // The date segment has no navArgument entry, so it reaches DailyLedgerRouteContent as a string
            // taken from backStackEntry.
            composable("daily_ledger/{date}") { backStackEntry ->
                DailyLedgerRouteContent(
                    userId = userId,
                    navController = navController,
                    dailyLedgerRepo = dailyLedgerRepo,
                    syncMgr = syncMgr,
                    activity = activity
                )(this, backStackEntry)
            }
            composable(
                "review",
                enterTransition = { fadeIn() },
                exitTransition = { fadeOut() },
                popEnterTransition = { fadeIn() },
                popExitTransition = { fadeOut() }
            ) {
                // ReviewRoute gets the shared coroutine scope and the snackbar host, and receives
                // the three DAOs directly alongside the review repository.
                with(ReviewRoute(
                    reviewRepo = reviewRepo,
                    userId = userId,
                    scope = scope,
                    dailyEntryDao = dailyEntryDao,
                    transactionDao = transactionDao,
                    attachmentDao = attachmentDao,
                    activity = activity,
                    snackbarHostState = snackbarHostState
                )) { invoke(it) }
            }
            composable("settings") {
                // Like the daily ledger route, the invoke call passes both the
                // AnimatedContentScope receiver and the back stack entry.
                SettingsRouteContent(
                    dailyEntryDao,
                    userId,
                    transactionDao,
                    attachmentDao,
                    activity,
                    navController,
                    snackbarHostState,
                    isLoggedIn,
                    isAdmin
                )(this, it)
            }
            composable("admin") {
                // Only the nav controller is passed here, and none of the shared data
                // dependencies.
                AdminRouteContent(navController)(this, it)
            }
            // Both segments are declared as strings and are read from backStackEntry inside
            // AdminUserRouteContent.
            composable(
                "admin_user/{userId}/{name}",
                arguments = listOf(
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType }
                )
            ) { backStackEntry ->
                AdminUserRouteContent(navController)(this, backStackEntry)
            }
        }
    }
}
