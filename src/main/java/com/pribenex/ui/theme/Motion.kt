/*
 * Holds one shared easing curve that starts quickly and settles slowly into its end value.
 */
package com.pribenex.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

object Motion {
    val easeOut = CubicBezierEasing(0f, 0f, 0.2f, 1f)
}
