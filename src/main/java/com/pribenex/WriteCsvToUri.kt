/*
 * Writes the CSV string as UTF-8 bytes to the URI's output stream, and throws IOException when the
 * content resolver returns no stream.
 */
package com.pribenex

import android.net.Uri

import java.io.IOException

internal suspend fun writeCsvToUri(
    activity: MainActivity,
    uri: Uri,
    csv: String,
) {
    val outputStream = activity.contentResolver.openOutputStream(uri)
        ?: throw IOException("无法打开文件: $uri")
    outputStream.use { stream ->
        val bytes = csv.toByteArray(Charsets.UTF_8)
        stream.write(bytes)
        stream.flush()
    }
}
