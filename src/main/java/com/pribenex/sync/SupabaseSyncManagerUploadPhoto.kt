package com.pribenex.sync

import com.pribenex.util.AppLog
import kotlinx.coroutines.CancellationException

/**
 * Returns what uploadFile gives back, or null on any failure. Exceptions other than cancellation
 * are caught and logged here, so callers only need to check for null.
 */
internal suspend fun SupabaseSyncManager.uploadPhotoCore(localUri: String, userId: String): String? {
    return try {
        // 1. 读取文件 bytes（区分 content:// 和 file://）
        val (bytes, mimeType) = if (localUri.startsWith("content://")) {
            val uri = android.net.Uri.parse(localUri)
            val stream = context.contentResolver.openInputStream(uri)
                ?: run {
                    AppLog.w("Sync", "uploadPhoto: 无法打开 content URI")
                    // Because run is inline, this return exits uploadPhotoCore itself with null,
                    // not just the run block.
                    return null
                }
            // use closes the stream even if readBytes throws, and the exception then reaches the
            // outer catch.
            val b = stream.use { it.readBytes() }
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            Pair(b, mime)
        } else {
            val uri = android.net.Uri.parse(localUri)
            val path = uri.path
            if (path == null) {
                AppLog.w("Sync", "uploadPhoto: URI无路径 $localUri")
                return null
            }
            val file = java.io.File(path)
            if (!file.exists()) {
                AppLog.w("Sync", "uploadPhoto: 文件不存在 path=$path uri=$localUri")
                return null
            }
            if (!file.canRead()) {
                AppLog.w("Sync", "uploadPhoto: 文件不可读 $path")
                return null
            }
            // The whole file is read into memory before the size check, so an oversized file is
            // still loaded before being rejected.
            val b = file.readBytes()
            AppLog.i("Sync", "uploadPhoto: 读取文件 ${file.length()} bytes, ext=${file.extension}")
            val mime = when (file.extension.lowercase()) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "webp" -> "image/webp"
                "gif" -> "image/gif"
                else -> "image/jpeg"
            }
            Pair(b, mime)
        }

        AppLog.i("Sync", "uploadPhoto: ${bytes.size} bytes, mime=$mimeType")

        // 2. 大小检查：超过 500KB 跳过
        if (bytes.size > 512_000) {
            // The limit is 512,000 bytes (500 × 1024); a file of exactly that size still passes.
            AppLog.w("Sync", "uploadPhoto: 文件过大 ${bytes.size} bytes (max 500KB)，跳过上传")
            return null
        }
        if (bytes.isEmpty()) {
            AppLog.w("Sync", "uploadPhoto: 空文件，跳过上传")
            return null
        }

        // 3. 生成存储路径
        val ext = when {
            mimeType.contains("png") -> "png"
            mimeType.contains("gif") -> "gif"
            else -> "jpg"
        }
        // Millisecond time plus a random 1000–9999 suffix gives names like img-<millis>-4821.png,
        // which makes clashes within the same millisecond unlikely.
        val fileName = "img-${System.currentTimeMillis()}-${(1000..9999).random()}.$ext"
        // Prefixing with userId places each user's uploads under their own folder in the bucket.
        val storagePath = "$userId/$fileName"

        AppLog.i("Sync", "uploadPhoto: 开始上传 $storagePath (${bytes.size} bytes)")

        // 4. 上传到 Supabase Storage（bucket 名为 "photos"）
        val result = SupabaseProvider.uploadFile(
            bucket = "photos",
            path = storagePath,
            fileBytes = bytes,
            contentType = mimeType
        )

        if (result != null) {
            AppLog.i("Sync", "uploadPhoto: 上传成功 $result")
        } else {
            AppLog.w("Sync", "uploadPhoto: Supabase 返回 null")
        }

        // Whatever uploadFile returned becomes the value of the try, null included.
        result
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, instead of the generic catch below
        // turning it into a null result.
        throw e
    } catch (e: Exception) {
        AppLog.e("Sync", "uploadPhoto exception: ${e.message}", e)
        null
    }
}
