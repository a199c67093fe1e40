package com.pribenex

/** 恢复状态。 */
enum class RestoreStatus {
    IDLE,        // 未开始
    RESTORING,   // 恢复中
    DONE_CACHE,  // 恢复完成（本地缓存）
    DONE_CLOUD,  // 恢复完成（云端数据）
    /**
     * Separate from FAILED: the restore ran but found nothing to restore.
     */
    DONE_NOTHING,// 无数据可恢复
    FAILED       // 恢复失败
}
