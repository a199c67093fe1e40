package com.pribenex

import com.pribenex.core.time.chineseWeekday
import com.pribenex.stubs.SupabaseStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The moments timeline and the day page through MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MomentsFlowTest : AppFlow() {
    /**
     * Builds the day header as the timeline shows it: month and day followed by chineseWeekday().
     */
    private fun header(d: LocalDate) = "${d.monthValue}月${d.dayOfMonth}日 ${d.chineseWeekday()}"
    private fun openMoments() {
        click("moments")
        waitFor { shows("时光轴") }
    }
    private fun cloudAmount(id: String) = SupabaseStandIn.rows("transactions", "id" to "eq.$id").singleOrNull()?.get("amount_minor")?.jsonPrimitive?.content

    @Test
    fun expensesOnTwoDaysShowAsTwoDayGroupsWithTotals() {
        signIn()
        val today = LocalDate.now()
        // Today's two records total 12.30 + 1.70 = 14.00 and yesterday's one is 8.00, giving the
        // totals -¥14.00 and -¥8.00.
        record("12.30"); record("1.70", category = "咖啡"); record("8.00", date = today.minusDays(1))
        openMoments()
        waitFor { shows(header(today)) && shows(header(today.minusDays(1))) }
        waitFor { shows("-¥14.00") && shows("-¥8.00") }
    }

    @Test
    fun deleteThenUndoRestoresTheRowLocallyAndInTheCloud() {
        signIn()
        val tx = record("5.00")
        // Pushing first puts the row in the cloud, so the delete can be seen removing it there and
        // undo putting it back as 500.
        runBlocking { app.syncManager!!.pushTransaction(tx) }
        openMoments()
        waitFor { shows("删除") }
        click("删除")
        waitFor { shows("撤销") }
        assertEquals(null, cloudAmount(tx.id))
        click("撤销")
        waitFor { cloudAmount(tx.id) == "500" }
        assertEquals(null, runBlocking { app.db.transactionDao().getById(tx.id) }!!.deletedAt)
    }

    @Test
    fun editChangesTheAmountInRoomAndInTheCloud() {
        signIn()
        val tx = record("12.30")
        openMoments()
        waitFor { shows("午餐") }
        click("午餐")
        waitFor { shows("编辑记录") }
        // The amount field is found by its current text, 12.30, and replaced with 20, which is
        // expected back as 2000 minor units.
        type("12.30", "20")
        click("保存")
        waitFor { cloudAmount(tx.id) == "2000" }
        assertEquals(2000L, runBlocking { app.db.transactionDao().getById(tx.id) }!!.amountMinor)
    }

    @Test
    fun syncButtonPushesPendingRowsAndTellsTheResult() {
        signIn()
        val tx = record("3.00")
        openMoments()
        click("同步到云端")
        waitFor { shows("已同步 2 条到云端") }
        assertEquals("300", cloudAmount(tx.id))
    }

    @Test
    fun diarySavedOnTheDayPageIsStoredAndReachesTheCloud() {
        signIn()
        record("1.00")
        openMoments()
        waitFor { shows(header(LocalDate.now())) }
        click(header(LocalDate.now()))
        waitFor { shows("保存日记") }
        type("今天发生了什么…", "去了海边")
        click("保存日记")
        waitFor { SupabaseStandIn.rows("daily_entries", "user_id" to "eq.$uid").any { it["diary_text"]?.jsonPrimitive?.content == "去了海边" } }
        assertEquals("去了海边", runBlocking { app.db.dailyEntryDao().getByDate(uid, LocalDate.now()) }!!.diaryText)
    }
}
