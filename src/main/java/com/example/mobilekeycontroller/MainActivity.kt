/*
 * Drives a USB serial device as a settings panel. onCreate picks the first USB serial driver, asks
 * for permission if it lacks it, and opens the driver's first port at 9600 baud with 8 data bits,
 * 1 stop bit and parity 0. While the top-level readable flag is true, RepeatTimer recomposes every
 * timerPeriod, polls the device with infoCmd through readSerial, and passes the nine-byte reply to
 * Display. Display uses the mode byte to choose which RadioButtonPanel groups to draw. A click in
 * a panel sends a command built from the group number and the label index, and reads one reply
 * while readable is false; port must already be set by initSerial before any poll or click uses
 * it.
 */
package com.example.mobilekeycontroller

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.mobilekeycontroller.ui.theme.MobileKeyControllerTheme
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.delay

/**
 * Encoded once as ASCII; the five bytes include the trailing carriage return.
 */
val infoCmd = "INF;\r".toByteArray(Charsets.US_ASCII)

/**
 * Shared gate between the lifecycle methods, the click handlers and RepeatTimer. A poll runs only
 * while this is true.
 */
private var readable = false
private const val timerPeriod = 500L // msec

/**
 * manager is set in onCreate. connection comes from openDevice there or in the permission
 * receiver, and driver is the first prober result. port is set only by initSerial, so it stays
 * null until permission and opening succeed; RepeatTimer checks for that.
 */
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

/**
 * Shows a short toast with the given context; used for both device and permission messages.
 */
fun toast(context: Context, message: CharSequence) =
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

/**
 * Draws one radio button per label. On a click it records the label in the local state and in
 * dataset, then sends the command for dataset.group over port. The state is remembered with no
 * key, so while the panel stays in composition a later change to dataset.selectedValue made by
 * Display does not move the selection; only a click does.
 */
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
                                // example, the third label gives "MOD;2\r".
                                val cmd = "MOD;" + dataset.labels.indexOf(t) + "\r"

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
                                // The SPD group has 21 labels, so indexes 10 to 20 give two
                                // digits. For example, the eleventh label "150cpm 30wpm" gives
                                // "SPD;10\r", which is seven bytes.
                                val cmd = "SPD;" + dataset.labels.indexOf(t) + "\r"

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
                                // With the ten labels of rbnRTO the index is one digit, so the
                                // command is six bytes. For example, "4.0" is index 6 and gives
                                // "RAT;6\r".
                                val cmd = "RAT;" + dataset.labels.indexOf(t) + "\r"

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
                                // With rbnDOT's ten labels, "100%" is index 4 and gives "DOT;4\r".
                                val cmd = "DOT;" + dataset.labels.indexOf(t) + "\r"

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
                                // With rbnDAS's ten labels, "150%" is index 9 and gives "DAS;9\r".
                                val cmd = "DAS;" + dataset.labels.indexOf(t) + "\r"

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


/**
 * Owns the five settings groups and runs USB setup, polling and display. The dataset fields live
 * on the activity rather than in composition, so their selectedValue survives recomposition.
 */
class MainActivity : ComponentActivity() {

    /**
     * The second argument is the group that RadioButtonPanel maps to a command: 1 MOD, 2 SPD, 3
     * RAT, 4 DOT, 5 DAS. The four labels here match the mode values 0 to 3 handled by Display.
     */
    private val rbnMNU: RadioButtonDataset = RadioButtonDataset(
        arrayOf("シングル", "ダブル", "バグキー", "エレキー"),
        1
    )

    /**
     * The label index, not the text, is what a click sends. Display uses reply byte 1 (mode 2) or
     * byte 3 (mode 3) as this index.
     */
    private val rbnSPD: RadioButtonDataset = RadioButtonDataset(
        arrayOf(
            "250cpm 50wpm", "240cpm 48wpm", "230cpm 46wpm", "220cpm 44wpm", "210cpm 42wpm",
            "200cpm 40wpm", "190cpm 38wpm", "180cpm 36wpm", "170cpm 34wpm", "160cpm 32wpm",
            "150cpm 30wpm", "140cpm 28wpm", "130cpm 26wpm", "120cpm 24wpm", "110cpm 22wpm",
            "100cpm 20wpm", "90cpm 18wpm", "80cpm 16wpm", "70cpm 14wpm", "60cpm 12wpm",
            "50cpm 10wpm"
        ),
        2
    )

