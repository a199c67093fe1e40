/*
 * Fixed photo limits; 10L * 1024 * 1024 equals 10,485,760 bytes.
 */
package com.pribenex.photos

object PhotoPickerConfig {
    val maxImageSizeBytes: Long = 10L * 1024 * 1024
    val compressedImageMaxDimension: Int = 2048
    val compressedImageQuality: Int = 80
}
