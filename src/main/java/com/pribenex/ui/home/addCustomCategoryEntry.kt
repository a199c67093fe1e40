package com.pribenex.ui.home

import com.pribenex.data.local.dao.CategoryDao
import com.pribenex.data.local.entity.CategoryEntity
import com.pribenex.util.AppLog

suspend fun HomeViewModel.addCustomCategoryEntry(dao: CategoryDao, trimmed: String, safeGroup: String) {
    try {
        // The new row goes after the highest sortOrder, e.g. max 7 gives 8; with no rows it gets
        // 1.
        val maxOrder = dao.findAll().maxOfOrNull { it.sortOrder } ?: 0
        val now = java.time.Instant.now()
        dao.upsert(
            CategoryEntity(
                id = java.util.UUID.randomUUID().toString(),
                userId = userId,
                name = trimmed,
                type = "expense",
                groupName = safeGroup,
                sortOrder = maxOrder + 1,
                createdAt = now,
                updatedAt = now,
            ),
        )
        AppLog.i("HomeVM", "新增自定义分类「$trimmed」→ 归属「$safeGroup」")
    } catch (e: Exception) {
        AppLog.e("HomeVM", "新增自定义分类失败", e)
        // Keeps only the first 40 characters of the message; a null message shows as "null".
        update { copy(errorMessage = "新增分类失败: ${e.message?.take(40)}") }
    }
}
