/*
 * Writes the finished HTML string to the content Uri as UTF-8 bytes.
 */
package com.pribenex

import android.net.Uri
import java.io.IOException

internal class HtmlFileWriter(
    private val activity: MainActivity,
    private val uri: Uri,
    private val html: String,
) {
    fun write() {
        // A null stream throws an IOException, which the runner reports as a failed export.
        activity.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(html.toByteArray(Charsets.UTF_8))
            stream.flush()
        } ?: throw IOException("无法打开文件: $uri")
    }
}
