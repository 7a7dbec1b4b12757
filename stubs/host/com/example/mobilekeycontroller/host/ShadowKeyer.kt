/*
 * Stand-in for the Morse keyer on the USB serial link (a device is not rebuilt), installed by
 * robolectric.properties as the shadow of UsbDeviceConnection: it answers the transfers that the
 * stubs/ driver makes on the connection that the app opens. Robolectric's own shadow cannot read.
 */
package com.example.mobilekeycontroller.host

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(UsbDeviceConnection::class)
class ShadowKeyer {

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        claimed = true
        return true
    }

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean {
        claimed = false
        return true
    }

    /** Takes the line settings. */
    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        lineCoding = buffer?.copyOf(length)
        return length
    }

    /** Bulk OUT takes command text; bulk IN hands out what is queued, up to [length] bytes. */
    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            for (i in offset until offset + length) receive(buffer[i].toInt().toChar())
            return length
        }
        val count = minOf(length, queue.size)
        repeat(count) { buffer[offset + it] = queue.removeFirst() }
        return count
    }

    @Implementation
    fun close() {
        closed = true
    }

    companion object {
        /** Mode (0 シングル, 1 ダブル, 2 バグキー, 3 エレキー), bug-key speed and dot, keyer speed, ratio, dot and dash. */
        val settings = IntArray(7)
        /** The last line settings that came in a control transfer. */
        var lineCoding: ByteArray? = null
        var claimed = false
        var closed = false
        private val command = StringBuilder()
        private val queue = ArrayDeque<Byte>()

        @Resetter
        @JvmStatic
        fun reset() {
            settings.fill(0)
            lineCoding = null
            claimed = false
            closed = false
            command.clear()
            queue.clear()
        }

        /** Attaches the keyer to the UsbManager, with the USB permission granted or not. */
        fun plugIn(context: Context, allowed: Boolean) {
            val dataInterface = UsbInterface(1, 0, "keyer", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            dataInterface.setEndpoints(arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
            ))
            val configuration = UsbConfiguration(1, "keyer", 0x80, 50)
            configuration.setInterfaces(arrayOf(dataInterface))
            val serialReader = object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "KEYER-1"
            }
            val device = UsbDevice.Builder(
                "/dev/bus/usb/001/002", 0x1209, 0x0001, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "stand-in", "Morse keyer", "1.0", arrayOf(configuration), "KEYER-1", false, false, false, false, false
            ).build(serialReader)
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, allowed)
        }

        private fun receive(char: Char) {
            if (char != '\r') {
                command.append(char)
                return
            }
            val parts = command.split(';')
            command.clear()
            val n = parts.getOrNull(1)?.toIntOrNull()
            val mode = settings[0]
            val index = when (parts[0]) {
                "INF" -> {
                    settings.forEach { queue.addLast(it.toByte()) }
                    queue.addLast(';'.code.toByte())
                    queue.addLast('\r'.code.toByte())
                    return
                }
                "MOD" -> 0
                "SPD" -> when (mode) { 2 -> 1; 3 -> 3; else -> null }
                "DOT" -> when (mode) { 2 -> 2; 3 -> 5; else -> null }
                "RAT" -> 4
                "DAS" -> 6
                else -> null
            }
            if (index == null || n == null) return
            settings[index] = n
            "OK\r".forEach { queue.addLast(it.code.toByte()) }
        }
    }
}
