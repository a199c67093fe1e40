/*
 * Keeps a removed TransactionEntity together with the Instant of its deletion.
 */
package com.pribenex.ui.moments

import com.pribenex.data.local.entity.TransactionEntity
import java.time.Instant

data class DeletedTransaction(
    val entity: TransactionEntity,
    val deletedAt: Instant,
)
