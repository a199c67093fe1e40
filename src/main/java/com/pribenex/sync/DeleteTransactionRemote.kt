/*
 * Deletes one cloud transaction row by id, matching the other delete helpers: true only on a 2xx
 * response.
 */
package com.pribenex.sync

import com.pribenex.util.AppLog

suspend fun SupabaseSyncManager.deleteTransactionRemote(id: String): Boolean {
    return try {
        val resp = SupabaseProvider.api.deleteTransaction("eq.$id")
        if (resp.isSuccessful) AppLog.i("Sync", "云端删除 transaction 成功: $id")
        else AppLog.w("Sync", "云端删除 transaction HTTP ${resp.code()}: $id")
        resp.isSuccessful
    } catch (e: Exception) {
        // Any Exception from the request is logged and turned into false.
        AppLog.e("Sync", "云端删除 transaction 失败: $id — ${e.message}", e)
        false
    }
}
