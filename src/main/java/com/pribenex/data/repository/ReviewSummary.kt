/*
 * Holds spending totals and per-day figures for a review, with amounts in minor units. maxDayDate
 * is nullable.
 */
package com.pribenex.data.repository

import java.time.LocalDate

data class ReviewSummary(
    val totalExpenseMinor: Long,
    val transactionCount: Int,
    val activeDays: Int,
    val averagePerActiveDayMinor: Long,
    val maxDayExpenseMinor: Long,
    val maxDayDate: LocalDate?,
    val tripDays: Int,
)
