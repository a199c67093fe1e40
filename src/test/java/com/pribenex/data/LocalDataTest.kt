/*
 * Runs the Room DAOs and the two repositories against the database of the App that Robolectric
 * creates. The checks cover rules that span rows: one daily entry per user and date, soft deletion
 * through deletedAt, and the pending, synced, failed and delete_pending sync states. They also
 * cover inclusive date ranges and moving every table's rows from one user id to another. The
 * helpers tx and input build rows for user "u" on 2025-03-01 with a fixed amount, direction and
 * category. Each test therefore varies only the fields it checks, and uses min to order rows by
 * occurredAt.
 */
package com.pribenex.data

import com.pribenex.App
import com.pribenex.auth.LocalDataMigrator
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.CategoryEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.data.repository.DefaultDailyLedgerRepository
import com.pribenex.data.repository.DefaultQuickRecordRepository
import com.pribenex.data.repository.QuickRecordInput
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Room queries and the repositories over the App's own database. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    /**
     * The assertions rely on this database holding no rows from other tests; single() and exact
     * counts below would fail otherwise.
     */
    private val db = (RuntimeEnvironment.getApplication() as App).db
    private val txs = db.transactionDao()
    private val days = db.dailyEntryDao()
    private val quick = DefaultQuickRecordRepository(days, txs)
    private val d1 = LocalDate.of(2025, 3, 1)
    private val d2 = d1.plusDays(1)
    private val t0 = Instant.parse("2025-03-01T08:00:00Z")

    /**
     * min shifts occurredAt from t0 by whole minutes; the tests use it to fix the order that
     * sorted queries must return.
     */
    private fun tx(id: String, day: LocalDate = d1, min: Long = 0, user: String = "u", sync: String = "pending", trip: Boolean = false) =
        TransactionEntity(id = id, userId = user, dailyEntryId = "e", entryDate = day, occurredAt = t0.plusSeconds(min * 60),
            amountMinor = 100, direction = "expense", categoryId = "午餐", syncState = sync, isTrip = trip)

    private fun input(amount: String, tags: String = "", day: LocalDate = d1) =
        QuickRecordInput(userId = "u", amountText = amount, direction = "expense", categoryId = "午餐", entryDate = day, occurredAt = t0, tagsText = tags)

    @Test
    fun quickRecordStoresMinorUnitsAndTagsAndReusesTheDayEntry() = runBlocking {
        // "12.3" is stored as 1230. The tags text "#Food, food  trip" comes out as "food, trip":
        // the hash is removed, case is folded, the duplicate is dropped, and the words are joined
        // by ", ".
        val a = quick.saveQuickRecord(input("12.3", "#Food, food  trip"))
        val b = quick.saveQuickRecord(input(" 7 "))
        assertEquals(listOf(1230L, 700L), listOf(txs.getById(a.id)!!.amountMinor, txs.getById(b.id)!!.amountMinor))
        assertEquals("food, trip", txs.getById(a.id)!!.tags)
        // Both saves land on the same daily entry for ("u", d1), and the count below confirms that
        // no second entry was created for that date.
        assertEquals(a.dailyEntryId, b.dailyEntryId)
        assertEquals(1, days.countByUserAndDate("u", d1))
        assertEquals("pending", txs.getById(b.id)!!.syncState)
        // Each bad amount must fail before anything is written: "1.005" has three decimals, and ""
        // and "abc" don't parse. The zero count for d2 shows no daily entry was left behind.
        assertTrue(listOf("1.005", "", "abc").all { runCatching { quick.saveQuickRecord(input(it, day = d2)) }.isFailure })
        assertEquals(0, days.countByUserAndDate("u", d2))
    }

    @Test
    fun dayTripIsSetAndClearedOnTheEntryAndEveryLiveTransaction() = runBlocking {
        txs.upsert(tx("a"))
        assertFalse(quick.isDayTrip("u", d1))
        quick.setDayTrip("u", d1, true)
        // setDayTrip writes the flag to both the daily entry and every live transaction of that
        // date, and clearing it below must undo both.
        assertTrue(quick.isDayTrip("u", d1) && days.getByDate("u", d1)!!.isTrip && txs.getById("a")!!.isTrip)
        quick.setDayTrip("u", d1, false)
        assertFalse(quick.isDayTrip("u", d1) || txs.getById("a")!!.isTrip)
        // Here there is no daily entry for d2. A trip-flagged transaction alone makes the day a
        // trip, and soft-deleting it makes the day not a trip again, so deleted rows are not
        // counted.
        txs.upsert(tx("b", d2, trip = true))
        assertTrue(quick.isDayTrip("u", d2))
        txs.softDelete("b", t0, t0)
        assertFalse(quick.isDayTrip("u", d2))
    }

    @Test
    fun diaryIsCreatedThenUpdatedInPlaceAndMarkedPending() = runBlocking {
        val repo = DefaultDailyLedgerRepository(days, txs)
        val first = repo.saveDiary("u", d1, "晴", t0)
        // Marking the first save synced lets the second save show that an update sets the state
        // back to pending.
        days.updateSyncState(first.id, "synced", t0)
        val later = t0.plusSeconds(60)
        repo.saveDiary("u", d1, "雨", later)
        val row = days.getAll("u").single()
        // Same id, new text, pending state, and the later timestamp: the diary is updated in place
        // rather than inserted again.
        assertEquals(listOf(first.id, "雨", "pending", later), listOf(row.id, row.diaryText, row.syncState, row.updatedAt))
        assertEquals(row, repo.observeEntry("u", d1).first())
    }

    @Test
    fun pendingRowsIncludeFailedAndDeletePendingAndRestoreBringsARowBack() = runBlocking {
        listOf(tx("p", min = 1), tx("s", min = 2, sync = "synced"), tx("f", min = 3, sync = "failed"),
            tx("d", min = 4, sync = "synced"), tx("x", user = "other")).forEach { txs.upsert(it) }
        txs.softDelete("d", t0, t0)
        // A second soft delete with a later time leaves deletedAt at the first time, t0.
        txs.softDelete("d", t0.plusSeconds(9), t0)
        assertEquals(t0, txs.getById("d")!!.deletedAt)
        // The pending list holds pending, failed and delete_pending rows of this user only, sorted
        // by occurredAt ascending (p at 1 min, f at 3, d at 4). The synced "s" and the other
        // user's "x" are excluded.
        assertEquals(listOf("p", "f", "d"), txs.findPendingByUser("u").map { it.id })
        assertEquals("delete_pending", txs.getById("d")!!.syncState)
        // observeAll hides the soft-deleted "d" and lists the latest occurredAt first.
        assertEquals(listOf("f", "s", "p"), txs.observeAll("u").first().map { it.id })
        txs.restore("d", t0)
        val back = txs.getById("d")!!
        assertNull(back.deletedAt)
        // restore clears deletedAt and queues the row again as pending, so the undo is sent on the
        // next sync.
        assertEquals("pending", back.syncState)
        assertTrue("d" in txs.observeAll("u").first().map { it.id })
        listOf("p" to "pending", "s" to "synced", "f" to "failed").forEachIndexed { i, (id, s) ->
            days.upsert(DailyEntryEntity(id = id, userId = "u", entryDate = d1.plusDays(i.toLong()), syncState = s))
        }
        // Daily entries follow the same rule: pending and failed are returned, synced is not.
        assertEquals(listOf("p", "f"), days.findPendingByUser("u").map { it.id })
    }

    @Test
    fun dateRangesIncludeBothBoundsAndOnlyGetByDateRangeKeepsDeletedRows() = runBlocking {
        listOf(tx("before", d1.minusDays(1)), tx("start", d1), tx("gone", d1, 1), tx("end", d2), tx("after", d2.plusDays(1)))
            .forEach { txs.upsert(it) }
        txs.softDelete("gone", t0, t0)
        // Both bounds are included, so "before" and "after" are excluded. observeByDateRange hides
        // the deleted "gone" and lists the later date first. getByDateRange keeps "gone" and
        // orders by date, then occurredAt, ascending.
        assertEquals(listOf("end", "start"), txs.observeByDateRange("u", d1, d2).first().map { it.id })
        assertEquals(listOf("start", "gone", "end"), txs.getByDateRange("u", d1, d2).map { it.id })
        listOf(d1.minusDays(1), d1, d2, d2.plusDays(1)).forEach { days.upsert(DailyEntryEntity(id = "$it", userId = "u", entryDate = it)) }
        // Daily entries use the same inclusive bounds and come back in ascending date order.
        assertEquals(listOf(d1, d2), days.getByDateRange("u", d1, d2).map { it.entryDate })
    }

    @Test
    fun migratorMovesEveryTableToTheNewUser() = runBlocking {
        days.upsert(DailyEntryEntity(id = "e", userId = "old", entryDate = d1))
        txs.upsert(tx("t", user = "old"))
        txs.upsert(tx("gone", user = "old"))
        txs.softDelete("gone", t0, t0)
        txs.upsert(tx("keep", user = "else"))
        db.attachmentDao().upsert(AttachmentEntity(id = "a", userId = "old", ownerType = "transaction", ownerId = "t"))
        db.categoryDao().upsert(CategoryEntity(id = "c", userId = "old", name = "早茶", direction = "expense"))
        // Migrating to the same id, or from a blank id, touches nothing and returns 0.
        assertEquals(0, LocalDataMigrator.migrate(db, "old", "old") + LocalDataMigrator.migrate(db, " ", "new"))
        // Five rows move: the entry, both transactions (the soft-deleted one included), the
        // attachment and the category. The "else" user's row stays where it is.
        assertEquals(5, LocalDataMigrator.migrate(db, "old", "new"))
        assertEquals(listOf("e"), days.getAll("new").map { it.id })
        assertEquals(setOf("t", "gone"), txs.getAll("new").map { it.id }.toSet())
        assertEquals("else", txs.getById("keep")!!.userId)
        assertEquals("new", db.attachmentDao().getAll().single().userId)
        assertEquals(listOf("c"), db.categoryDao().observeByUser("new").first().map { it.id })
    }
}
