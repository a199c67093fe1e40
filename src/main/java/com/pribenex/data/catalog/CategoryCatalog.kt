package com.pribenex.data.catalog

/**
 * The single source of truth for pre-defined expense categories. Provides:
 *  - [expenseGroups], the preset categories grouped by scene,
 *  - [presetNames] to tell preset categories apart from user-created ones, and
 *  - [groupsMatching] to filter the groups by search text.
 */
object CategoryCatalog {

    /** Pre-defined categories grouped by scene, in display order. */
    val expenseGroups: List<CategoryGroup> = listOf(
        CategoryGroup(
            title = "餐饮",
            items = listOf("早餐", "午餐", "晚餐", "夜宵", "外卖", "聚餐", "零食", "水果", "买菜"),
        ),
        CategoryGroup(
            title = "烟酒",
            items = listOf("烟", "酒", "请客"),
        ),
        CategoryGroup(
            title = "饮品",
            items = listOf("饮料", "纯净水", "茶叶", "咖啡", "奶茶"),
        ),
        CategoryGroup(
            title = "居家",
            items = listOf("话费", "电费", "燃气费", "水费", "物业", "宽带", "房租", "维修", "家政"),
        ),
        CategoryGroup(
            title = "交通",
            items = listOf("加油", "公交", "地铁", "打车", "停车", "过路费", "车票", "机票", "保养", "罚款"),
        ),
        CategoryGroup(
            title = "购物",
            items = listOf("网购", "超市", "日用", "服饰", "数码", "家电", "美妆", "母婴", "宠物"),
        ),
        CategoryGroup(
            title = "人情",
            items = listOf("红包", "随礼", "礼物"),
        ),
        CategoryGroup(
            title = "娱乐",
            items = listOf("电影", "KTV", "游戏", "旅游", "运动", "演出"),
        ),
        CategoryGroup(
            title = "医疗",
            items = listOf("药品", "医院", "门诊", "体检", "牙科"),
        ),
        CategoryGroup(
            title = "学习",
            items = listOf("书籍", "培训", "学费", "文具"),
        ),
        CategoryGroup(
            title = "通讯",
            items = listOf("流量", "邮费", "快递"),
        ),
        CategoryGroup(
            title = "金融",
            items = listOf("手续费", "利息", "保险", "税费"),
        ),
    )

    /** Flat set of every pre-defined name (for "is this a user category?" checks). */
    val presetNames: Set<String> = expenseGroups.flatMap { it.items }.toSet()

    /** Every pre-defined name in display order (preset groups flattened). */
    val presetNamesInOrder: List<String> = expenseGroups.flatMap { it.items }

    /** The pre-defined group titles themselves (to tell a real group from "其它"). */
    private val presetTitles: Set<String> = expenseGroups.map { it.title }.toSet()

    /** Group titles a user category can be assigned to: every preset title, then [OTHER_GROUP_TITLE]. */
    val assignableGroupTitles: List<String> = expenseGroups.map { it.title } + OTHER_GROUP_TITLE

    /** Catch-all bucket for user categories that haven't been assigned to a preset group. */
    const val OTHER_GROUP_TITLE = "其它"

    /**
     * Category groups whose items contain [query] (trimmed, case-insensitive), in display
     * order, with empty groups dropped. Built from the pre-defined [expenseGroups] plus the
     * user's own categories: each user category is merged into the group it was assigned to
     * (from [customGroups] = name->group) or, when its group is not a preset title, a trailing
     * "其它" bucket. Entries of [customGroups] whose name equals a pre-defined category are
     * ignored (they'd duplicate a quick-add chip).
     *
     * A blank [query], or one that exactly equals a known category (preset, custom, or one of
     * [knownCategoryNames]), returns everything (catalog groups, then "其它" if any).
     */
    fun groupsMatching(
        query: String,
        customGroups: Map<String, String> = emptyMap(),
        knownCategoryNames: Set<String> = emptySet(),
    ): List<CategoryGroup> {
        // The query is trimmed, so surrounding spaces neither defeat the exact check nor become
        // part of the substring searched for.
        val q = query.trim()
        // A custom entry whose name is a preset is dropped, so each preset name appears only once,
        // in its own preset group.
        val customItems = customGroups.filterKeys { it !in presetNames }
        // Exact match → the query is a known category (preset / user / knownCategoryNames);
        // then nothing is filtered out.
        val exact = q.isNotEmpty() &&
            (q in presetNames || q in customItems.keys || q in knownCategoryNames)
        // A query that exactly names a known category turns filtering off. For example, "午餐"
        // returns every group, not only 餐饮. This check is case-sensitive, unlike matches.
        val showAll = q.isEmpty() || exact

        // Substring match ignoring case, so "ktv" keeps KTV. When showAll is set, every name
        // passes.
        fun matches(name: String) = showAll || name.contains(q, ignoreCase = true)

        // Merge user categories into the group they were assigned to (title -> items),
        // preserving name order within each bucket.
        val customByGroup: Map<String, List<String>> = customItems.entries
            .groupBy(
                keySelector = { e -> e.value.takeIf { it in presetTitles } ?: OTHER_GROUP_TITLE },
                valueTransform = { it.key },
            )

        // Within a group, preset items keep their catalog order and the assigned custom names
        // follow. For example, a custom "早茶"->"餐饮" lands after 买菜. Custom names assigned to an
        // unknown title were keyed to 其它 above and never appear here.
        val catalogGroups = expenseGroups.mapNotNull { group ->
            // Preset quick-add names first (display order), then the user's custom names assigned
            // to this group.
            val items = (group.items + customByGroup[group.title].orEmpty()).filter(::matches)
            // Groups left with no matching items are omitted rather than shown empty.
            if (items.isEmpty()) null else CategoryGroup(group.title, items)
        }

        // The "其它" bucket = user categories without a preset group; only the part matching the query.
        val otherBucket = (customByGroup[OTHER_GROUP_TITLE].orEmpty())
            .filter { matches(it) }

        // 其它 is always last, and it appears only when at least one unassigned custom name survives
        // the filter.
        return if (otherBucket.isEmpty()) {
            catalogGroups
        } else {
            catalogGroups + CategoryGroup(OTHER_GROUP_TITLE, otherBucket)
        }
    }
}
