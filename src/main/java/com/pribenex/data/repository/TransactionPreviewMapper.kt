package com.pribenex.data.repository

import com.pribenex.data.local.entity.TransactionEntity

/**
 * The entity's categoryId becomes the preview's categoryId, and the other fields map by name.
 */
fun TransactionEntity.toPreview(): TransactionPreview = TransactionPreview(
    id = id,
    amountMinor = amountMinor,
    direction = direction,
    categoryId = categoryId,
    note = note,
    city = city,
    tags = tags,
)
