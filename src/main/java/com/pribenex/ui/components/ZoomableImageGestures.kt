/*
 * Reads one touch sequence from the first down until every pointer lifts, routing it to pinch
 * zoom, pan or swipe-to-dismiss by pointer count and current scale. Zoom, pan and dismiss offset
 * live in shared float states that the caller reads, and each pan is clamped against limits
 * computed from container size, bitmap size and scale.
 */
package com.pribenex.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import com.pribenex.core.image.ZoomMath
import kotlin.math.abs

/**
 * One gesture: two or more pointers pinch-zoom and pan, one pointer pans when zoomed in,
 * otherwise a mostly vertical drag pulls the image down to dismiss it.
 */
private suspend fun AwaitPointerEventScope.zoomGestures(
    containerW: Float,
    containerH: Float,
    dismissThresholdPx: Float,
    onDismiss: () -> Unit,
    dismissDrag: MutableFloatState,
    scale: MutableFloatState,
    panX: MutableFloatState,
    panY: MutableFloatState,
    bmpW: Float,
    bmpH: Float,
) {
    // Starts even when a child already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    // Latches once a drag is judged vertical, so later sideways moves keep dragging down.
    var verticalSwipe = false
    while (true) {
        val event = awaitPointerEvent()
        val active = event.changes.filter { it.pressed }
        // The gesture ends only once no pointer is still pressed.
        if (active.isEmpty()) break

        if (active.size >= 2) {
            dismissDrag.floatValue = 0f
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid()
            // The centroid is passed relative to the container centre, e.g. x 700 in a 1000-wide
            // box gives 200.
            if (zoom != 1f && scale.floatValue >= 1f) {
                applyScale(
                    scale, panX, panY,
                    containerW, bmpW, containerH, bmpH,
                    scale.floatValue * zoom,
                    centroid.x - containerW / 2f,
                    centroid.y - containerH / 2f,
                )
            }
            if (pan != Offset.Zero) {
                panX.floatValue =
                    ZoomMath.clampPan(
                        panX.floatValue + pan.x,
                        maxPanX(containerW, bmpW, scale.floatValue),
                    )
                panY.floatValue =
                    ZoomMath.clampPan(
                        panY.floatValue + pan.y,
                        maxPanY(containerH, bmpH, scale.floatValue),
                    )
            }
            // Consuming moved pointers keeps the pager from scrolling during a pinch.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
            verticalSwipe = false
        } else {
            val change = active.first()
            val d = change.positionChange()
            // The small margin above 1 ignores float drift after zooming back out.
            if (scale.floatValue > 1.001f) {
                panX.floatValue =
                    ZoomMath.clampPan(
                        panX.floatValue + d.x,
                        maxPanX(containerW, bmpW, scale.floatValue),
                    )
                panY.floatValue =
                    ZoomMath.clampPan(
                        panY.floatValue + d.y,
                        maxPanY(containerH, bmpH, scale.floatValue),
                    )
                change.consume()
            } else if (verticalSwipe || abs(d.y) > abs(d.x)) {
                verticalSwipe = true
                // Upward drags cannot go below zero: 30 down then 50 up leaves 0.
                dismissDrag.floatValue = (dismissDrag.floatValue + d.y).coerceAtLeast(0f)
                change.consume()
            }
        }
    }
    // On release, a vertical pull beyond the threshold dismisses; otherwise the offset snaps back
    // to zero.
    if (verticalSwipe) {
        if (dismissDrag.floatValue > dismissThresholdPx) onDismiss()
        else dismissDrag.floatValue = 0f
    }
}
