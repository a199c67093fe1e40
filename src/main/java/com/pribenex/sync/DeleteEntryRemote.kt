/*
 * Deletes one cloud entry row by id; any non-2xx status or thrown exception yields false, never an
 * error.
 */
package com.pribenex.sync

import com.pribenex.util.AppLog

suspend fun SupabaseSyncManager.deleteEntryRemote(id: String): Boolean {
    return try {
        val resp = SupabaseProvider.api.deleteEntry("eq.$id")
        if (resp.isSuccessful) AppLog.i("Sync", "云端删除 entry 成功: $id")
        else AppLog.w("Sync", "云端删除 entry HTTP ${resp.code()}: $id")
        resp.isSuccessful
    } catch (e: Exception) {
        AppLog.e("Sync", "云端删除 entry 失败: $id — ${e.message}", e)
        // A thrown exception is reported the same way as an HTTP failure.
        false
    }
}
