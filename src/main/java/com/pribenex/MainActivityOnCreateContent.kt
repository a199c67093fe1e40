/*
 * Builds the app's root Compose screen: a full-screen surface holding a scaffold with a bottom
 * navigation bar, a snackbar host and the main screen content. Content creates the home and
 * moments view models only while logged in, and rebuilds them when the login state or user id
 * changes. It turns app-level flows (restore status, backup messages, admin flag) into moments
 * refreshes and snackbars, and refreshes moments after each home save. A lifecycle observer checks
 * for a stale date on resume. All state, setters and dependencies are then handed to
 * MainScaffoldContent.
 */
package com.pribenex

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.pribenex.auth.AuthManager
import com.pribenex.data.local.PribeNexDatabase
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.CategoryDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.repository.DefaultDailyLedgerRepository
import com.pribenex.data.repository.DefaultQuickRecordRepository
import com.pribenex.data.repository.DefaultReviewRepository
import com.pribenex.ui.home.HomeViewModel
import com.pribenex.ui.moments.MomentsViewModel

/**
 * Holds only the dependencies passed through to the screens; all UI state lives in Compose
 * remember slots inside Content.
 */
class MainActivityContent(
    private val activity: MainActivity,
    private val quickRecordRepo: DefaultQuickRecordRepository,
    private val attachmentDao: AttachmentDao,
    private val categoryDao: CategoryDao,
    private val transactionDao: TransactionDao,
    private val dailyEntryDao: DailyEntryDao,
    private val db: PribeNexDatabase,
    private val dailyLedgerRepo: DefaultDailyLedgerRepository,
    private val reviewRepo: DefaultReviewRepository
) {

    @Composable
    fun Content() {
        val navController = rememberNavController()
        // The back-stack entry is observed as state, so the route and the bottom bar's selection
        // recompose after each navigation.
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentRoute = navBackStackEntry?.destination?.route
        val scope = rememberCoroutineScope()

        val snackbarHostState = remember { SnackbarHostState() }

        // Seeded once from AuthManager.hasSession; later login and logout changes arrive only
        // through the setter lambda passed to MainScaffoldContent.
        var isLoggedIn by remember { mutableStateOf(AuthManager.hasSession) }
        // While logged out no view model is built, so this value only reaches MainScaffoldContent.
        val userId = if (isLoggedIn) AuthManager.userId else ""
        var authLoading by remember { mutableStateOf(false) }
        var authError by remember { mutableStateOf<String?>(null) }

        // The cast throws ClassCastException if the application object is not an App.
        val app = activity.application as App
        val syncMgr = app.syncManager

        // Only the top-level screens show the bottom bar
        val bottomBarRoutes = listOf("home", "moments", "review")
        // For example, route "moments" shows the bar, while a null route (before the graph is set)
        // or any other route hides it.
        val showBottomBar = currentRoute in bottomBarRoutes

        // Keyed on login state and user id, so signing in, signing out or switching user builds a
        // new instance. While logged out this is null.
        val homeViewModel = remember(isLoggedIn, userId) {
            if (isLoggedIn) {
                HomeViewModel(quickRecordRepo, attachmentDao, categoryDao, transactionDao, userId = userId, application = activity.application)
            } else null
        }

        val momentsViewModel = remember(isLoggedIn, userId) {
            if (isLoggedIn) {
                MomentsViewModel(transactionDao, attachmentDao, dailyEntryDao, userId = userId, syncManager = syncMgr, application = activity.application)
            } else null
        }

        // Each home save rebuilds moments, so photos stored with the record show at once.
        LaunchedEffect(homeViewModel, momentsViewModel) {
            // Keyed on both view models, so rebuilding either cancels this collection and starts a
            // new one against the new pair.
            collectSavedEvents(homeViewModel, momentsViewModel)
        }

        val lifecycleOwner = LocalLifecycleOwner.current
        // On every resume both view models check whether their current date has gone stale, e.g.
        // after the app sat in the background past midnight. Keyed on the view models too, so the
        // observer calls the ones built at sign-in rather than the nulls from before it.
        DisposableEffect(lifecycleOwner, homeViewModel, momentsViewModel) {
            // Captures the view models of the composition that created it, which is why they are
            // effect keys.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    homeViewModel?.refreshDateIfStale()
                    momentsViewModel?.refreshDateIfStale()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer on dispose stops a replaced observer from calling view models
            // that have been dropped.
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // Fall back to empty states while logged out
        val homeState by homeViewModel?.state?.collectAsState() ?: remember { mutableStateOf(null) }
        val momentsState by momentsViewModel?.state?.collectAsState() ?: remember { mutableStateOf(null) }
        // Stays null while logged out; the moments screen receives it as is.
        val lastDeleted by momentsViewModel?.lastDeleted?.collectAsState() ?: remember { mutableStateOf(null) }

        val restoreStatus by app.restoreStatus.collectAsState()
        val isAdmin by app.isAdmin().collectAsState()

        // Re-runs on every status change, but only the two finished states trigger a refresh. When
        // logged out the refresh is a no-op.
        LaunchedEffect(restoreStatus) {
            if (restoreStatus == RestoreStatus.DONE_CACHE || restoreStatus == RestoreStatus.DONE_CLOUD) {
                momentsViewModel?.refresh()
            }
        }

        val backupMessage by app.backupMessage.collectAsState()
        // showSnackbar suspends until the snackbar is dismissed or times out, and
        // clearBackupMessage runs only after that. A new message arriving sooner cancels this run,
        // so the earlier message is never cleared here.
        LaunchedEffect(backupMessage) {
            backupMessage?.let {
                snackbarHostState.showSnackbar(it)
                app.clearBackupMessage()
            }
        }

        Scaffold(
            bottomBar = {
                if (showBottomBar) {
                    NavigationBar {
                        // Same three routes as bottomBarRoutes. Any route other than home or
                        // moments, here review, gets the star icon through else.
                        listOf("home", "moments", "review").forEach { route ->
                            val icon = when (route) {
                                "home" -> Icons.Default.Home
                                "moments" -> Icons.Default.History
                                else -> Icons.Default.Star
                            }
                            NavigationBarItem(
                                icon = { Icon(icon, contentDescription = route) },
                                selected = currentRoute == route,
                                onClick = {
                                    if (currentRoute != route) {
                                        navController.navigate(route) {
                                            // Pops back to the start destination and saves the
                                            // popped screens' state. Switching tabs therefore
                                            // never stacks screens, and restoreState brings back
                                            // each tab's earlier state.
                                            popUpTo(navController.graph.findStartDestination().id) {
                                                saveState = true
                                            }
                                            // launchSingleTop keeps a second copy of the
                                            // destination off the top of the stack.
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { innerPadding ->
            MainScaffoldContent(
                innerPadding,
                navController,
                scope,
                db,
                activity,
                homeViewModel,
                homeState,
                momentsViewModel,
                momentsState,
                lastDeleted,
                userId,
                dailyLedgerRepo,
                syncMgr,
                reviewRepo,
                dailyEntryDao,
                transactionDao,
                attachmentDao,
                isAdmin,
                isLoggedIn,
                { isLoggedIn = it },
                authLoading,
                { authLoading = it },
                authError,
                { authError = it },
                snackbarHostState
            )
        }

        // Runs once, on first composition, with that composition's view models. If the user starts
        // logged out, both are null and nothing happens.
        LaunchedEffect(Unit) {
            homeViewModel?.refreshDateIfStale()
            momentsViewModel?.refresh()
        }
    }
}

/**
 * 主窗口：全屏 Surface 包裹主界面内容
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val quickRecordRepo: DefaultQuickRecordRepository,
    private val attachmentDao: AttachmentDao,
    private val categoryDao: CategoryDao,
    private val transactionDao: TransactionDao,
    private val dailyEntryDao: DailyEntryDao,
    private val db: PribeNexDatabase,
    private val dailyLedgerRepo: DefaultDailyLedgerRepository,
    private val reviewRepo: DefaultReviewRepository,
) : @Composable () -> Unit {
    /**
     * A new MainActivityContent is built each time the surface content runs. Its state is held by
     * remember at this call site, so it survives recomposition.
     */
    @Composable
    override fun invoke() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = { MainActivityContent(activity, quickRecordRepo, attachmentDao, categoryDao, transactionDao, dailyEntryDao, db, dailyLedgerRepo, reviewRepo).Content() },
        )
    }
}
