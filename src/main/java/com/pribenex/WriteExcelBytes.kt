/*
 * Writes the bytes to uri through the activity's ContentResolver and closes the stream, throwing
 * IOException when openOutputStream returns null.
 */
package com.pribenex

import android.net.Uri
import java.io.IOException

internal suspend fun writeExcelBytes(activity: MainActivity, uri: Uri, bytes: ByteArray) {
    activity.contentResolver.openOutputStream(uri)?.use { out -> out.write(bytes); out.flush() }
        ?: throw IOException("\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6: $uri")
}
