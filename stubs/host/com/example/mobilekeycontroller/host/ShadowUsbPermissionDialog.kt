/*
 * Stand-in for Android's USB permission dialog, installed by robolectric.properties as the shadow of
 * UsbManager (Robolectric's requestPermission does nothing): it keeps the app's request, and answer()
 * does what the user's choice in the dialog does, granting the permission or not and sending the
 * app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED filled in. As on Android,
 * openDevice gives no connection to an app that has not been granted the device.
 */
package com.example.mobilekeycontroller.host

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowUsbPermissionDialog : ShadowUsbManager() {

    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        request = device to pendingIntent
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        if (hasPermission(device)) super.openDevice(device) else null

    companion object {
        private var request: Pair<UsbDevice, PendingIntent>? = null

        @Resetter
        @JvmStatic
        fun resetRequest() {
            request = null
            ShadowUsbManager.reset()
        }

        /** Answers the open request as the user would; false when no request is open. */
        fun answer(allow: Boolean): Boolean {
            val (device, pendingIntent) = request ?: return false
            request = null
            val context = RuntimeEnvironment.getApplication()
            if (allow) context.getSystemService(UsbManager::class.java)!!.grantPermission(device)
            pendingIntent.send(context, 0, Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
            return true
        }
    }
}
