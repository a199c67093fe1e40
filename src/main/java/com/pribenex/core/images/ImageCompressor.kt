/*
 * Shrinks oversized images so their encoded size is meant to stay within MAX_BYTES. compress reads
 * the whole stream, returns the bytes untouched when they are small enough or cannot be decoded,
 * and otherwise decodes a downsampled bitmap and re-encodes it as JPEG at falling quality.
 * compressFile uses compress to overwrite a file in place.
 */
package com.pribenex.core.images

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * 图片压缩：原图超过阈值时先按 2 的倍数降采样，使宽高都不超过 MAX_DIMENSION，
 * 再逐步降低 JPEG 质量，直到不超过 MAX_BYTES 或质量降到下限。
 */
object ImageCompressor {
    private const val MAX_BYTES = 2_048_000L
    private const val MAX_DIMENSION = 3000

    /**
     * Input at or under MAX_BYTES comes back as the same bytes. Larger input is always re-encoded
     * as JPEG, whatever its original format.
     */
    fun compress(input: InputStream, mimeType: String? = "image/jpeg"): ByteArray {
        val byteArray = input.readBytes()
        if (byteArray.size <= MAX_BYTES) return byteArray

        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, options)

        val width = options.outWidth
        val height = options.outHeight
        if (width <= 0 || height <= 0) return byteArray

        // Doubles the sample size until both sides fit. For example, 8000x6000 tries 2 (4000x3000,
        // still too wide) and then 4, which decodes to 2000x1500.
        var inSampleSize = 1
        while (width / inSampleSize > MAX_DIMENSION || height / inSampleSize > MAX_DIMENSION) {
            inSampleSize *= 2
        }

        options.inJustDecodeBounds = false
        options.inSampleSize = inSampleSize
        val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, options)
            ?: return byteArray

        // Tries qualities 85, 75, 65, 55, 45, 35 and 25, stopping at the first result within
        // MAX_BYTES. If the result at 25 is still too large, it is returned anyway.
        var quality = 85
        var compressed: ByteArray
        do {
            compressed = ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                out.toByteArray()
            }
            quality -= 10
        } while (compressed.size > MAX_BYTES && quality >= 20)

        // The bitmap is only needed for encoding, so its pixel memory is released before
        // returning.
        bitmap.recycle()
        return compressed
    }

    /**
     * Returns false for a missing file, a small file or any exception. It returns true after
     * rewriting the file, even when compress handed back the original bytes.
     */
    fun compressFile(file: File): Boolean {
        if (!file.exists() || file.length() <= MAX_BYTES) return false
        return try {
            val compressed = FileInputStream(file).use { compress(it, null) }
            FileOutputStream(file).use { it.write(compressed) }
            true
        } catch (_: Exception) {
            false
        }
    }
}
