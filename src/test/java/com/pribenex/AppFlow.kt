package com.pribenex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pribenex.auth.AuthManager
import com.pribenex.data.repository.DefaultQuickRecordRepository
import com.pribenex.data.repository.QuickRecordInput
import com.pribenex.stubs.SupabaseStandIn
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlin.random.Random
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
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

    /** Stores a record the way the home screen does (DefaultQuickRecordRepository) and returns it. */
    fun record(amount: String, date: LocalDate = LocalDate.now(), category: String = "午餐", note: String = "") = runBlocking {
        DefaultQuickRecordRepository(app.db.dailyEntryDao(), app.db.transactionDao()).saveQuickRecord(
            QuickRecordInput(uid, amountText = amount, direction = "expense", categoryId = category, entryDate = date, occurredAt = Instant.now(), note = note)
        )
    }

    /** Answers the document picker that the last tap opened with [file]; returns it once written. */
    fun answerDocumentPicker(file: File): File {
        waitFor { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { file.length() > 0 }
        return file
    }

    fun signIn(username: String = "user" + Random.nextInt(100_000), phone: String = newPhone()) {
        rule.onNodeWithText("用户名").performTextInput(username)
        rule.onNodeWithText("手机号").performTextInput(phone)
        rule.onNodeWithText("进入").performClick()
        waitFor { shows("记一笔") }
        settle()
    }

    /** Waits for the App's background work (restore, backup, admin check) to finish. */
    fun settle() = runBlocking { app.appScope.coroutineContext.job.children.toList().joinAll() }
}
