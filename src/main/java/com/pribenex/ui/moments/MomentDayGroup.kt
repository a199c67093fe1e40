/*
 * Groups one date's entries with an expense total; diary text, photos and both period summaries
 * default to empty or null.
 */
package com.pribenex.ui.moments

import java.time.LocalDate

data class MomentDayGroup(
    val date: LocalDate,
    val totalExpenseMinor: Long,
    val entries: List<MomentTransactionDisplay>,
    val diaryText: String = "",
    val photoUris: List<String> = emptyList(),
    val monthSummary: PeriodSummary? = null,
    val yearSummary: PeriodSummary? = null,
)
