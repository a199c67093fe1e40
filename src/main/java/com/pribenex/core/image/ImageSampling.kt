package com.pribenex.core.image

/**
 * 预览图解码时的 inSampleSize 计算。
 *
 * 给 [android.graphics.BitmapFactory.Options.inSampleSize] 用——BitmapFactory
 * 只接受 **2 的幂**（1/2/4/8…）。按长边计算，取使解码后长边不超过目标长边
 * [OVERSHOOT_TOLERANCE] 倍的最小 2 的幂。
 */
object ImageSampling {

    /** 解码后长边允许超出目标长边的倍数。 */
    const val OVERSHOOT_TOLERANCE = 1.5

    const val MAX_SAMPLE_SIZE = 32

    /**
     * 计算采样率。
     *
     * @param srcWidth  原图宽度；任一参数非正时返回 1
     * @param srcHeight 原图高度
     * @param reqWidth  目标宽度
     * @param reqHeight 目标高度
     * @return 2 的幂 sampleSize，范围 1~32
     */
    fun calculateInSampleSize(
        srcWidth: Int,
        srcHeight: Int,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        if (srcWidth <= 0 || srcHeight <= 0 || reqWidth <= 0 || reqHeight <= 0) return 1
        val srcLong = maxOf(srcWidth, srcHeight)
        val reqLong = maxOf(reqWidth, reqHeight)
        // toInt truncates. For example, 1080 * 1.5 gives a bound of 1620.
        val upperBound = (reqLong * OVERSHOOT_TOLERANCE).toInt()
        var sample = 1
        // Example: a 4000 px long side with a 1080 target gives 4000 > 1620, then 2000 > 1620,
        // then 1000 stops, so the sample is 4. The cap stops at 32 even if the result is still
        // above the bound.
        while (sample < MAX_SAMPLE_SIZE && srcLong / sample > upperBound) {
            sample *= 2
        }
        return sample
    }

    /** 屏幕长边目标。保证至少 1。 */
    fun targetLongSide(screenWidth: Int, screenHeight: Int): Int =
        maxOf(screenWidth, screenHeight).coerceAtLeast(1)
}
