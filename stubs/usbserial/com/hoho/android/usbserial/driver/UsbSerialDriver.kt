/*
 * Stand-in for a driver of the USB serial driver library that the app imports and that no registry
 * here serves: one USB device with its serial data interface, served as one port.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface

class UsbSerialDriver(val device: UsbDevice, dataInterface: UsbInterface) {

    val ports: List<UsbSerialPort> = listOf(UsbSerialPort(dataInterface))

    override fun toString() =
        "UsbSerialDriver(${device.deviceName} vendor=${device.vendorId} product=${device.productId})"
}
