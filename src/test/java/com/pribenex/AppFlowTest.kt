package com.pribenex

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pribenex.auth.AuthManager
import com.pribenex.stubs.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Start, sign-in and quick record through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowTest : AppFlow() {
    @Test
    fun newUserSignsUpLandsOnHomeAndIsListed() {
        assertTrue(shows("进入"))
        signIn("alice")
        listOf("home", "moments", "review").forEach { rule.onNodeWithContentDescription(it).assertExists() }
        waitFor { SupabaseStandIn.rows("app_users", "user_id" to "eq.$uid").isNotEmpty() }
        assertEquals("alice", SupabaseStandIn.rows("app_users", "user_id" to "eq.$uid").single()["username"]!!.jsonPrimitive.content)
    }

    @Test
    fun wrongUsernameForKnownPhoneShowsError() {
        val phone = newPhone()
        assertTrue(runBlocking { AuthManager.signUp("alice", phone) }.ok)
        AuthManager.logout()
        rule.onNodeWithText("用户名").performTextInput("bob")
        rule.onNodeWithText("手机号").performTextInput(phone)
        rule.onNodeWithText("进入").performClick()
        waitFor { shows("用户名或手机号不正确") }
    }

    @Test
    fun expenseIsStoredOpensMomentsAndReachesTheCloud() {
        signIn()
        rule.onNodeWithTag("amount").performTextInput("12.50")
        rule.onNodeWithText("午餐").performScrollTo().performClick()
        rule.onNodeWithText("备注…").performTextInput("面条")
        rule.onNodeWithText("保存").performClick()
        waitFor { shows("时光轴") }
        val tx = runBlocking { app.db.transactionDao().getAll(uid) }.single()
        assertEquals(1250L, tx.amountMinor)
        assertEquals("午餐" to "面条", tx.categoryId to tx.note)
        assertNotNull(runBlocking { app.db.dailyEntryDao().getById(tx.dailyEntryId) })
        waitFor { SupabaseStandIn.rows("transactions", "id" to "eq.${tx.id}").isNotEmpty() }
        assertEquals(1, SupabaseStandIn.rows("daily_entries", "id" to "eq.${tx.dailyEntryId}").size)
    }

    @Test
    fun noteAloneSavesTheDiaryRecord() {
        signIn()
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithText("备注…").performTextInput("今天很开心")
        rule.onNodeWithText("保存").performClick()
        waitFor { shows("时光轴") }
        val tx = runBlocking { app.db.transactionDao().getAll(uid) }.single()
        assertEquals(Triple(0L, "日记", "今天很开心"), Triple(tx.amountMinor, tx.categoryId, tx.note))
    }
}
