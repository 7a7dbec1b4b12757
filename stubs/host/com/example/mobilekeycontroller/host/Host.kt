/*
 * Stand-in for what Android and the user do around the app under Robolectric: lets the app's 500 ms
 * polls come round, reads the screen off Compose's semantics and taps a radio button on it. The
 * start (Start) and the tests drive MainActivity through it.
 */
package com.example.mobilekeycontroller.host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

object Host {

    /** A radio button with its label, under the heading of its panel. */
    class Button(val heading: String, val label: String, val selected: Boolean, val click: () -> Unit)

    /** What the screen shows, in order: headings, and radio buttons with their labels. */
    class Screen(val lines: List<String>, val buttons: List<Button>) {
        fun selected(heading: String) = buttons.filter { it.heading == heading && it.selected }.map { it.label }
        val headings get() = lines.filter { !it.startsWith(" ") }
    }

    /**
     * Lets the app's 500 ms timer, which waits real time, tick [polls] times (it logs each tick under
     * "Timer"), each tick followed by a poll. Returns at once where the app shows no screen.
     */
    fun settle(activity: Activity, polls: Int = 3) {
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idle()
        if (composeRoot(activity.window.decorView) == null) return
        val ticks = ShadowLog.getLogsForTag("Timer").size + polls
        val deadline = System.currentTimeMillis() + polls * 2000L
        while (ShadowLog.getLogsForTag("Timer").size < ticks && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            mainLooper.idle()
        }
        mainLooper.idle()
    }

    fun screen(activity: Activity): Screen {
        val lines = mutableListOf<String>()
        val buttons = mutableListOf<Button>()
        var heading = ""
        var radio: SemanticsNode? = null
        val root = composeRoot(activity.window.decorView) ?: return Screen(lines, buttons)
        for (node in flatten(root.semanticsOwner.unmergedRootSemanticsNode)) {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString("")
            if (node.config.getOrNull(SemanticsProperties.Selected) != null) {
                radio = node
            } else if (text != null && radio != null) {
                val selected = radio.config[SemanticsProperties.Selected]
                val onClick = radio.config[SemanticsActions.OnClick]
                buttons += Button(heading, text, selected) { onClick.action?.invoke() }
                lines += (if (selected) "  (*) " else "  ( ) ") + text
                radio = null
            } else if (text != null) {
                heading = text
                lines += text
            }
        }
        return Screen(lines, buttons)
    }

    /**
     * Taps the radio button that [line] names: its label, or where panels share labels, the panel's
     * heading, a space and the label. Returns what went wrong, or null.
     */
    fun tap(activity: Activity, line: String): String? {
        val matches = screen(activity).buttons.filter { it.label == line || "${it.heading} ${it.label}" == line }
        return when (matches.size) {
            0 -> "no radio button on the screen is labelled \"$line\""
            1 -> null.also { matches[0].click() }
            else -> "\"$line\" is in several panels: name one, as in \"${matches[0].heading} $line\""
        }
    }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }
}
