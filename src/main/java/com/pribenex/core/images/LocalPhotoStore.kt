/*
 * Copies an image that a content Uri points to into the app's private photos directory under a
 * random name. It shrinks the copy with ImageCompressor and returns the copy's file Uri string, or
 * null if the import fails.
 */
package com.pribenex.core.images

import android.content.Context
import android.net.Uri
import com.pribenex.util.AppLog
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object LocalPhotoStore {
    private const val PHOTO_DIR = "photos"

    fun importToLocal(context: Context, sourceUri: String): String? {
        val source = runCatching { Uri.parse(sourceUri) }.getOrNull() ?: return null
        val dir = File(context.filesDir, PHOTO_DIR).apply { mkdirs() }
        val target = File(dir, "photo_${UUID.randomUUID()}.jpg")

        return try {
            val input = context.contentResolver.openInputStream(source)
            // No file has been opened yet at this point, so there is nothing to clean up before
            // returning null.
            if (input == null) {
                AppLog.w("LocalPhoto", "打不开来源图: ${sourceUri.take(80)}")
                return null
            }
            input.use { ins ->
                FileOutputStream(target).use { out -> ins.copyTo(out) }
            }
            // The result is ignored, so a copy that could not be shrunk is still kept and
            // returned.
            ImageCompressor.compressFile(target)
            Uri.fromFile(target).toString()
        } catch (e: Exception) {
            AppLog.e("LocalPhoto", "导入照片失败: ${sourceUri.take(80)}", e)
            // Removes a partly written copy so that failed imports leave no stray files.
            runCatching { target.delete() }
            null
        }
    }
}
