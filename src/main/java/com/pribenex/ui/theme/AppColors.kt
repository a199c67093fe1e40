/*
 * Holds the fixed text, fill and shadow colours the screens share, as ARGB literals; the two card
 * shadow colours differ only in their alpha byte.
 */
package com.pribenex.ui.theme

import androidx.compose.ui.graphics.Color

/** Neutral text and surface colours shared by the screens. */
object AppColors {
    val textPrimary = Color(0xFF1C1B1F)
    val textSecondary = Color(0xFF5F6368)
    val textTertiary = Color(0xFF9AA0A6)
    /** Fill of an unfocused field or an unselected chip. */
    val fill = Color(0xFFF1F3F4)
    val CardShadowAmbient = Color(0x14000000)
    val CardShadowSpot = Color(0x1F000000)
    /** Primary-tinted shadow under the save button. */
    val primaryShadow = Color(0x406750A4)
}
