/*
 * Carries one category's expense total in minor units, its item count and its percentage.
 */
package com.pribenex.data.repository

data class CategoryShare(
    val category: String,
    val expenseMinor: Long,
    val count: Int,
    val percentage: Double,
)
