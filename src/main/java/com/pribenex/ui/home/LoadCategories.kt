/*
 * Adds a suspending HomeViewModel extension that returns the DAO's findAll result unchanged.
 */
package com.pribenex.ui.home

import com.pribenex.data.local.dao.CategoryDao
import com.pribenex.data.local.entity.CategoryEntity

/**
 * 读取数据库中的全部分类。
 */
internal suspend fun HomeViewModel.loadCategories(dao: CategoryDao): List<CategoryEntity> {
    return dao.findAll()
}
