package com.pribenex

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pribenex.auth.AuthManager
import com.pribenex.stubs.SupabaseStandIn
import kotlin.random.Random
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper

/** Opens MainActivity with the real App against the Supabase stand-in and drives it as a user would. */
abstract class AppFlow {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    val app get() = rule.activity.application as App
    val uid get() = AuthManager.userId

    @Before
    fun startStandIn() {
        SupabaseStandIn.start(app.getString(R.string.supabase_url), app.getString(R.string.supabase_anon_key))
    }

    fun newPhone() = "1" + Random.nextLong(1_000_000_000L, 9_999_999_999L)

    /** Waits while letting the main looper run the app's coroutines and Room/network callbacks. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) =
        rule.waitUntil(timeoutMs) { ShadowLooper.idleMainLooper(); condition() }

    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun signIn(username: String = "user" + Random.nextInt(100_000), phone: String = newPhone()) {
        rule.onNodeWithText("用户名").performTextInput(username)
        rule.onNodeWithText("手机号").performTextInput(phone)
        rule.onNodeWithText("进入").performClick()
        waitFor { shows("记一笔") }
    }
}
