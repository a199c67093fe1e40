/*
 * Gives the flow tests a shared harness. Before each test it starts SupabaseStandIn with the app's
 * configured URL and key, launches MainActivity and records every compose root as it is created,
 * dialogs included. Helpers read the semantics trees of the attached roots to find text, tap, type
 * and wait, always advancing Robolectric's main looper by hand. signIn, record and the picker
 * answers build on these, and settle joins the App's background coroutines so assertions see
 * finished work.
 */
package com.pribenex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.pribenex.auth.AuthManager
import com.pribenex.data.repository.DefaultQuickRecordRepository
import com.pribenex.data.repository.QuickRecordInput
import com.pribenex.stubs.SupabaseStandIn
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlin.random.Random
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

/**
 * Opens MainActivity with the real App against the Supabase stand-in and drives it as a user
 * would: through the semantics of what is on screen (dialogs included), on the main looper.
 */
@OptIn(ExperimentalComposeUiApi::class)
abstract class AppFlow {
    /**
     * Filled in creation order, so the last attached entry is the topmost window; detached roots
     * stay in the list and are filtered out on every read.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    val app get() = RuntimeEnvironment.getApplication() as App
    val uid get() = AuthManager.userId

    @Before
    fun launch() {
        SupabaseStandIn.start(app.getString(R.string.supabase_url), app.getString(R.string.supabase_anon_key))
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        idle()
    }

    @After
    fun close() {
        scenario.close()
        // Work still running on IO threads resumes on the UI dispatcher: let it run before
        // Robolectric clears the main looper, which would leave that dispatcher waiting for good.
        repeat(10) { Thread.sleep(20); idle() }
        // Clearing the callback stops roots from a later test being appended to this instance's
        // list.
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** Runs the main looper for [ms] and lays out the compose roots (Robolectric draws nothing, which is when Compose lays out). */
    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    /** Runs the main looper (frames, effects, the app's main-thread work) until [condition] holds. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // Each try idles 50 ms of looper time and then sleeps 10 ms; the default 15 000 ms allows
        // 15 000 / 20 = 750 tries, and on timeout the error lists every text on screen.
        repeat((timeoutMs / 20).toInt()) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out; on screen: ${nodes().flatMap { texts(it) }}")
    }

    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.flatMap { nodesOf(it) }

    /**
     * Walks the tree level by level from the root and stops at the first empty level, so nodes
     * come out breadth first.
     */
    private fun nodesOf(root: ViewRootForTest) =
        generateSequence(listOf(root.semanticsOwner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()

    /**
     * A node's texts are its text, editable text, content descriptions and test tag, so labels,
     * field contents, icons and tags can all be matched.
     */
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.TestTag))

    /**
     * node needs an exact entry among a node's texts, while shows accepts any substring, so
     * shows("-¥8.00") also holds inside a longer text.
     */
    private fun node(text: String) = nodes().firstOrNull { n -> text in texts(n) }
        ?: throw AssertionError("no \"$text\" on screen: ${nodes().flatMap { texts(it) }}")

    fun shows(text: String) = nodes().any { n -> texts(n).any { text in it } }

    /** Taps the clickable node showing [text], topmost window (dialog) first. */
    fun click(text: String) {
        // Roots are searched newest first for a node that has the text and a click action; if none
        // has both, the first node with the text is used, and reading OnClick from it throws when
        // it has no such action.
        val target = roots.filter { it.view.isAttachedToWindow }.reversed().firstNotNullOfOrNull { root ->
            nodesOf(root).firstOrNull { n -> text in texts(n) && n.config.getOrNull(SemanticsActions.OnClick) != null }
        } ?: node(text)
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun enabled(text: String) = node(text).config.getOrNull(SemanticsProperties.Disabled) == null

    /** Replaces the text of the field that shows [label] (its placeholder, test tag or current text). */
    fun type(label: String, text: String) {
        node(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /**
     * Yields an 11-digit string starting with 1, because nextLong(1_000_000_000, 9_999_999_999)
     * always has ten digits.
     */
    fun newPhone() = "1" + Random.nextLong(1_000_000_000L, 9_999_999_999L)

    /**
     * The random defaults give each call a fresh account; the wait for 记一笔 ends once the home
     * screen is up.
     */
    fun signIn(username: String = "user" + Random.nextInt(100_000), phone: String = newPhone()) {
        type("用户名", username)
        type("手机号", phone)
        click("进入")
        waitFor { shows("记一笔") }
        settle()
    }

    /** Waits for the App's background work (restore, backup, admin check) to finish. */
    fun settle() = runBlocking { app.appScope.coroutineContext.job.children.toList().joinAll() }

    /** Stores a record the way the home screen does (DefaultQuickRecordRepository) and returns it. */
    fun record(amount: String, date: LocalDate = LocalDate.now(), category: String = "午餐", note: String = "") = runBlocking {
        DefaultQuickRecordRepository(app.db.dailyEntryDao(), app.db.transactionDao()).saveQuickRecord(
            QuickRecordInput(uid, amountText = amount, direction = "expense", categoryId = category, entryDate = date, occurredAt = Instant.now(), note = note)
        )
    }

    /** Answers the picker ([action]) that the last tap opened with [file]. */
    fun answerPicker(action: String, file: File) {
        val shadow = shadowOf(activity)
        var request: IntentForResult? = null
        waitFor {
            // Started intents are drained in order until one has the wanted action; any skipped on
            // the way are consumed and lost.
            request = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.action == action }
            request != null
        }
        shadow.receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Answers the document picker that the last tap opened with [file]; returns it once written. */
    fun answerDocumentPicker(file: File): File {
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, file)
        // Waiting for a non-empty file and the 已导出 message ensures the export is fully written
        // before the caller reads it.
        waitFor { file.length() > 0 && shows("已导出") }
        return file
    }
}
