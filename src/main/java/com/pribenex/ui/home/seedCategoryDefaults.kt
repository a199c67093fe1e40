package com.pribenex.ui.home

import com.pribenex.data.local.dao.CategoryDao

/**
 * 软删除收入分类并清理多余分类，再按数据库中已有的分类名补齐缺失的支出分类。
 */
internal suspend fun HomeViewModel.seedCategoryDefaults(dao: CategoryDao) {
    // 确保收入分类被软删除
    val now = java.time.Instant.now()
    dao.softDeleteIncome(userId, now, now)
    cleanupExtraCategories(dao, now)

    // Names are read after the deletes so seeding compares against the cleaned-up rows.
    val existingNames = dao.findAll().map { it.name }.toSet()
    seedMissingExpenseCategories(dao, existingNames)
}
