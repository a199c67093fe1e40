/*
 * Moves local rows owned by one user id to another by calling each DAO's migrateUserId in turn and
 * summing the row counts they return.
 */
package com.pribenex.auth

import com.pribenex.data.local.PribeNexDatabase
import com.pribenex.util.AppLog

/**
 * 本地数据迁移：把本地各表的 user_id 从 [oldUserId] 批量改到 [newUserId]，
 * 使旧用户名下的数据归入新账号。
 */
object LocalDataMigrator {

    /**
     * 把所有表里 user_id = [oldUserId] 的行改为 user_id = [newUserId]。返回迁移行数。
     * [oldUserId] 或 [newUserId] 为空白或两者相等时直接返回 0。
     * 中途出错时记录日志，并返回出错前已迁移的行数。
     */
    suspend fun migrate(db: PribeNexDatabase, oldUserId: String, newUserId: String): Int {
        if (oldUserId.isBlank() || newUserId.isBlank() || oldUserId == newUserId) return 0
        var total = 0
        // If a DAO call throws, the later ones are skipped and total keeps only the counts added
        // before it, e.g. 3 + 5 = 8 when the attachment step fails.
        try {
            total += db.dailyEntryDao().migrateUserId(oldUserId, newUserId)
            total += db.transactionDao().migrateUserId(oldUserId, newUserId)
            total += db.attachmentDao().migrateUserId(oldUserId, newUserId)
            total += db.categoryDao().migrateUserId(oldUserId, newUserId)
        } catch (e: Exception) {
            AppLog.e("Migrate", "本地数据迁移异常", e)
        }
        if (total > 0) {
            AppLog.i("Migrate", "本地数据迁移完成: $oldUserId → $newUserId，共 $total 条")
        }
        return total
    }
}
