/*
 * Restores a deleted transaction in the local database, re-adds a pending, undeleted copy to
 * SharedStore, and pushes that copy to the cloud when a sync manager is present. Any exception
 * from these steps is logged and reported to the UI as a sync message.
 */
package com.pribenex.ui.moments

import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.sync.SharedStore
import com.pribenex.sync.SupabaseSyncManager
import com.pribenex.util.AppLog
import java.time.Instant

internal class MomentsUndoDeleteAction(
    private val deleted: DeletedTransaction,
    private val transactionDao: TransactionDao,
    private val syncManager: SupabaseSyncManager?,
    private val updateState: ((MomentsUiState) -> MomentsUiState) -> Unit
) {
    suspend fun execute() {
        // One timestamp serves the restore and both copies, so the local row, the SharedStore
        // entry and the pushed record all carry the same updatedAt.
        val now = Instant.now()
        val tx = deleted.entity
        try {
            // 恢复本地
            transactionDao.restore(tx.id, now)
            // 重新加入 SharedStore
            SharedStore.addTransaction(tx.copy(updatedAt = now, deletedAt = null, syncState = "pending"))
            // 重新推送云端
            syncManager?.pushTransaction(tx.copy(updatedAt = now, deletedAt = null, syncState = "pending"))
            AppLog.i("MomentsVM", "已撤销删除: ${tx.id}")
        } catch (e: Exception) {
            // This catch covers all three steps. The UI state only gains a failure message, and
            // the rest of MomentsUiState is left as it was.
            AppLog.e("MomentsVM", "撤销删除失败", e)
            updateState { it.copy(syncMessage = "撤销失败，记录未恢复") }
        }
    }
}
