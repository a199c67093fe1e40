package com.pribenex.ui.moments

/**
 * 月度/年度汇总：出行天数、支出总额及按分类的支出合计（按金额降序）。
 */
data class PeriodSummary(
    val label: String,
    val tripDays: Int,
    val totalExpenseMinor: Long,
    val categoryTotals: List<CategoryTotal>,
)
