package com.pribenex.ui.moments

import com.pribenex.data.local.entity.TransactionEntity
import java.time.LocalDate
import java.time.YearMonth

internal fun syncResultMessage(totalPushed: Int, skipped: Int): String = when {
    // A positive pushed count takes precedence over skipped.
    totalPushed > 0 -> "已同步 $totalPushed 条到云端"
    skipped > 0     -> "已是最新（$skipped 条早已备份）"
    else            -> "本地暂无内容可同步"
}

// 纯函数：从已加载的数据构建 DayGroups。
// 每个月/年在列表中的最后一张卡片附带该月/年的汇总。
internal fun buildDayGroupsFrom(
    transactions: List<TransactionEntity>,
    diaries: Map<LocalDate, String>,
    attachmentsMap: Map<String, List<String>>,
    today: LocalDate = LocalDate.now(),
    entryPhotos: Map<LocalDate, List<String>> = emptyMap(),
): List<MomentDayGroup> {
    // Soft-deleted rows are left out of cards and summaries alike.
    val liveTransactions = transactions.filter { it.deletedAt == null }
    // Entry photos alone do not produce cards.
    if (liveTransactions.isEmpty() && diaries.isEmpty()) return emptyList()

    val transactionsByDate = liveTransactions.groupBy { it.entryDate }
    // Today is always added, so it gets a card even with no entries. Diary dates add cards without
    // transactions.
    val allDates = (transactionsByDate.keys + diaries.keys + today)
        .distinct()
        .sortedDescending()

    val transactionsByMonth = liveTransactions.groupBy { YearMonth.from(it.entryDate) }
    val transactionsByYear  = liveTransactions.groupBy { it.entryDate.year }

    val groups = allDates.map { date ->
        val txns = transactionsByDate[date] ?: emptyList()
        MomentDayGroup(
            date = date,
            expenseTotalMinor = txns.filter { it.direction == "expense" }.sumOf { it.amountMinor },
            transactions = txns.map { entity ->
                MomentTransactionDisplay(
                    id = entity.id,
                    amountMinor = entity.amountMinor,
                    direction = entity.direction,
                    categoryId = entity.categoryId,
                    note = entity.note,
                    city = entity.city,
                    tags = entity.tags,
                    occurredAt = entity.occurredAt,
                    isTrip = entity.isTrip,
                    attachmentUris = attachmentsMap[entity.id].orEmpty(),
                )
            },
            diary = diaries[date].orEmpty(),
            entryPhotoUris = entryPhotos[date].orEmpty(),
        )
    }.toMutableList()

    // 找每个月/年在倒序列表中最后出现的位置（即该月/年最早的一天）；只有包含交易的月份才填充
    val lastDayIndexByMonth = HashMap<YearMonth, Int>()
    val lastDayIndexByYear  = HashMap<Int, Int>()
    // Because the list runs newest first, the last write for each month and year wins, so it holds
    // the index of the earliest day. For dates Mar 5, Mar 2, Feb 28, March maps to 1 and February
    // to 2.
    groups.forEachIndexed { i, g ->
        lastDayIndexByMonth[YearMonth.from(g.date)] = i
        lastDayIndexByYear[g.date.year] = i
    }

    for ((ym, idx) in lastDayIndexByMonth) {
        val monthTxns = transactionsByMonth[ym] ?: emptyList()
        // 把月度总结挂到该月在列表中的最后一张卡片；只有那一月有交易时才注入
        if (monthTxns.isEmpty()) continue
        groups[idx] = groups[idx].copy(
            monthSummary = buildPeriodSummary("${ym.monthValue}月汇总", monthTxns),
        )
    }
    for ((year, idx) in lastDayIndexByYear) {
        val yearTxns = transactionsByYear[year] ?: emptyList()
        // 把年度总结挂到该年在列表中的最后一张卡片；只有那一年有交易时才注入
        if (yearTxns.isEmpty()) continue
        groups[idx] = groups[idx].copy(
            yearSummary = buildPeriodSummary("${year}年汇总", yearTxns),
        )
    }
    return groups
}

private fun buildPeriodSummary(
    label: String,
    txns: List<TransactionEntity>,
): PeriodSummary {
    // Trip days count distinct dates, so two trip transactions on one day count once.
    val tripDays = txns.filter { it.isTrip }.map { it.entryDate }.distinct().size
    val expenses = txns.filter { it.direction == "expense" }
    val categoryTotals = expenses
        .groupBy { it.categoryId }
        .map { (categoryId, items) ->
            CategoryTotal(categoryId = categoryId, amountMinor = items.sumOf { it.amountMinor })
        }
        .sortedByDescending { it.amountMinor }
    return PeriodSummary(
        label = label,
        tripDays = tripDays,
        totalExpenseMinor = expenses.sumOf { it.amountMinor },
        categoryTotals = categoryTotals,
    )
}
