package com.pribenex.ui.home

import com.pribenex.data.catalog.CategoryCatalog
import com.pribenex.data.local.entity.CategoryEntity
import kotlinx.coroutines.flow.update

/**
 * 把数据库查出来的分类列表更新到 UI State，分类名按字典序排序。
 *
 * 用 [presetNames] 区分系统预设和自定义分类，
 * 自定义分类按 [groupName] 分组，分组为空白时归入「其它」。
 */
internal fun HomeViewModel.applyCategoryList(entities: List<CategoryEntity>) {
    // Includes preset and custom names alike; duplicate names are kept.
    val names = entities.map { it.name }.sorted()
    val presetNames = CategoryCatalog.presetNames
    val groups = entities
        .filter { it.name !in presetNames }
        .associate { it.name to (it.groupName?.takeIf { g -> g.isNotBlank() } ?: "其它") }
    _state.update { it.copy(expenseCategoryNames = names, expenseCategoryGroups = groups) }
}
