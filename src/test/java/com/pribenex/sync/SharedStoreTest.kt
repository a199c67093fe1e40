/*
 * Checks SharedStore, a process-wide object holding lists of entries, transactions and
 * attachments. After saveAll persists those lists, init on the App reads the same rows back.
 * restoreToDbIfEmpty copies the saved rows into Room only when the database has no rows for the
 * user. fill adds one row of each kind and saves, so both tests start from those three rows.
 */
package com.pribenex.sync

import com.pribenex.App
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedStoreTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val day = LocalDate.of(2025, 2, 28)
    /**
     * A microsecond-precision instant, diary text with a newline and quotes, a trip flag, a
     * deletedAt and a file URI: each must survive a save and reload unchanged.
     */
    private val at = Instant.parse("2025-02-28T23:59:59.123456Z")
    private val e = DailyEntryEntity(id = "e", userId = "u", entryDate = day, diaryText = "晴\n\"引号\"", createdAt = at, isTrip = true)
    private val t = TransactionEntity(id = "t", userId = "u", dailyEntryId = "e", entryDate = day, occurredAt = at,
        amountMinor = 1250, direction = "expense", categoryId = "午餐", deletedAt = at.plusSeconds(1))
    private val a = AttachmentEntity(id = "a", userId = "u", ownerType = "transaction", ownerId = "t", localUri = "file:///x.jpg")

    private fun fill() = SharedStore.run {
        entries += e; transactions += t; attachments += a
        saveAll()
    }

    @Test
    fun savedListsReadBackAfterInit() {
        fill()
        SharedStore.init(app)
        // Equality of whole entities means every field survived the round trip, not just the ids.
        assertEquals(listOf(e), SharedStore.entries)
        assertEquals(listOf(t), SharedStore.transactions)
        assertEquals(listOf(a), SharedStore.attachments)
    }

    @Test
    fun cacheRestoresIntoAnEmptyDatabaseOnly() = runBlocking {
        fill()
        // Three rows are written: the entry, the transaction (soft-deleted, yet still restored)
        // and the attachment.
        assertEquals(3, SharedStore.restoreToDbIfEmpty(app.db, "u"))
        assertEquals(listOf(e), app.db.dailyEntryDao().getAll("u"))
        assertEquals(t, app.db.transactionDao().getById("t"))
        SharedStore.entries += e.copy(id = "e2", entryDate = day.minusDays(1))
        // The database now holds rows for "u", so nothing is restored. Afterwards the lists hold
        // only what was saved, and the in-memory e2 is gone.
        assertEquals(0, SharedStore.restoreToDbIfEmpty(app.db, "u"))
        assertEquals(listOf("e"), SharedStore.entries.map { it.id })
    }
}
