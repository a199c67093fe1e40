/*
 * Animates a lazy list so a chosen item scrolls into view.
 */
package com.pribenex.ui.moments

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToSearchHit(
    listState: LazyListState,
    idx: Int,
) {
    // A negative index, e.g. -1, clamps to item 0.
    listState.animateScrollToItem(idx.coerceAtLeast(0))
}
