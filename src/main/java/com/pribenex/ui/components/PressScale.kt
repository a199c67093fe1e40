/*
 * Scales the modified element down while its interaction source reports a press and animates it
 * back to full size on release, drawing the change through a graphics layer so layout size and
 * position stay the same.
 */
package com.pribenex.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.pribenex.ui.theme.Motion

/** Tactile press feedback: presses down to 0.96 over 120ms ease-out. */
@Composable
fun Modifier.pressScale(interactionSource: InteractionSource): Modifier {
    // Reflects only presses emitted into this same interaction source.
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = tween(120, easing = Motion.easeOut),
        label = "pressScale",
    )
    return this.graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}
