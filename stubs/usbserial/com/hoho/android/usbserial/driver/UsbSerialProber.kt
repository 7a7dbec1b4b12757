/*
 * Stand-in for the prober of the USB serial driver library that the app imports and that no registry
 * here serves: written from the app's calls, on Android's USB API. It makes a driver for each device
 * of the UsbManager that has a serial data interface (a bulk IN and a bulk OUT endpoint).
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

class UsbSerialProber {

    fun findAllDrivers(manager: UsbManager?): List<UsbSerialDriver> =
        manager?.deviceList.orEmpty().values.mapNotNull { device ->
            dataInterface(device)?.let { UsbSerialDriver(device, it) }
        }

    private fun dataInterface(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount).map { device.getInterface(it) }.firstOrNull { intf ->
            bulkEndpoint(intf, UsbConstants.USB_DIR_IN) != null && bulkEndpoint(intf, UsbConstants.USB_DIR_OUT) != null
        }

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}

internal fun bulkEndpoint(intf: UsbInterface, direction: Int) =
    (0 until intf.endpointCount).map { intf.getEndpoint(it) }
        .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }
