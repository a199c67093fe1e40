/*
 * Saves an edit to one transaction. It parses the amount, updates the local row and marks it
 * pending, and mirrors the note into the linked daily entry when the original record was a
 * zero-amount "日记" entry. It then pushes the re-read rows through the sync manager and reports the
 * outcome in the UI state. The original row must be read before the update, because the diary
 * check depends on the values from before the edit.
 */
package com.pribenex.ui.moments

import com.pribenex.core.money.MoneyMinorUnit
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.sync.SupabaseSyncManager
import com.pribenex.util.AppLog
import java.time.Instant

internal class MomentsUpdateTransactionAction(
    private val id: String,
    private val amountText: String,
    private val categoryId: String,
    private val note: String,
    private val city: String,
    private val tags: String,
    private val transactionDao: TransactionDao,
    private val dailyEntryDao: DailyEntryDao?,
    private val syncManager: SupabaseSyncManager?,
    private val updateState: ((MomentsUiState) -> MomentsUiState) -> Unit
) {
    suspend fun execute() {
        try {
            // Parsing runs before any write, so if it throws, nothing has been changed yet and
            // only the save-failed message is shown.
            val amount = MoneyMinorUnit.parseDecimalToMinor(amountText)
            val now = Instant.now()

            // 1. 读取原始记录（需要 dailyEntryId 来联动日记）
            val original = transactionDao.getById(id)

            // 2. 更新本地 transaction
            transactionDao.updateFields(
                id = id, amountMinor = amount, categoryId = categoryId,
                note = note, city = city.takeIf { it.isNotBlank() },
                tags = tags, updatedAt = now
            )
            // updateFields leaves sync_state alone; pending lets the incremental backup retry a failed push.
            transactionDao.updateSyncState(id, "pending", now)

            // 3. 联动更新日记正文（仅当原始记录是金额为 0 的日记时）
            val isDiary = original != null && original.categoryId == "日记" && original.amountMinor == 0L
            // The repeated null check on original lets the compiler smart-cast it, since isDiary
            // alone does not.
            if (isDiary && dailyEntryDao != null && original != null) {
                // The inner try means a diary update failure is only logged and does not undo or
                // abort the transaction save.
                try {
                    // 日记的 note 字段就是正文内容
                    dailyEntryDao.updateDiaryText(original.dailyEntryId, note, now)
                    dailyEntryDao.updateSyncState(original.dailyEntryId, "pending", now)
                } catch (e: Exception) {
                    AppLog.e("MomentsVM", "日记正文联动更新失败", e)
                }
            }

            // 4. 云端推送（同步关联条目）
            var cloudOk = true
            var hasSync = false
            if (syncManager != null) {
                hasSync = true
                // 推送 transaction
                val updatedTx = transactionDao.getById(id)
                if (updatedTx != null) {
                    val txOk = syncManager.pushTransaction(updatedTx)
                    AppLog.i("MomentsVM", "编辑推送云端(交易): ${if (txOk) "成功" else "失败"}")
                    cloudOk = cloudOk && txOk
                }
                // 同时推送 dailyEntry（联动更新）
                if (isDiary && dailyEntryDao != null && original != null) {
                    val entry = dailyEntryDao.getById(original.dailyEntryId)
                    if (entry != null) {
                        val entryOk = syncManager.pushDailyEntry(entry)
                        AppLog.i("MomentsVM", "编辑推送云端(日记): ${if (entryOk) "成功" else "失败"}")
                        cloudOk = cloudOk && entryOk
                    }
                }
            }

            // For example, with no sync manager the result is the local-only message. If the
            // transaction push returns true but the diary push returns false, the result is the
            // failed message.
            val msg = when {
                !hasSync -> "已保存到本地（云同步未配置）"
                cloudOk -> "已保存并同步云端 ✓"
                else -> "已保存到本地，云端同步失败（将自动重试）"
            }
            // editingTransaction is cleared only on this success path. The catch below leaves it
            // set.
            updateState { it.copy(editingTransaction = null, syncMessage = msg) }
        } catch (e: Exception) {
            AppLog.e("MomentsVM", "编辑保存失败", e)
            updateState { it.copy(syncMessage = "保存失败，请重试") }
        }
    }
}