    /**
     * Shown only in mode 3, where reply byte 4 selects the label.
     */
    private val rbnRTO: RadioButtonDataset = RadioButtonDataset(
        arrayOf("2.8", "3.0", "3.2", "3.4", "3.6", "3.8", "4.0", "4.2", "4.4", "4.6"),
        3
    )

    /**
     * Shared by mode 2, which reads reply byte 2, and mode 3, which reads byte 5.
     */
    private val rbnDOT: RadioButtonDataset = RadioButtonDataset(
        arrayOf("60%", "70%", "80%", "90%", "100%", "110%", "120%", "130%", "140%", "150%"),
        4
    )

    /**
     * Shown only in mode 3, where reply byte 6 selects the label.
     */
    private val rbnDAS: RadioButtonDataset = RadioButtonDataset(
        arrayOf("60%", "70%", "80%", "90%", "100%", "110%", "120%", "130%", "140%", "150%"),
        5
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        manager = this.getSystemService(USB_SERVICE) as UsbManager

        // The default prober returns one driver for each attached USB device it recognizes. An
        // empty list ends the activity at once.
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)

        if (drivers.isEmpty()) {
            Log.d("USB", "USB Device not found!")
            toast(this, "USB device not found")
            finish()
            return
        }
        else {
            for (i in 0.until(drivers.size)){
                Log.d("USB", "Device found:${drivers[i]}")
                toast(this, "Device found:${drivers[i]}")
            }
        }

        // 最初に見つかったデバイスへの接続を使用
        driver = drivers[0]
        // The connection is opened before the permission check, and the receiver opens a new one
        // once permission is granted.
        connection = manager!!.openDevice(driver!!.device)

