/*
 * Collects the spacing, padding and fixed heights, in dp, that screens share, so layouts use one
 * consistent set of sizes.
 */
package com.pribenex.ui.theme

import androidx.compose.ui.unit.dp

object Dimens {
    val screenHorizontalPadding = 16.dp
    val itemSpacing = 12.dp
    val cardPadding = 16.dp
    val fieldChipIconSize = 18.dp
    val buttonHeight = 52.dp
    /** Height of the amount + save row on the home screen. */
    val AmountDisplayHeight = 64.dp
    val FieldChipHeight = 40.dp
}
