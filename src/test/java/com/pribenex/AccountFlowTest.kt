package com.pribenex

import com.pribenex.auth.AuthManager
import com.pribenex.stubs.SupabaseStandIn
import com.pribenex.sync.SharedStore
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Review exports, settings, admin pages, restore and backup through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountFlowTest : AppFlow() {
    /**
     * Settings counts as open only once the logout row is on screen, so later clicks find the
     * settings rows.
     */
    private fun openSettings() {
        click("设置")
        waitFor { shows("退出登录") }
    }

    @Test
    fun reviewExportsTheYearAsHtmlAndExcel() {
        signIn()
        val year = LocalDate.now().year
        record("12.30", LocalDate.of(year, 1, 5), note = "早饭")
        record("8.00", LocalDate.of(year, 2, 6))
        // This record falls in the previous year, so the current year's review should hold two day
        // sections and list only the two dates in the workbook, later first, from its fourth row
        // on.
        record("1.00", LocalDate.of(year - 1, 2, 6))
        click("review")
        waitFor { shows("导出 HTML") }
        click("导出 HTML")
        val html = answerDocumentPicker(File(app.cacheDir, "year.html")).readText()
        assertEquals(2, Regex("<section class=\"day\">").findAll(html).count())
        assertTrue("早饭" in html)
        click("导出 Excel")
        ReadableWorkbook(answerDocumentPicker(File(app.cacheDir, "year.xlsx"))).use { book ->
            val rows = book.firstSheet.read()
            assertEquals(listOf("$year-02-06", "$year-01-05"), rows.drop(3).map { it.getCellText(0) })
        }
    }

    @Test
    fun settingsExportsCsvAndLogoutReturnsToLoginWithAnEmptyBackStack() {
        signIn()
        record("12.30", note = "a,b")
        openSettings()
        click("导出支出明细 CSV")
        val lines = answerDocumentPicker(File(app.cacheDir, "all.csv")).readLines()
        // One header line plus the single record is expected; the comma in the note must come out
        // quoted so the note stays one field.
        assertEquals(2, lines.size)
        assertTrue(lines[1].endsWith("\"a,b\""))
        click("退出登录")
        waitFor { shows("进入") }
        assertFalse(AuthManager.hasSession)
        // The activity finishing on a back press from the login screen shows that logout left
        // nothing behind it on the back stack.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adminSeesAnotherUserAndTheirCloudDiary() {
        val phone = newPhone()
        assertTrue(runBlocking { AuthManager.signUp("carol", phone) }.ok)
        val carol = uid
        SupabaseStandIn.insert("app_users", buildJsonObject { put("user_id", carol); put("username", "carol"); put("phone", phone) })
        SupabaseStandIn.insert("daily_entries", buildJsonObject {
            put("id", "e-$carol"); put("user_id", carol); put("entry_date", "2025-03-04"); put("diary_text", "carol的日记")
        })
        AuthManager.logout()
        signIn("dave")
        // Admin rights are granted only after dave signs in, so refreshAdminStatus and settle must
        // run before settings shows the admin row.
        SupabaseStandIn.insert("admins", buildJsonObject { put("user_id", uid) })
        app.refreshAdminStatus()
        settle()
        openSettings()
        click("管理后台")
        waitFor { shows("carol") }
        click("carol")
        waitFor { shows("carol的日记") }
    }

    @Test
    fun signingInOnAFreshInstallRestoresTheCloudRows() {
        val phone = newPhone()
        assertTrue(runBlocking { AuthManager.signUp("erin", phone) }.ok)
        val tx = record("9.90")
        runBlocking { app.syncManager!!.backupIncremental(uid) }
        val db = app.db
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        SharedStore.clearAll()
        AuthManager.logout()
        signIn("erin", phone)
        assertEquals(RestoreStatus.DONE_CLOUD, app.restoreStatus.value)
        // 9.90 is stored as 990 minor units, and the row comes back under its original id.
        assertEquals(990L, runBlocking { app.db.transactionDao().getById(tx.id) }!!.amountMinor)
    }

    @Test
    fun aPendingRowIsBackedUpAtStartWithAStoredSession() {
        signIn()
        val tx = record("4.40")
        // Running onCreate again with the stored session starts the backup at launch; the count of
        // 2 matches the transaction and the day entry that one quick record creates.
        app.onCreate()
        waitFor { shows("已自动备份 2 条") }
        assertEquals(1, SupabaseStandIn.rows("transactions", "id" to "eq.${tx.id}").size)
    }
}
