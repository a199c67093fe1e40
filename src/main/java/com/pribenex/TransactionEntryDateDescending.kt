/*
 * Sorts transactions newest first, because swapping the arguments to compareValues reverses
 * entryDate's natural order.
 */
package com.pribenex

import com.pribenex.data.local.entity.TransactionEntity

class TransactionEntryDateDescending : Comparator<TransactionEntity> {
    override fun compare(a: TransactionEntity, b: TransactionEntity): Int {
        return compareValues(b.entryDate, a.entryDate)
    }
}
