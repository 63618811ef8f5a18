/*
 * The start command's launcher (stands in for the device): runs MainActivity under Robolectric
 * with the stand-in chart page and the HTTPS stub server, prints the screen, then reads commands
 * from standard input, one a line, and prints the screen after each:
 *   tap TEXT | longpress TEXT | type TEXT | type LABEL=TEXT | swipe TEXT left|right|up|down [DP]
 *   (a swipe holds 300 ms first and goes 100 dp up or down, or half the node's width sideways)
 *   back | wait MS | screen | shot FILE.png | quit        (end of input quits too)
 * and what the phone does around the app:
 *   network off|on | home | return | renderer gone | notifications | open TEXT | allow | deny
 *   page account|login|register|alert    (the chart page's own buttons, which have no surface here)
 * TEXT matches a node's text or content description (a notification's title or text for open).
 * The screen is the visible text and content descriptions of the Compose semantics tree, one node
 * a line, marked [button], [field], [on], [off] or [disabled] (a switch without words takes its
 * row's), then each shown WebView's page and a pending permission request; before it, each
 * activity the app started since the last command. main() runs the one test method below through
 * JUnitCore; the class name does not end in Test, so the build's test run leaves it out.
 */
package com.gardero.android.stubs

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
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
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import com.gardero.android.MainActivity
import com.gardero.android.TradingSession
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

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

    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = MainActivity::class.java.getDeclaredField("session").apply { isAccessible = true }.get(rule.activity) as TradingSession
    /** The default network, as it was before "network off" lost it. */
    private val network by lazy { connectivity.activeNetwork }
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /** What a command has to say before the screen (notifications, activities started). */
    private val notes = mutableListOf<String>()
    /** The other app's screen started last (e.g. a settings page). */
    private var lastStarted: Intent? = null
    private var answered: ShadowActivity.PermissionsRequest? = null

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
            notes.forEach(::println)
            notes.clear()
            // A permission request shows as "(asks: ...)" on the screen instead.
            generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach {
                lastStarted = it
                println("(started: ${describe(it)})")
            }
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
            "network" -> {
                val on = when (rest) {
                    "on" -> true
                    "off" -> false
                    else -> return "network needs on or off"
                }
                val default = network ?: return "the device has no network"
                shadowOf(connectivity).setDefaultNetworkActive(on)
                // As the system does: the default network's callbacks hear it lost, or back with its capabilities.
                rule.runOnUiThread {
                    shadowOf(connectivity).networkCallbacks.forEach { callback ->
                        if (!on) return@forEach callback.onLost(default)
                        callback.onAvailable(default)
                        connectivity.getNetworkCapabilities(default)?.let { callback.onCapabilitiesChanged(default, it) }
                    }
                }
                settle()
            }
            "home", "return" -> {
                rule.activityRule.scenario.moveToState(if (command == "home") Lifecycle.State.CREATED else Lifecycle.State.RESUMED)
                settle()
            }
            "renderer" -> {
                if (rest != "gone") return "renderer needs gone"
                val view = session.webView
                // The system killed the renderer to free memory.
                val gone = object : RenderProcessGoneDetail() {
                    override fun didCrash() = false
                    override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_WAIVED
                }
                rule.runOnUiThread { shadowOf(view).webViewClient.onRenderProcessGone(view, gone) }
                settle()
            }
            "notifications" -> shade().ifEmpty { return "no notifications" }.forEach { notes += "(notification: ${words(it)})" }
            "open" -> {
                val posted = shade().lastOrNull { rest.isNotEmpty() && rest in words(it) } ?: return "no notification shows \"$rest\""
                rule.runOnUiThread { posted.notification.contentIntent.send() }
                if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
                    notifications.cancel(posted.tag, posted.id)
                }
                settle()
            }
            "allow", "deny" -> {
                val grant = command == "allow"
                val request = asking()
                when {
                    request != null -> {
                        answered = request
                        val permissions = request.requestedPermissions
                        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
                        val results = IntArray(permissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
                        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, permissions, results) }
                    }
                    lastStarted?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES ->
                        shadowOf(app.packageManager).setCanRequestPackageInstalls(grant)
                    else -> return "nothing asks"
                }
                settle()
            }
            "page" -> {
                val press = StandInPage.buttons[rest] ?: return "page needs ${StandInPage.buttons.keys.joinToString(", ")}"
                val page = StandInPage.of(session.webView)
                rule.runOnUiThread { page.press() }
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
            else -> return "unknown command $command (tap, longpress, type, swipe, back, wait, screen, shot, network, " +
                "home, return, renderer, notifications, open, allow, deny, page, quit)"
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

    private fun screen(): List<String> = if (!rule.activityRule.scenario.state.isAtLeast(Lifecycle.State.STARTED)) {
        listOf("(the phone's home screen: the app is in the background)")
    } else {
        (lines().map { it.toString() } + pages() + listOfNotNull(asking()?.let { "(asks: ${it.requestedPermissions.joinToString()})" }))
            .ifEmpty { listOf("(nothing on screen)") }
    }

    /** The pages of the WebViews shown in the activity's window (visible, in a shown parent): each one's title, else its URL. */
    private fun pages(): List<String> {
        val out = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is WebView) out += "(page: ${view.title?.ifEmpty { null } ?: view.url})"
            else if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(rule.activity.window.decorView)
        return out
    }

    /** The permission request the app made and nobody answered yet. */
    private fun asking() = shadowOf(rule.activity).lastRequestedPermission?.takeIf { it !== answered }

    private fun shade(): List<StatusBarNotification> = notifications.activeNotifications.toList()

    private fun words(posted: StatusBarNotification): String = posted.notification.extras.run {
        listOfNotNull(getCharSequence(Notification.EXTRA_TITLE), getCharSequence(Notification.EXTRA_TEXT)).joinToString(" — ")
    }

    /** An activity the app started: its action (or component), type, data and stream, and a chooser's target. */
    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action ?: intent.component?.className, intent.type, intent.dataString,
        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java),
        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)?.let { "[${describe(it)}]" },
    ).joinToString(" ")

    /** Every visible node with words, root by root (dialogs and popups after the activity's window). */
    private fun lines(): List<Line> {
        val out = mutableListOf<Line>()
        fun walk(node: SemanticsNode, root: SemanticsNode, parent: List<String>) {
            val config = node.config
            if (config.contains(SemanticsProperties.HideFromAccessibility)) return
            val bounds = node.boundsInRoot
            if (bounds.width <= 0f || bounds.height <= 0f || !bounds.overlaps(root.boundsInRoot)) return
            val own = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "\"$it\"" })
            val words = if (own.isNotEmpty() || !config.contains(SemanticsProperties.ToggleableState)) own else rowWords(node)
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
     * A switch or checkbox without words of its own takes its row's: the texts beside it at its
     * height (in the unmerged tree, where a row's texts are not merged into the layer around it).
     */
    private fun rowWords(node: SemanticsNode): List<String> {
        fun find(at: SemanticsNode): SemanticsNode? = if (at.id == node.id) at else at.children.firstNotNullOfOrNull(::find)
        val y = node.boundsInRoot.center.y
        return rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false)
            .firstNotNullOfOrNull(::find)?.parent?.children.orEmpty()
            .filter { it.id != node.id && y in it.boundsInRoot.top..it.boundsInRoot.bottom }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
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
