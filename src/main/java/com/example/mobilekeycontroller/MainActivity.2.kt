package com.example.mobilekeycontroller

import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort

/**
 * Encoded once as ASCII; the five bytes include the trailing carriage return.
 */
@Suppress("PrivatePropertyName")
val infoCmd = "INF;\r".toByteArray(Charsets.US_ASCII)

private var readable = false
private const val timerPeriod = 500L // msec

var manager: UsbManager? = null
var connection: UsbDeviceConnection? = null
var port: UsbSerialPort? = null
var driver: UsbSerialDriver? = null
/**
 * Timeouts in milliseconds for each port read and write; a read that times out returns fewer
 * bytes, possibly zero.
 */
const val READ_WAIT_MILLIS = 20
const val WRITE_WAIT_MILLIS = 20

@Suppress("UNUSED_EXPRESSION")
fun Context.toast(message: CharSequence) =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

@Composable
fun RadioButtonPanel(
    dataset: RadioButtonDataset
) {
    // Starts from dataset.selectedValue, so a null or unknown value leaves every button
    // unselected.
    val state = remember{mutableStateOf(dataset.selectedValue)}

    Column()
    {
        for(t in dataset.labels)
        {
            // Selection is by label equality, so duplicate labels light up together. indexOf below
            // always gives the first match.
            val selected = state.value == t
            Row(verticalAlignment = Alignment.CenterVertically)
            {
                RadioButton(
                    selected = selected,
                    onClick =
                    {
                        state.value= t
                        dataset.selectedValue = t
                        Log.d("RadioBtn", "Click:" + t + " " + dataset.group + " " + dataset.labels.indexOf(t))

                        when(dataset.group)
                        {
                            // Each command is written, then one reply is read, while readable is
                            // false. A group outside 1 to 5 only records the selection and sends
                            // nothing.
                            1 ->        // mode
                            {
                                // Cleared before the port is used and set again after the reply is
                                // read.
                                readable = false                                                                // stop readings
                                SystemClock.sleep(1)
                                // The index of the clicked label becomes the argument. For
                                // example, the third label gives "MOD;2\r". toByte wraps any index
                                // above 127 to a negative number.
                                val cmd = "MOD;" + (dataset.labels.indexOf(t).toByte().toInt()) + "\r"

                                // write to port
                                try {
                                    // This write overload takes a length, so only the first 6
                                    // bytes go out. That is exactly "MOD;n\r" for a one-digit n.
                                    port!!.write(cmd.toByteArray(Charsets.US_ASCII), 6, WRITE_WAIT_MILLIS)
                                    Log.d("PORT", "write: $cmd")
                                } catch (e: Exception)
                                {
                                    Log.e("PORT", "can't write MOD command", e)
                                }

                                // read the answer
                                SystemClock.sleep(1)
                                // Only the first rd bytes of buf are valid. If rd is 0, the logged
                                // slice is empty.
                                val buf = ByteArray(9)       // max return len -- 9 bytes
                                val rd= port!!.read(buf, READ_WAIT_MILLIS);
                                Log.d("PORT", "Read:len=" + rd + " res=" + buf.slice(0 until rd))

                                readable = true                                                                 // start readings
                            }

                            2 -> // speed
                            {
                                readable = false                                                                // stop readings
                                SystemClock.sleep(1)
                                val cmd = "SPD;" + (dataset.labels.indexOf(t).toByte().toInt()) + "\r"

                                // write to port
                                try {
                                    // No length argument here, so every byte of cmd is written.
                                    port!!.write(cmd.toByteArray(Charsets.US_ASCII), WRITE_WAIT_MILLIS)
                                    Log.d("PORT", "write: $cmd")
                                } catch (e: Exception)
                                {
                                    Log.e("PORT", "can't write SPD command", e)
                                }

                                // read the answer
                                val buf = ByteArray(9)
                                val rd= port!!.read(buf, READ_WAIT_MILLIS);
                                Log.d("PORT", "Read:len=" + rd + " res=" + buf.slice(0 until rd))

                                readable = true                                                                 // start readings
                            }

                            3 -> // step width/rate
                            {
                                readable = false                                                                // stop readings
                                SystemClock.sleep(1)
                                val cmd = "RAT;" + (dataset.labels.indexOf(t).toByte().toInt()) + "\r"

                                // write to port
                                try {
                                    // As with MOD, only the first 6 bytes of the command are sent.
                                    port!!.write(cmd.toByteArray(Charsets.US_ASCII), 6, WRITE_WAIT_MILLIS)
                                    Log.d("PORT", "write: $cmd")
                                } catch (e: Exception)
                                {
                                    Log.e("PORT", "can't write RAT command", e)
                                }

                                // read the answer
                                val buf = ByteArray(9)
                                val rd= port!!.read(buf, READ_WAIT_MILLIS);
                                Log.d("PORT", "Read:len=" + rd + " res=" + buf.slice(0 until rd))

                                readable = true                                                                 // start readings
                            }

                            4 -> // step dot
                            {
                                readable = false                                                                // stop readings
                                SystemClock.sleep(1)
                                val cmd = "DOT;" + (dataset.labels.indexOf(t).toByte().toInt()) + "\r"

                                // write to port
                                try {
                                    // As with MOD, only the first 6 bytes of the command are sent.
                                    port!!.write(cmd.toByteArray(Charsets.US_ASCII), 6, WRITE_WAIT_MILLIS)
                                    Log.d("PORT", "write: $cmd")
                                } catch (e: Exception)
                                {
                                    Log.e("PORT", "can't write DOT command", e)
                                }

                                // read the answer
                                val buf = ByteArray(9)
                                val rd= port!!.read(buf, READ_WAIT_MILLIS);
                                Log.d("PORT", "Read:len=" + rd + " res=" + buf.slice(0 until rd))

                                readable = true                                                                 // start readings
                            }

                            5 -> // distance
                            {
                                readable = false                                                                // stop readings
                                SystemClock.sleep(1)
                                val cmd = "DAS;" + (dataset.labels.indexOf(t).toByte().toInt()) + "\r"

                                // write to port
                                try {
                                    // As with MOD, only the first 6 bytes of the command are sent.
                                    port!!.write(cmd.toByteArray(Charsets.US_ASCII), 6, WRITE_WAIT_MILLIS)
                                    Log.d("PORT", "write: $cmd")
                                } catch (e: Exception)
                                {
                                    Log.e("PORT", "can't write DAS command", e)
                                }

                                // read the answer
                                val buf = ByteArray(9)
                                val rd= port!!.read(buf, READ_WAIT_MILLIS);
                                Log.d("PORT", "Read:len=" + rd + " res=" + buf.slice(0 until rd))

                                readable = true                                                                 // start readings
                            }
                        }
                    }
                )
                Text(
                    text = t,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
