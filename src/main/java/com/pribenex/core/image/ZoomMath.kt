/*
 * Pure float math for an image viewer. fitSize gives the base size at scale 1, and clampScale and
 * maxPan bound zoom and pan. panAfterScale keeps a focus point fixed while zooming, and its result
 * still needs clampPan. Degenerate sizes or NaN fall back to zero pan or the minimum scale.
 */
package com.pribenex.core.image

/**
 * 看图页的纯数学工具：缩放、平移边界、双击目标、下滑关闭阈值。
 *
 * 全部是无 Android 依赖的纯函数。
 *
 * "未知/退化输入一律回退"：尺寸任一为非正、比例 NaN 等情况，宁可当没放大
 * （平移归零）也不算出离谱的坐标，避免图被推出屏幕。
 */
object ZoomMath {

    /** 双击放大的目标比例。 */
    const val DOUBLE_TAP_SCALE = 2.5f

    /** 最大缩放比例。 */
    const val MAX_SCALE = 5f

    /** 最小缩放比例（=不缩小）。 */
    const val MIN_SCALE = 1f

    /**
     * 双击目标：已放大（>1）就点一次还原到 1；未放大就放到 [DOUBLE_TAP_SCALE]。
     * 保证两次双击闭环（放大→还原）。
     */
    fun doubleTapTarget(currentScale: Float): Float =
        if (currentScale > MIN_SCALE) MIN_SCALE else DOUBLE_TAP_SCALE

    /** 把比例钳到 [MIN_SCALE]..[MAX_SCALE]；NaN 回退 [MIN_SCALE]。 */
    fun clampScale(scale: Float): Float =
        if (scale.isNaN()) MIN_SCALE else scale.coerceIn(MIN_SCALE, MAX_SCALE)

    /**
     * ContentScale.Fit 下图片在容器里、缩放比例为 1 时的显示尺寸。
     * 任一尺寸非正返回 (0,0)，由调用方当退化态处理。
     */
    fun fitSize(
        containerWidth: Float,
        containerHeight: Float,
        contentWidth: Float,
        contentHeight: Float
    ): Pair<Float, Float> {
        // Non-positive sizes would divide by zero or flip signs, so they yield an empty size
        // instead.
        if (containerWidth <= 0f || containerHeight <= 0f ||
            contentWidth <= 0f || contentHeight <= 0f
        ) return 0f to 0f
        // The smaller ratio fits both sides: a 1000x500 image in a 400x400 container gives
        // min(0.4, 0.8) = 0.4, so 400x200.
        val base = minOf(
            containerWidth / contentWidth,
            containerHeight / contentHeight
        )
        return contentWidth * base to contentHeight * base
    }

    /**
     * 最大允许平移量（单侧）。缩放后图片比容器大出的部分即可平移的范围，
     * 平移时以此钳之，保证图片边缘不会越过容器。
     * 图片缩放后不超出容器 → 0（不允许平移）。
     */
    fun maxPan(containerSize: Float, displaySize: Float, scale: Float): Float {
        if (containerSize <= 0f || displaySize <= 0f) return 0f
        val scaledSize = displaySize * clampScale(scale)
        // Half the overflow goes to each side: display 400 at scale 2 in a 400 container gives 800
        // - 400 = 400, so pan stays within ±200.
        val overflow = scaledSize - containerSize
        return if (overflow <= 0f) 0f else overflow / 2f
    }

    /** 把平移量钳进 ±[maxPan]。maxPan≤0 时恒 0。NaN 归 0。 */
    fun clampPan(value: Float, maxPan: Float): Float {
        if (maxPan <= 0f) return 0f
        if (value.isNaN()) return 0f
        return value.coerceIn(-maxPan, maxPan)
    }

    /**
     * 以焦点为中心缩放时计算新的平移，使焦点位置保持不变：
     *   newPan = F - (F - oldPan) * (newScale / oldScale)
     * 调用方自行 [clampPan]。任一比例非正时返回原平移。
     */
    fun panAfterScale(
        focusX: Float,
        focusY: Float,
        oldScale: Float,
        newScale: Float,
        oldPanX: Float,
        oldPanY: Float
    ): Pair<Float, Float> {
        // Non-positive scales would make the ratio undefined or negative, so the pan is left as it
        // was.
        if (oldScale <= 0f || newScale <= 0f) return oldPanX to oldPanY
        val ratio = newScale / oldScale
        val newPanX = focusX - (focusX - oldPanX) * ratio
        val newPanY = focusY - (focusY - oldPanY) * ratio
        return newPanX to newPanY
    }

    /**
     * 下滑关闭阈值：容器高度的 20%；高度非正时为 0。
     */
    fun dismissThreshold(containerHeight: Float): Float =
        if (containerHeight <= 0f) 0f else containerHeight / 5f
}
