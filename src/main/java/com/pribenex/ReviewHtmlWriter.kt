/*
 * Writes finished HTML to a Uri as UTF-8 bytes, throwing IOException when the content resolver
 * returns no stream.
 */
package com.pribenex

import android.net.Uri

import java.io.IOException

/** 将已拼装的 HTML 以 UTF-8 写入用户选中的目标 Uri。 */
suspend fun writeReviewHtml(
    html: String,
    activity: MainActivity,
    uri: Uri,
) {
    activity.contentResolver.openOutputStream(uri)?.use { out ->
        out.write(html.toByteArray(Charsets.UTF_8))
        out.flush()
    } ?: throw IOException("无法打开文件: $uri")
}
