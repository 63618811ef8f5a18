/*
 * The start command's launcher (stands in for the device): runs MainActivity under Robolectric
 * with the stand-in chart page and the HTTPS stub server, prints the screen, then reads commands
 * from standard input, one a line, and prints the screen after each:
 *   tap TEXT | longpress TEXT | type TEXT | type LABEL=TEXT | swipe TEXT left|right|up|down [DP]
 *   (a swipe holds 300 ms first and goes 100 dp up or down, or half the node's width sideways)
 *   back | wait MS | screen | shot FILE.png | quit        (end of input quits too)
 * TEXT matches a node's text or content description. The screen is the visible text and content
 * descriptions of the Compose semantics tree, one node a line, marked [button], [field], [on],
 * [off] or [disabled]. main() runs the one test method below through JUnitCore; the class name
 * does not end in Test, so the build's test run leaves it out.
 */
package com.gardero.android.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.gardero.android.MainActivity
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xxhdpi")
class Launcher {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.out.flush()
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }

        @BeforeClass
        @JvmStatic
        fun server() {
            // The update host offers its release unless started with -Dstub.update=none.
            StubUpdate.newer = System.getProperty("stub.update") != "none"
            StubServer.start()
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** A visible node: its words (content descriptions, texts, field value) and marks. */
    private class Line(val node: SemanticsNode, val words: List<String>, val marks: List<String>) {
        override fun toString() = (words + marks).joinToString(" ")
    }

    @Test
    fun run() {
        StubUpdate.signInstalledApp(rule.activity) // the device's copy carries the stub's signing certificate
        settle()
        val input = System.`in`.bufferedReader()
        println(screen().joinToString("\n"))
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val (command, rest) = line.substringBefore(' ') to line.substringAfter(' ', "").trim()
            if (command == "quit") break
            val problem = try {
                perform(command, rest)
            } catch (e: Throwable) {
                "$command failed: ${e.message?.lineSequence()?.first()}"
            }
            println("----")
            problem?.let { println("! $it") }
            if (rule.activity.isFinishing) {
                println("(the app has closed)")
                break
            }
            println(screen().joinToString("\n"))
        }
        System.out.flush()
    }

    /** Runs one command; returns what went wrong, or null. */
    private fun perform(command: String, rest: String): String? {
        when (command) {
            "screen" -> {}
            "wait" -> settle(rest.toLongOrNull() ?: return "wait needs milliseconds")
            "back" -> {
                rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                settle()
            }
            "tap", "longpress" -> {
                val node = find(rest) ?: return "nothing shows \"$rest\""
                interact(node.node).performTouchInput { if (command == "tap") click() else longClick() }
                settle()
            }
            "swipe" -> {
                val parts = rest.split(' ')
                val direction = parts.firstOrNull { it in listOf("left", "right", "up", "down") }
                    ?: return "swipe needs left, right, up or down"
                val at = parts.indexOf(direction)
                val node = find(parts.take(at).joinToString(" ")) ?: return "nothing shows \"${parts.take(at).joinToString(" ")}\""
                val dp = parts.getOrNull(at + 1)?.toFloatOrNull()
                val target = interact(node.node)
                // A short hold first, as a finger does, so a hold-to-scrub control takes it too.
                target.performTouchInput { down(center) }
                rule.mainClock.advanceTimeBy(300)
                target.performTouchInput {
                    val distance = dp?.dp?.toPx() ?: if (direction == "up" || direction == "down") 100.dp.toPx() else width / 2f
                    val step = when (direction) {
                        "up" -> Offset(0f, -distance)
                        "down" -> Offset(0f, distance)
                        "left" -> Offset(-distance, 0f)
                        else -> Offset(distance, 0f)
                    } / 10f
                    repeat(10) { moveBy(step, 16) }
                    up()
                }
                settle()
            }
            "type" -> {
                val fields = lines().filter { it.node.config.contains(SemanticsActions.SetText) }
                val label = rest.substringBefore('=', "")
                val named = fields.filter { label.isNotEmpty() && label in it.words }
                val (field, text) = when {
                    named.isNotEmpty() -> named.last() to rest.substringAfter('=')
                    else -> (fields.lastOrNull { it.node.config.getOrNull(SemanticsProperties.Focused) == true }
                        ?: fields.singleOrNull()) to rest
                }
                if (field == null) return if (fields.isEmpty()) "no text field shows" else "which field? name it: type LABEL=TEXT"
                interact(field.node).performTextReplacement(text)
                settle()
            }
            "shot" -> {
                val file = File(rest.ifEmpty { "screen.png" })
                // The activity's window drawn in software (Robolectric's native graphics); the chart
                // WebView draws nothing.
                val view = rule.activity.window.decorView
                val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                rule.runOnUiThread { view.draw(Canvas(image)) }
                file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved ${file.absolutePath}")
            }
            else -> return "unknown command $command (tap, longpress, type, swipe, back, wait, screen, shot, quit)"
        }
        return null
    }

    /** The node showing [text]: an exact word first, else one containing it; clickable and topmost preferred. */
    private fun find(text: String): Line? {
        if (text.isEmpty()) return null
        val lines = lines()
        val matches = lines.filter { text in it.words || it.toString() == text }
            .ifEmpty { lines.filter { line -> line.words.any { text in it } } }
        return matches.lastOrNull { it.node.config.contains(SemanticsActions.OnClick) } ?: matches.lastOrNull()
    }

    private fun interact(node: SemanticsNode) = rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id })

    private fun screen(): List<String> = lines().map { it.toString() }.ifEmpty { listOf("(nothing on screen)") }

    /** Every visible node with words, root by root (dialogs and popups after the activity's window). */
    private fun lines(): List<Line> {
        val out = mutableListOf<Line>()
        fun walk(node: SemanticsNode, root: SemanticsNode, parent: List<String>) {
            val config = node.config
            if (config.contains(SemanticsProperties.HideFromAccessibility)) return
            val bounds = node.boundsInRoot
            if (bounds.width <= 0f || bounds.height <= 0f || !bounds.overlaps(root.boundsInRoot)) return
            val words = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "\"$it\"" })
            val field = config.contains(SemanticsActions.SetText)
            val marks = listOfNotNull(
                if (field) "[field]" else if (config.contains(SemanticsActions.OnClick)) "[button]" else null,
                when (config.getOrNull(SemanticsProperties.ToggleableState)) {
                    ToggleableState.On -> "[on]"
                    ToggleableState.Off -> "[off]"
                    else -> if (config.getOrNull(SemanticsProperties.Selected) == true) "[on]" else null
                },
                if (config.contains(SemanticsProperties.Disabled)) "[disabled]" else null
            )
            val shown = words.filter { it.isNotBlank() }
            if (shown.isNotEmpty() && (shown != parent || marks.isNotEmpty())) out += Line(node, shown, marks)
            node.children.forEach { walk(it, root, shown) }
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { walk(it, it, emptyList()) }
        return out
    }

    /**
     * Lets the app and the page run as time passes: [millis] of the main looper's and Compose's
     * clocks in 50 ms steps (at least a second, for debounces and the gateway's IO threads).
     */
    private fun settle(millis: Long = 1_000) {
        repeat((millis / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            rule.waitForIdle()
            Thread.sleep(5)
        }
    }
}
