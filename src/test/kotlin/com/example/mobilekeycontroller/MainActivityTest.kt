package com.example.mobilekeycontroller

import android.os.Looper
import com.example.mobilekeycontroller.host.Host
import com.example.mobilekeycontroller.host.ShadowKeyer
import com.example.mobilekeycontroller.host.ShadowUsbPermissionDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** SET_LINE_CODING for 9600 bps, 1 stop bit, no parity, 8 data bits. */
    private val line9600N81 = byteArrayOf(0x80.toByte(), 0x25, 0, 0, 0, 0, 8)

    /**
     * Set by launch so that leaveTheApp can tear down whichever activity the test started.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun forgetTheLastTestsPort() {
        port = null // top-level, so it outlives an activity as it would in one process
    }

    /** Ends the composition, so that no dispatch of its timer is left queued for the next test. */
    @After
    fun leaveTheApp() {
        // takeUnless skips an activity that the test has already destroyed, so its lifecycle is
        // not driven a second time.
        controller?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
        // Runs whatever the teardown posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A null keyer leaves no device attached; true or false plugs the keyer in with the USB
     * permission granted or not.
     */
    private fun launch(keyer: Boolean? = true): ActivityController<MainActivity> {
        if (keyer != null) ShadowKeyer.plugIn(RuntimeEnvironment.getApplication(), keyer)
        // setup() takes the activity through create, start and resume; settle then lets the polls
        // run.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also {
            controller = it
            Host.settle(it.get())
        }
    }

    @Test
    fun withNoKeyerItSaysSoAndFinishes() {
        val activity = launch(keyer = null).get()
        assertTrue(ShadowToast.showedToast("USB device not found"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensThePortAt9600N81AndShowsTheKeyersSettings() {
        // Entries are mode 3, keyer speed 20, ratio 9, dot 1 and dash 4, whose labels the second
        // assertion expects to be selected.
        ShadowKeyer.settings.apply { set(0, 3); set(3, 20); set(4, 9); set(5, 1); set(6, 4) }
        val screen = Host.screen(launch().get())
        assertTrue(ShadowToast.showedToast("ポート初期化完了"))
        assertArrayEquals(line9600N81, ShadowKeyer.lineCoding)
        assertEquals(listOf("MODE", "スピード", "レシオ比", "短点の長さ", "長点の長さ"), screen.headings)
        assertEquals(
            listOf("エレキー", "50cpm 10wpm", "4.6", "70%", "100%"),
            screen.buttons.filter { it.selected }.map { it.label }
        )
    }

    @Test
    fun tappingAModeSendsItsIndexAndShowsItsPanels() {
        val activity = launch().get()
        // A null result means exactly one button carried the label; the tap writes index 2 into
        // the mode entry.
        assertNull(Host.tap(activity, "バグキー"))
        assertEquals(2, ShadowKeyer.settings[0])
        Host.settle(activity)
        val screen = Host.screen(activity)
        assertEquals(listOf("MODE", "スピード", "短点の長さ"), screen.headings)
        assertEquals(listOf("バグキー"), screen.selected("MODE"))
    }

    @Test
    fun tappingASettingSendsItsIndexAndSpeedAndDotAreEachModesOwn() {
        ShadowKeyer.settings[0] = 3
        val activity = launch().get()
        // The two length panels share percentage labels, so those taps name the heading as well.
        for (label in listOf("50cpm 10wpm", "3.0", "短点の長さ 150%", "長点の長さ 70%")) assertNull(Host.tap(activity, label))
        // In mode 3, SPD and DOT land in entries 3 and 5, so the bug key's entries 1 and 2 stay 0.
        assertArrayEquals(intArrayOf(3, 0, 0, 20, 1, 9, 1), ShadowKeyer.settings)
        Host.settle(activity)
        var screen = Host.screen(activity)
        assertEquals(listOf("50cpm 10wpm", "3.0", "150%", "70%"), listOf("スピード", "レシオ比", "短点の長さ", "長点の長さ").flatMap(screen::selected))

        // After switching to バグキー, the speed tap lands in entry 1, and the keyer's entries 3 and 5
        // keep 20 and 9.
        Host.tap(activity, "バグキー")
        Host.settle(activity)
        Host.tap(activity, "240cpm 48wpm")
        Host.settle(activity)
        screen = Host.screen(activity)
        assertEquals(listOf("240cpm 48wpm", "60%"), listOf("スピード", "短点の長さ").flatMap(screen::selected))
        assertArrayEquals(intArrayOf(2, 1, 0, 20, 1, 9, 1), ShadowKeyer.settings)
    }

    @Test
    fun leavingTheAppClosesThePort() {
        // The lifecycle is driven to destroy here, so leaveTheApp skips this activity.
        launch().pause().stop().destroy()
        assertFalse(ShadowKeyer.claimed)
        assertTrue(ShadowKeyer.closed)
    }

    @Test
    fun allowingTheUsbPermissionOpensThePortAndThePollsAreAnswered() {
        // Without the permission, no line coding is sent until the dialog is answered.
        val activity = launch(keyer = false).get()
        assertNull(ShadowKeyer.lineCoding)
        assertTrue(ShadowUsbPermissionDialog.answer(allow = true))
        Host.settle(activity)
        assertTrue(ShadowToast.showedToast("ポート初期化完了"))
        assertArrayEquals(line9600N81, ShadowKeyer.lineCoding)
        // A 9-byte read is the INF reply (seven settings, ';' and '\r'), which shows that the
        // polls reach the keyer.
        assertTrue(ShadowLog.getLogsForTag("PORT").any { it.msg.startsWith("read: Length=9 ") })
    }

    @Test
    fun denyingTheUsbPermissionSaysSoForTheDeviceAndOpensNoPort() {
        launch(keyer = false)
        assertTrue(ShadowUsbPermissionDialog.answer(allow = false))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission denied for deviceUsbDevice[mName=/dev/bus/usb/001/002"))
        assertFalse(ShadowKeyer.claimed)
        assertNull(ShadowKeyer.lineCoding)
    }
}
