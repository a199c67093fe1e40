package com.pribenex.ui.moments

import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.util.AppLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import java.time.LocalDate

private class MomentsDayCollector(
    private val model: MomentsViewModel,
) : FlowCollector<Pair<List<TransactionEntity>, List<DailyEntryEntity>>> {
    override suspend fun emit(value: Pair<List<TransactionEntity>, List<DailyEntryEntity>>) {
        val (txList, diaryList) = value
        // 时光轴聚合排除 deletedAt 非空（已软删）的日记
        val diaryLive = diaryList.filter { it.deletedAt == null }
        // Days with only blank text keep an id in diaryIdMap but get no text entry.
        val diaryMap = diaryLive
            .filter { it.diaryText.isNotBlank() }
            .associate { it.entryDate to it.diaryText }
        val diaryIdMap = diaryLive.associate { it.entryDate to it.id }

        val days = model.buildDayGroups(txList, diaryMap, diaryIdMap)
        model.lastBuiltOn = LocalDate.now()

        // A single update sets days and clears loading together.
        model._state.update { it.copy(days = days, isLoading = false) }
        AppLog.i(
            "MomentsVM",
            "DB 数据更新: ${txList.size} 条交易 / ${diaryMap.size} 篇日记 → ${days.size} 天",
        )
    }
}
