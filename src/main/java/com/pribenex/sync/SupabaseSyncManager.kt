package com.pribenex.sync

import com.pribenex.auth.AuthManager
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.util.AppLog
import java.time.Instant
import retrofit2.HttpException

data class PullResult(
    val entries: List<DailyEntryEntity> = emptyList(),
    val transactions: List<TransactionEntity> = emptyList(),
    val attachments: List<AttachmentEntity> = emptyList()
)

/**
 * Supabase 同步管理器。
 */
class SupabaseSyncManager {

    /**
     * 从云端全量拉取所有数据覆盖本地缓存。
     */
    suspend fun pullAll(userId: String): PullResult {
        // This call sits outside the try, so a token refresh failure reaches the caller instead of
        // becoming an empty result.
        AuthManager.ensureFreshToken()
        AppLog.i("Sync", "[pullAll] 开始从云端拉取全量数据...")
        try {
            val api = SupabaseProvider.api
            val filter = "eq.$userId"

            // All three fetches finish before any local write, so a failure in any one aborts the
            // pull with the database untouched.
            val entriesRaw  = api.getEntries(filter)
            val txsRaw      = api.getTransactions(filter)
            val attsRaw     = api.getAttachments(filter)

            // Rows that fail to parse are dropped silently, so counts can be lower than what the
            // server returned.
            val entries      = entriesRaw.mapNotNull { parseEntry(it) }
            val transactions = txsRaw.mapNotNull { parseTransaction(it) }
            val attachments  = attsRaw.mapNotNull  { parseAttachment(it) }

            AppLog.i("Sync", "[pullAll] 云端返回: entries=${entries.size} txs=${transactions.size} atts=${attachments.size}")

            val now = Instant.now()

            // 保护本地尚未备份的数据，不被云端数据覆盖；被保护的本地项原样保留在结果中
            var skippedPending = 0
            var photosRestored = 0
            val appliedEntries = mutableListOf<DailyEntryEntity>()
            for (entity in entries) {
                val local = db.dailyEntryDao().getById(entity.id)
                // A protected record keeps its local copy in the result; if no local row exists,
                // nothing is added for that id.
                if (!shouldApplyPulledRecord(local?.syncState)) {
                    AppLog.w("Sync", "[pullAll] 跳过覆盖本地未备份日记（保护用户输入）: ${entity.id}")
                    skippedPending++
                    if (local != null) {
                        appliedEntries.add(local)
                    }
                } else {
                    // updatedAt is set to the pull time, not the cloud value, so every applied
                    // record shares one timestamp.
                    val merged = entity.copy(updatedAt = now)
                    db.dailyEntryDao().upsert(merged)
                    appliedEntries.add(merged)
                }
            }

            val appliedTransactions = mutableListOf<TransactionEntity>()
            for (tx in transactions) {
                val local = db.transactionDao().getById(tx.id)
                if (!shouldApplyPulledRecord(local?.syncState)) {
                    AppLog.w("Sync", "[pullAll] 跳过覆盖本地未备份记录（保护用户输入）: ${tx.id}")
                    skippedPending++
                    if (local != null) {
                        appliedTransactions.add(local)
                    }
                } else {
                    val merged = tx.copy(updatedAt = now)
                    db.transactionDao().upsert(merged)
                    appliedTransactions.add(merged)
                }
            }

            // 恢复照片（Base64 → 本地文件路径）
            for (att in attachments) {
                val storagePath = att.storagePath
                // Values starting with "http" are kept as remote links; any other non-empty value
                // is treated as Base64 photo data.
                val restoredPath = if (!storagePath.isNullOrEmpty() && !storagePath.startsWith("http")) {
                    restorePhotoFromBase64(storagePath, att.ownerType, att.ownerId)
                } else null

                // When restoring gives null, the attachment is stored unchanged, keeping its
                // original syncState.
                val finalAtt = if (restoredPath != null) {
                    photosRestored++
                    att.copy(storagePath = restoredPath, syncState = "synced")
                } else att

                db.attachmentDao().upsert(finalAtt.copy(updatedAt = now))
            }

            // 用合并后的数据刷新显示缓存
            if (appliedEntries.isNotEmpty()) {
                // The cache is replaced, not merged, so local records absent from the pull
                // disappear from it; an empty pull leaves it as it was.
                SharedStore.entries.clear()
                SharedStore.entries.addAll(appliedEntries)
                SharedStore.saveEntries()
            }
            if (appliedTransactions.isNotEmpty()) {
                SharedStore.transactions.clear()
                SharedStore.transactions.addAll(appliedTransactions)
                SharedStore.saveTransactions()
            }
            // 附件元数据始终全量覆盖（附件不涉及保护逻辑）
            if (attachments.isNotEmpty()) {
                SharedStore.attachments.clear()
                SharedStore.attachments.addAll(attachments)
                SharedStore.saveAttachments()
            }

            // Reached only on success, so a failed pull never advances the sync time.
            saveSyncTime()
            AppLog.i("Sync", "[pullAll] ✅ 完成: entries=${appliedEntries.size} txs=${appliedTransactions.size} atts=${attachments.size} photosRestored=$photosRestored 跳过本地未备份=$skippedPending | 缓存已同步")
            return PullResult(appliedEntries, appliedTransactions, attachments)
        } catch (e: HttpException) {
            // At most 500 characters of the error body are logged, and a failure while reading it
            // is ignored.
            val body = try { e.response()?.errorBody()?.string()?.take(500) } catch (_: Exception) { null }
            AppLog.e("Sync", "[pullAll] HTTP ${e.code()}: ${body ?: e.message()}", e)
            return PullResult()
        } catch (e: Exception) {
            AppLog.e("Sync", "[pullAll] 失败: ${e.message}", e)
            return PullResult()
        }
    }

}