        // Setup continues if the device opened or if permission is missing. The else branch covers
        // only the case where permission is held but openDevice returned null.
        if (connection != null || !manager!!.hasPermission(driver!!.device)) {
            if (manager!!.hasPermission(driver!!.device)) {
                Log.d("USB", "has permission")
                // Arguments are baud rate, data bits, stop bits and parity, in the order
                // initSerial takes them.
                initSerial(9600, 8, 1, 0)
            } else {
                // PendingIntentを作成しブロードキャストを登録してパーミッションを取得
                registerReceiver(mUsbPermissionActionReceiver, IntentFilter("com.android.example.USB_PERMISSION"), RECEIVER_EXPORTED)
                // FLAG_MUTABLE lets UsbManager add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to
                // the intent. setPackage limits the broadcast to this app.
                val permissionIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    Intent("com.android.example.USB_PERMISSION").setPackage(packageName),
                    PendingIntent.FLAG_MUTABLE
                )
                manager!!.requestPermission(driver!!.device, permissionIntent)
            }
        }
        else {
            toast(this, "can't open device")
            Log.d("USB", "can't open device")
            finish()
        }

        enableEdgeToEdge()
        // readable is a plain var, not Compose state, so this check is made when the content
        // composes. Changing readable later does not by itself recompose Surface.
        setContent {
            MobileKeyControllerTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    if (readable) {
                        RepeatTimer()
                    }

                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-opens the gate each time the activity becomes visible.
        readable = true
    }

    override fun onStop() {
        super.onStop()
        // Stopping also finishes the activity, so leaving the screen ends the session and leads to
        // onDestroy.
        readable = false
        finish()
    }

    /**
     * 不要になったポートを閉じる
     */
    override fun onDestroy() {
        super.onDestroy()
        // The port is closed only if initSerial ran. The safe call skips the close when it is
        // still null.
        port?.close()
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which is the case when permission was already held. runCatching absorbs
        // that.
        runCatching { unregisterReceiver(mUsbPermissionActionReceiver) }
        finish()
    }

    /**
     * Timer関数
     */
    @Composable
    fun RepeatTimer() {

        // LaunchedEffect is keyed on eventFlag, so each toggle cancels and restarts the effect,
        // giving a tick every timerPeriod. Because RepeatTimer reads eventFlag.value, each toggle
        // also recomposes it, and that recomposition runs readSerial again on the composing
        // thread.
        val eventFlag: MutableState<Boolean> = remember { mutableStateOf(true) }
        // Holds the previous reply for comparison. It starts as nine zeros.
        val status: MutableState<ByteArray> = remember { mutableStateOf(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)) }

        LaunchedEffect(eventFlag.value){
            delay(timerPeriod)

            Log.d("Timer", eventFlag.value.toString())
            eventFlag.value = !eventFlag.value

        }

        if (readable && port != null) {
            val result: ByteArray =
                readSerial()

            // readSerial always returns a nine-byte array, with positions it did not fill left at
            // 0.
            if (result.size == 9) {
                // Suppose status holds reply A and reply B arrives. This branch draws mode 0 with
                // all zeros and stores B. If the next tick returns B again, the else branch draws
                // B's values. A changed reply therefore shows one period later.
                if (!status.value.contentEquals(result)) {
                    Display(
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )
                    status.value = result
                } else {
                    // Only bytes 0 to 6 are used. Byte.toInt sign-extends, so 0xFF becomes -1,
                    // which getOrNull in Display turns into no change of selection.
                    Display(
                        result[0].toInt(),
                        result[1].toInt(),
                        result[2].toInt(),
                        result[3].toInt(),
                        result[4].toInt(),
                        result[5].toInt(),
                        result[6].toInt()
                    )
                }
            }
        }
    }

    /**
     *　表示内容更新関数
     */
    @Composable
    fun Display(mode: Int, bugSpd: Int, bugDot: Int, eleSpd: Int, eleRatio: Int, eleDot: Int, eleDash: Int){
        // Scrolls vertically so mode 3, with four groups and 45 buttons, fits on screen.
        val modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 50.dp)
            .verticalScroll(rememberScrollState())

        Column(modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
            ){
            HorizontalDivider(color=Color.LightGray)
            Text(text="MODE")
            // A mode outside 0 to 3 draws only the heading and the top divider. For 0 to 3,
            // labels[mode] is in range because rbnMNU has four labels.
            when(mode){
                0 -> {
                    rbnMNU.selectedValue = rbnMNU.labels[mode]
                    RadioButtonPanel(rbnMNU)
                    HorizontalDivider(color=Color.LightGray)
                }
                1 -> {
                    rbnMNU.selectedValue = rbnMNU.labels[mode]
                    RadioButtonPanel(rbnMNU)
                    HorizontalDivider(color=Color.LightGray)
                }
                2 -> {
                    rbnMNU.selectedValue = rbnMNU.labels[mode]
                    RadioButtonPanel(rbnMNU)
                    HorizontalDivider(color=Color.LightGray)

                    Text(text = "スピード")
                    // getOrNull leaves the previous selectedValue in place when the index is
                    // outside 0 to 20.
                    rbnSPD.labels.getOrNull(bugSpd)?.let { rbnSPD.selectedValue = it }
                    RadioButtonPanel(rbnSPD)
                    HorizontalDivider(color=Color.LightGray)

                    Text(text = "短点の長さ")
                    rbnDOT.labels.getOrNull(bugDot)?.let { rbnDOT.selectedValue = it }
                    RadioButtonPanel(rbnDOT)
                    HorizontalDivider(color=Color.LightGray)

                }
                3 -> {
                    rbnMNU.selectedValue = rbnMNU.labels[mode]
                    RadioButtonPanel(rbnMNU)
                    HorizontalDivider(color=Color.LightGray)

                    Text(text = "スピード")
                    // Mode 3 fills the same rbnSPD as mode 2, but from byte 3 instead of byte 1.
                    rbnSPD.labels.getOrNull(eleSpd)?.let { rbnSPD.selectedValue = it }
                    RadioButtonPanel(rbnSPD)
                    HorizontalDivider(color=Color.LightGray)

                    Text(text = "レシオ比")
                    rbnRTO.labels.getOrNull(eleRatio)?.let { rbnRTO.selectedValue = it }
                    RadioButtonPanel(rbnRTO)
                    HorizontalDivider(color=Color.LightGray)

                    Text(text = "短点の長さ")
                    // rbnDOT is shared too; mode 3 takes its index from byte 5, while mode 2 takes
                    // it from byte 2.
                    rbnDOT.labels.getOrNull(eleDot)?.let { rbnDOT.selectedValue = it }
                    RadioButtonPanel(rbnDOT)
                    HorizontalDivider(color=Color.LightGray)

                    Text(text = "長点の長さ")
                    rbnDAS.labels.getOrNull(eleDash)?.let { rbnDAS.selectedValue = it }
                    RadioButtonPanel(rbnDAS)

                }
            }
        }
    }

    /**
     * 通信パラメーター初期化
     *
     * @param baudRate 転送速度
     * @param bits データビット数
     * @param stop ストップビット数
     * @param parity パリティビットの有無
     */
    fun initSerial(baudRate: Int, bits: Int, stop: Int, parity: Int) {

        // ドライバの最初のポートへの接続を使用しています
        port = driver!!.ports[0]

        // Precondition: driver and connection are set. Both callers open the connection just
        // before this.
        port!!.open(connection)
        // Parity 0 is passed straight to the driver's setParameters.
        port!!.setParameters(baudRate, bits, stop, parity)

        Log.d("PORT", "ポート初期化完了:${baudRate}bps,${bits}bit,stop=${stop},parity=${parity}")
        toast(this, "ポート初期化完了")
    }

    /**
     * 通信データ読込
     *
     * @return Byte型配列
     */
    fun readSerial(): ByteArray {

        // Returned whatever happens below, so callers always get nine bytes.
        val infoResult = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
        // Holds the four bytes before the carriage return. Its size of 4 sets the reply limit
        // below to 9.
        val infoData: ByteArray = infoCmd.sliceArray(0..3) //  0～3 文字列
        val buffer = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
        var readLength = 0
        var receiveLength = 0

        // infoCmd[4] is '\r', 13, which toString(16) logs as "d".
        Log.d("PORT", "write: " + String(infoData) + infoCmd[4].toString(16))


        try {
            // Sends all five bytes of infoCmd.
            port!!.write(infoCmd, 5, WRITE_WAIT_MILLIS)
            SystemClock.sleep(1)

            while (receiveLength < 9) {

                // 受信データ読み出し
                readLength = port!!.read(buffer, READ_WAIT_MILLIS)
                // The limit is 4 + 5 = 9 bytes. Reads of 4 then 5 bytes fill all nine and the loop
                // ends. Reads of 4 then 6 exceed the limit, so the loop stops with only the first
                // 4 kept and the 6 dropped.
                if (receiveLength + readLength > infoData.size +5) break

                // 受信データを配列にコピー
                for (i in 0 .. readLength-1) {
                    infoResult[receiveLength + i] = buffer[i]
                }
                receiveLength += readLength

                // データ読み出し0バイトならブレイク
                if (readLength == 0) break
            }


        } catch (e: Exception) {
            // Any write or read exception finishes the activity. The bytes received so far are
            // still logged and returned.
            finish()
        }

        Log.d(
            "PORT",
            "read: Length=" + receiveLength + " " + infoResult[0] + "," + infoResult[1] + "," + infoResult[2] + "," + infoResult[3] + "," + infoResult[4] + "," + infoResult[5] + "," + infoResult[6] + "," + infoResult[7] + "," + infoResult[8]
        )

        return infoResult
    }

    /**
     * USB PERMISSIONのブロードキャストレシーバー
     */
    private val mUsbPermissionActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        // Runs for the broadcast requested in onCreate once the user answers the permission
        // dialog.
        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action
            Log.d("USB", "into BroadcastReceiver")
            if ("com.android.example.USB_PERMISSION" == action) {
                Log.d("USB", "Receiver")

                // Inside the object expression, this is the receiver itself, so the lock is the
                // receiver object.
                synchronized(this) {
                    val usbDevice =
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // With permission granted and a device extra present, a new connection is
                        // opened and the port set up. If the extra is null, setup is skipped but
                        // the grant is still logged.
                        usbDevice?.apply {
                            //call method to set up device communication
                            connection = manager!!.openDevice(this)
                            initSerial(9600, 8, 1, 0)
                        }
                        Log.d("USB", "got permission")
                    } else {
                        Log.d("USB", "Permission denied for device${usbDevice}")
                        // this@MainActivity is needed here because this refers to the receiver,
                        // not the activity.
                        toast(this@MainActivity,"Permission denied for device${usbDevice}")
                    }
                }
            }
        }
    }

}
