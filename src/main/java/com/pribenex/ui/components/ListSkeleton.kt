/*
 * Draws a placeholder list of pulsing grey bars. ListSkeleton runs a single infinite alpha
 * animation and hands its current value to every SkeletonCard, which lays out three SkeletonBlock
 * bars inside a MoneyCard. Because all cards read the same alpha, they pulse in step rather than
 * each on its own timing. The root column carries the ListSkeletonTags tag so tests can find it.
 */
package com.pribenex.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pribenex.ui.theme.Dimens

/**
 * Lightweight shimmer-less placeholder list with a pulsing alpha.
 */
@Composable
fun ListSkeleton(
    modifier: Modifier = Modifier,
    itemCount: Int = 3,
) {
    // Remembered, so the transition survives recomposition; if it were recreated on each call, the
    // pulse would restart.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Reverse mode fades from 0.35 to 0.7 over 900 ms and then back over another 900 ms, so one
    // full pulse takes 1800 ms.
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeletonAlpha",
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.screenHorizontalPadding)
            .testTag(ListSkeletonTags.ROOT),
        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
    ) {
        // An itemCount of zero or less makes repeat run no times, which leaves an empty padded
        // column.
        repeat(itemCount) {
            SkeletonCard(alpha = alpha)
        }
    }
}

@Composable
private fun SkeletonCard(alpha: Float) {
    MoneyCard(Modifier.fillMaxWidth()) {
        // Two bars sit side by side on top (96 by 22 dp and 56 by 18 dp), with a wider 200 dp bar
        // below after a 10 dp gap.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SkeletonBlock(width = 96.dp, height = 22.dp, alpha = alpha)
            Spacer(Modifier.width(10.dp))
            SkeletonBlock(width = 56.dp, height = 18.dp, alpha = alpha)
        }
        Spacer(Modifier.height(10.dp))
        SkeletonBlock(width = 200.dp, height = 13.dp, alpha = alpha)
    }
}

@Composable
private fun SkeletonBlock(width: Dp, height: Dp, alpha: Float) {
    // Alpha comes before clip and background, so the fade applies to the whole rounded, filled
    // block.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .alpha(alpha)
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceVariant),
    )
}
