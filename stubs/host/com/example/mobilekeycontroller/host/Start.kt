/*
 * The README's start (./start): stand-in for the Android host. It plugs the keyer stand-in in as the
 * system property "keyer" says (allowed, ask: not yet allowed, or unplugged), starts MainActivity
 * under Robolectric and prints what a user would see: toasts, the app's USB, PORT and RadioBtn log
 * lines, and the screen once the polls have settled. Each line of standard input taps the radio button
 * it names (Host.tap), or answers the USB permission dialog: allow or deny. At the end of the input
 * it stops and destroys the activity, as Android does when the user leaves the app.
 */
package com.example.mobilekeycontroller.host

import com.example.mobilekeycontroller.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Start {

    private var logsShown = 0
    private var toastsShown = 0
    private var finishShown = false

    @Test
    fun run() {
        val keyer = System.getProperty("keyer", "allowed")
        if (keyer != "unplugged") ShadowKeyer.plugIn(RuntimeEnvironment.getApplication(), keyer == "allowed")
        println("\nkeyer: $keyer")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        report(activity)
        for (line in System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            val problem = when (line) {
                "allow", "deny" -> if (ShadowUsbPermissionDialog.answer(line == "allow")) null else "no permission dialog is open"
                else -> Host.tap(activity, line)
            }
            if (problem != null) println(problem) else report(activity)
        }
        println("> (end of input: the user leaves the app)")
        controller.pause().stop().destroy()
        report(activity, screen = false)
        println("activity destroyed: ${activity.isDestroyed}; keyer's connection closed: ${ShadowKeyer.closed}")
    }

    private fun report(activity: MainActivity, screen: Boolean = true) {
        if (screen) Host.settle(activity)
        val logs = ShadowLog.getLogs()
        logs.drop(logsShown).filter { it.tag in setOf("USB", "PORT", "RadioBtn") }
            .forEach { println("log ${it.tag}: ${it.msg}") }
        logsShown = logs.size
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        toasts.drop(toastsShown).forEach { println("toast: ${ReflectionHelpers.getField<String>(Shadow.extract(it), "text")}") }
        toastsShown = toasts.size
        if (activity.isFinishing && !finishShown) println("the activity finished").also { finishShown = true }
        if (screen) Host.screen(activity).lines.ifEmpty { listOf("(no screen)") }.forEach(::println)
    }
}
