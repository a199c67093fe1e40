/*
 * Builds a full-width themed card by putting the caller's modifier first, adding width and a soft
 * shadow, then passing that chain to a Surface whose own elevations are zero, so only that shadow
 * shows; the caller's content sits in a padded Column inside.
 */
package com.pribenex.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.Dimens

private val CARD_BORDER_WIDTH = 0.5.dp

/**
 * 主题化卡片——统一外观给所有卡片：shapes.medium 圆角 + 0.5.dp outline（alpha 0.35）边框 +
 * soft shadow（见 [AppColors.CardShadowAmbient]/[AppColors.CardShadowSpot]）。
 *
 * [Surface] 的 `tonalElevation` 与 `shadowElevation` 均为 0，阴影由外部 [shadow] modifier 提供。
 *
 * @param padding 内边距，默认 [Dimens.cardPadding]
 */
@Composable
fun MoneyCard(
    modifier: Modifier = Modifier,
    padding: Dp = Dimens.cardPadding,
    verticalArrangement: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // One shape value feeds both the shadow and the Surface, so the shadow's outline follows the
    // card's rounded corners.
    val shape = MaterialTheme.shapes.medium
    // With clip = false the shadow modifier draws only the shadow and clips nothing, leaving the
    // Surface to clip to the shape.
    val shadowModifier = modifier
        .fillMaxWidth()
        .shadow(
            elevation = 4.dp,
            shape = shape,
            clip = false,
            ambientColor = AppColors.CardShadowAmbient,
            spotColor = AppColors.CardShadowSpot
        )
    Surface(
        modifier = shadowModifier,
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(CARD_BORDER_WIDTH, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f))
    ) {
        // verticalArrangement is a Dp gap between children; the 0.dp default stacks them with no
        // space.
        Column(modifier = Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(verticalArrangement), content = content)
    }
}
