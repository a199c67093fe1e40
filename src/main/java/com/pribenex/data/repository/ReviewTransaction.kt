/*
 * Holds the trimmed transaction fields used in reviews. direction and reimbursementStatus are
 * plain strings, and reimbursementStatus defaults to "none".
 */
package com.pribenex.data.repository

import java.time.LocalDate

data class ReviewTransaction(
    val entryDate: LocalDate,
    val city: String?,
    val direction: String,
    val amountMinor: Long,
    val categoryId: String? = null,
    val project: String? = null,
    val isTrip: Boolean = false,
    val reimbursementStatus: String = "none",
)
