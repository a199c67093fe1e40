/*
 * Carries the raw fields for one quick record passed to saveQuickRecord, with amount and tags
 * still as unparsed text; optional details default to null, empty text, "none" or false.
 */
package com.pribenex.data.repository

import java.time.Instant
import java.time.LocalDate

data class QuickRecordInput(
    val userId: String,
    val transactionId: String? = null,
    val amountText: String,
    val direction: String,
    val categoryId: String,
    val entryDate: LocalDate,
    val occurredAt: Instant,
    val city: String? = null,
    val place: String? = null,
    val project: String? = null,
    val reimbursementStatus: String = "none",
    val people: String? = null,
    val mood: String? = null,
    val tagsText: String = "",
    val note: String = "",
    val isTrip: Boolean = false,
)
