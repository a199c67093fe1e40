/*
 * Holds income and expense totals in minor units for one grouping key; count defaults to zero.
 */
package com.pribenex.data.repository

data class ReviewGroupRow(
    val key: String,
    val incomeMinor: Long,
    val expenseMinor: Long,
    val count: Int = 0,
)
