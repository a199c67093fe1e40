package com.pribenex.ui.ledger

import com.pribenex.data.repository.TransactionPreview
import java.time.LocalDate

/**
 * 日记页的整页渲染状态：文本草稿、汇总指标、当天账目以及轻提示。
 */
data class DailyLedgerUiState(
    val entryDate: LocalDate,
    val diaryText: String = "",
    val totalExpenseMinor: Long = 0L,
    val transactions: List<TransactionPreview> = emptyList(),
    val isSavingDiary: Boolean = false,
    val message: String? = null,
    val saveCompletedCount: Long = 0L,
)
