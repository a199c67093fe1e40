/*
 * Deletes one cloud attachment row by id and reports success as a Boolean rather than throwing.
 */
package com.pribenex.sync

import com.pribenex.util.AppLog

suspend fun SupabaseSyncManager.deleteAttachmentRemote(id: String): Boolean {
    return try {
        // The eq. prefix builds a PostgREST equality filter on the id.
        val resp = SupabaseProvider.api.deleteAttachment("eq.$id")
        if (resp.isSuccessful) AppLog.i("Sync", "云端删除 attachment 成功: $id")
        else AppLog.w("Sync", "云端删除 attachment HTTP ${resp.code()}: $id")
        resp.isSuccessful
    } catch (e: Exception) {
        AppLog.e("Sync", "云端删除 attachment 失败: $id — ${e.message}", e)
        false
    }
}
