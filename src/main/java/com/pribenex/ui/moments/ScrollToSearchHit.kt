package com.pribenex.ui.moments

import androidx.compose.foundation.lazy.LazyListState

import kotlin.jvm.internal.Ref

internal suspend fun scrollToSearchHit(
    listState: LazyListState,
    idx: Ref.IntRef,
) {
    // A negative index is clamped to 0, which scrolls to the top, because animateScrollToItem
    // rejects negative indices.
    listState.animateScrollToItem(idx.element.coerceAtLeast(0))
}
