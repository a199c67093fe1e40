/*
 * Immutable value pairing a category string with a Long amount.
 */
package com.pribenex.ui.moments

data class CategoryTotal(
    val category: String,
    val amountMinor: Long,
)
