/*
 * Holds one transaction's display fields as vals; only city is nullable, and isTrip and photoUris
 * default to false and empty.
 */
package com.pribenex.ui.moments

import java.time.Instant

data class MomentTransactionDisplay(
    val id: String,
    val amountMinor: Long,
    val direction: String,
    val categoryId: String,
    val note: String,
    val city: String?,
    val tags: String,
    val occurredAt: Instant,
    val isTrip: Boolean = false,
    val photoUris: List<String> = emptyList(),
)
