/*
 * Bridges the activity's plain values into the State objects that MainNavHostContent takes.
 * Read-only values are wrapped with rememberUpdatedState, so each recomposition refreshes one
 * State object instead of making a new one. Each value and setter pair becomes a ForwardingState.
 * The nav host builder is then invoked with the scaffold padding.
 */
package com.pribenex

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavHostController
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
 * Scaffold body: hands the activity's plain values to the nav host as States, and each
 * value + setter pair as a MutableState whose writes go back to the owner.
 */
@Composable
internal fun MainScaffoldContent(
    innerPadding: PaddingValues,
    navController: NavHostController,
    scope: CoroutineScope,
    db: PribeNexDatabase,
    activity: MainActivity,
    homeViewModel: HomeViewModel?,
    homeState: HomeUiState?,
    momentsViewModel: MomentsViewModel?,
    momentsState: MomentsUiState?,
    lastDeleted: DeletedTransaction?,
    userId: String,
    dailyLedgerRepo: DefaultDailyLedgerRepository,
    syncMgr: SupabaseSyncManager?,
    reviewRepo: DefaultReviewRepository,
    dailyEntryDao: DailyEntryDao,
    transactionDao: TransactionDao,
    attachmentDao: AttachmentDao,
    isAdmin: Boolean,
    isLoggedIn: Boolean,
    setLoggedIn: (Boolean) -> Unit,
    authLoading: Boolean,
    setAuthLoading: (Boolean) -> Unit,
    authError: String?,
    setAuthError: (String?) -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    MainNavHostContent(
        navController, scope, db, activity,
        homeViewModel, rememberUpdatedState(homeState),
        momentsViewModel, rememberUpdatedState(momentsState), rememberUpdatedState(lastDeleted),
        userId, dailyLedgerRepo, syncMgr, reviewRepo, dailyEntryDao, transactionDao, attachmentDao,
        rememberUpdatedState(isAdmin),
        forwardingState(isLoggedIn, setLoggedIn),
        forwardingState(authLoading, setAuthLoading),
        forwardingState(authError, setAuthError),
        snackbarHostState,
    )(innerPadding)
}

@Composable
private fun <T> forwardingState(value: T, setter: (T) -> Unit): MutableState<T> {
    // remember keeps one ForwardingState per call site, while latest and latestSetter are
    // refreshed on every recomposition. That way the newest setter lambda from the caller is the
    // one that runs.
    val latest = rememberUpdatedState(value)
    val latestSetter = rememberUpdatedState(setter)
    return remember { ForwardingState(latest) { latestSetter.value(it) } }
}

/**
 * A write stores nothing. After value = true, the getter still returns the old value until the
 * owner recomposes and passes true back in.
 */
private class ForwardingState<T>(private val latest: State<T>, private val setter: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = latest.value
        set(v) = setter(v)
    override fun component1(): T = value
    /**
     * Returns the forwarding setter, so destructuring into a value and a setter behaves like any
     * MutableState.
     */
    override fun component2(): (T) -> Unit = setter
}
