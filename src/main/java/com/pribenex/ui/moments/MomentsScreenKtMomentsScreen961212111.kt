package com.pribenex.ui.moments

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// compiler-synthesized class
internal class MomentsScreenKtMomentsScreen961212111(
    private val listState: LazyListState,
    private val idx: Int,
    private val snackbarHostState: SnackbarHostState,
    private val hit: Pair<LocalDate, String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Scrolls first so the target item is on screen when the snackbar appears. The message
        // shows only month and day from hit.first, with no year.
        listState.animateScrollToItem(idx)
        snackbarHostState.showSnackbar("已跳转到 ${hit.first.monthValue}月${hit.first.dayOfMonth}日")
    }
}
