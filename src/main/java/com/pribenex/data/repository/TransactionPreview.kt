/*
 * Holds a compact transaction summary. note and tags are single strings that default to empty.
 */
package com.pribenex.data.repository

data class TransactionPreview(
    val id: String,
    val amountMinor: Long,
    val direction: String,
    val categoryId: String,
    val note: String = "",
    val city: String? = null,
    val tags: String = "",
)
