/*
 * Holds a month number with its expense total, stored as a Long.
 */
package com.pribenex.data.repository

data class MonthTotal(
    val month: Int,
    val expenseMinor: Long,
)
