/*
 * Fills the constrained box with a horizontal pager of image pages, passing each page the box size
 * and feeding the current page's zoom back into a shared scale state that decides whether swiping
 * between pages is allowed.
 */
package com.pribenex.ui.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier

@Composable
private fun BoxWithConstraintsScope.ZoomableImageBoxContent(
    currentScale: MutableFloatState,
    pagerState: PagerState,
    images: List<String>,
    onDismiss: () -> Unit,
) {
    // Constraints are in pixels, so every page gets the same pixel-sized container.
    val w = constraints.maxWidth.toFloat()
    val h = constraints.maxHeight.toFloat()
    // Paging is only allowed while the current image is not zoomed in.
    val pagerScrollEnabled = currentScale.floatValue <= 1f

    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        userScrollEnabled = pagerScrollEnabled,
    ) { i ->
        val path = images[i]
        // Scale reports from pages other than the current one are dropped, so neighbouring pages
        // cannot lock or unlock paging.
        ZoomableImagePage(
            uriString = path,
            containerWidth = w,
            containerHeight = h,
            isCurrentPage = i == pagerState.currentPage,
            onScaleChange = { s ->
                if (i == pagerState.currentPage) currentScale.floatValue = s
            },
            onDismiss = onDismiss,
        )
    }
}
