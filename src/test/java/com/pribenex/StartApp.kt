/*
 * Starts SupabaseStandIn with the app's configured URL and key and launches MainActivity. It then
 * runs the main looper for a while, prints every text found on the compose roots and saves a PNG
 * of the whole window. The view tree is walked recursively, and each compose root's unmerged
 * semantics tree is read depth first.
 */
package com.pribenex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import com.pribenex.stubs.SupabaseStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the Supabase stand-in, opens MainActivity with the real
 * App, lets it settle, prints the texts on the screen and writes the screen to
 * target/start-screen.png. Not a test: it is run by name only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        SupabaseStandIn.start(app.getString(R.string.supabase_url), app.getString(R.string.supabase_anon_key))
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            val root = activity.window.decorView
            val texts = mutableListOf<String>()
            collectTexts(root, texts)
            println("==== screen texts ====")
            texts.forEach(::println)
            // The bitmap takes the decor view's measured size, which follows the
            // w411dp-h891dp-xxhdpi qualifiers; NATIVE graphics mode lets draw fill it with real
            // pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/start-screen.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen written to ${out.absolutePath}")
        }
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        // The unmerged tree keeps texts that merged semantics would fold into a parent, so each
        // Text prints as its own line.
        if (view is RootForTest) collectSemantics(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }

    private fun collectSemantics(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        // Field contents are printed in brackets, and empty fields are left out.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += "[${it.text}]" }
        node.children.forEach { collectSemantics(it, out) }
    }
}
