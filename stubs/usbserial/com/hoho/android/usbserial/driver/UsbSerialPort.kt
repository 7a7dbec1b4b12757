/*
 * Stand-in for a port of the USB serial driver library that the app imports and that no registry
 * here serves: the serial data interface of a device, driven on the connection the app opened.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import java.io.IOException

class UsbSerialPort(private val dataInterface: UsbInterface) {

    private val inEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN)!!
    private val outEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT)!!
    private var connection: UsbDeviceConnection? = null

    fun open(connection: UsbDeviceConnection?) {
        if (connection == null) throw IOException("no connection to open the port on")
        if (this.connection != null) throw IOException("port already open")
        if (!connection.claimInterface(dataInterface, true)) throw IOException("could not claim the data interface")
        this.connection = connection
    }

    /** Sends the line settings as a USB CDC SET_LINE_CODING request. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val stopBitsCode = when (stopBits) {
            1 -> 0
            2 -> 2
            else -> throw IllegalArgumentException("unsupported stop bits: $stopBits")
        }
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stopBitsCode.toByte(), parity.toByte(), dataBits.toByte()
        )
        val sent = openConnection().controlTransfer(
            UsbConstants.USB_TYPE_CLASS or 0x01, SET_LINE_CODING, 0, dataInterface.id, coding, coding.size, CONTROL_TIMEOUT_MILLIS
        )
        if (sent != coding.size) throw IOException("line settings refused: $sent")
    }

    fun write(src: ByteArray, timeout: Int) = write(src, src.size, timeout)

    /** Sends the first [length] bytes of [src] on the bulk OUT endpoint, over as many transfers as it takes. */
    fun write(src: ByteArray, length: Int, timeout: Int) {
        val conn = openConnection()
        var offset = 0
        while (offset < length) {
            val sent = conn.bulkTransfer(outEndpoint, src, offset, length - offset, timeout)
            if (sent <= 0) throw IOException("write failed after $offset of $length bytes")
            offset += sent
        }
    }

    /** Returns how many bytes arrived on the bulk IN endpoint within [timeout], 0 when none did. */
    fun read(dest: ByteArray, timeout: Int): Int =
        openConnection().bulkTransfer(inEndpoint, dest, 0, dest.size, timeout).coerceAtLeast(0)

    /** Releases the interface and closes the connection; closing a closed port does nothing. */
    fun close() {
        val conn = connection ?: return
        connection = null
        conn.releaseInterface(dataInterface)
        conn.close()
    }

    private fun openConnection() = connection ?: throw IOException("port not open")

    private companion object {
        const val SET_LINE_CODING = 0x20
        const val CONTROL_TIMEOUT_MILLIS = 5000
    }
}
