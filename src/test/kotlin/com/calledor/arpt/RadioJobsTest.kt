/*
 * Runs the radio jobs end to end through MainActivity under Robolectric. Each test presets
 * ArptApp.settings, launches the activity and opens the radio page. It then clicks views by their
 * visible text and waits on either the engine's RadioManager state or what a RadioStandIn recorded
 * in its channel. RadioStandIn instances serve TCP or UDP ports, or stand behind Bluetooth
 * shadows. Each one made through standIn() is kept so tearDown can disconnect the engine first and
 * then stop them all. The shared server starts once per class in the companion.
 */
package com.calledor.arpt

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.calledor.arpt.TestSupport.await
import com.calledor.arpt.TestSupport.byText
import com.calledor.arpt.TestSupport.views
import com.calledor.arpt.core.I18n
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.radio.RadioManager.State
import com.calledor.arpt.service.ArptService
import com.calledor.arpt.standin.RadioStandIn
import com.calledor.arpt.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/** 电台相关的作业（11–15）：经 MainActivity + 引擎 + 电台替身走一遍。 */
@RunWith(RobolectricTestRunner::class)
class RadioJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val s get() = ArptApp.settings
    /**
     * Holds every RadioStandIn a test creates, so tearDown stops all of them, including ones made
     * inside loops.
     */
    private val standIns = ArrayList<RadioStandIn>()
    private lateinit var a: MainActivity

    @After fun tearDown() {
        runCatching { ArptApp.engine.disconnect() }
        standIns.forEach { it.stop() }
    }

    private fun standIn(p: String) = RadioStandIn(p).also { standIns += it }
    private fun root() = a.window.decorView
    private fun click(text: String) = TestSupport.click(root(), text)
    /**
     * Runs the tasks queued on the main looper, so UI reactions to a click or selection have
     * happened before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Reads the engine through the launched activity, so it needs `a` assigned by
     * TestSupport.launch() first.
     */
    private fun state() = a.engine.manager.state

    /** 在启动前把连接方式设为 TCP 127.0.0.1。 */
    private fun useTcp(port: Int = 4532) { s.transport = "tcp"; s.tcpHost = "127.0.0.1"; s.tcpPort = port }

    /**
     * Both helpers click the radio page's buttons and then block until the manager reaches the
     * matching state, so callers can assert right after.
     */
    private fun connect() { click("连接电台"); await("connected") { state() == State.CONNECTED } }
    private fun disconnect() { click("断开"); await("disconnected") { state() == State.DISCONNECTED } }

    /**
     * Finds a spinner by any item it contains, not by its current selection, so a label such as
     * "UTF-8" finds the encoding spinner even while GBK is selected. It throws if no spinner has
     * the item.
     */
    private fun spinner(item: String): Spinner = views(root()).filterIsInstance<Spinner>()
        .first { sp -> (0 until sp.adapter.count).any { sp.adapter.getItem(it) == item } }

    /** 在下拉框里选中 [item]（型号 / 连接方式 / 编码）。 */
    private fun pick(item: String) {
        val sp = spinner(item)
        // The index is looked up again because selection is by position. idle() then lets the
        // activity's item-selected handling run.
        sp.setSelection((0 until sp.adapter.count).first { sp.adapter.getItem(it) == item })
        idle()
    }

    /**
     * Matches on the hint prefix, so hints with extra trailing text still match.
     */
    private fun input(hint: String): EditText = views(root()).filterIsInstance<EditText>().first { it.hint?.startsWith(hint) == true }

    /** 选型号、在表单里填上替身的 TCP 端口。 */
    private fun target(model: String, r: RadioStandIn) {
        pick(model)
        input("TCP 端口").setText(r.startTcp().toString())
    }

    /** 选择框里列出 [name] 并点它。 */
    private fun chooseInDialog(name: String) {
        // Uses the most recently shown dialog and expects exactly one ListView in it. Only row 0
        // is checked and clicked, so the wanted device must be listed first.
        val list = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>().single()
        await("device listed") { list.adapter.count > 0 }
        val row = list.adapter.getView(0, null, list)
        assertTrue((row as TextView).text.startsWith(name))
        list.performItemClick(row, 0, 0)
        idle()
    }

    private val near = Repeater("r1", name = "测试甲台", rxFreq = 439.46, txFreq = 434.46, tone = 88.5, lat = 31.0, lng = 121.0)
    private val far = Repeater("r2", name = "测试乙台", rxFreq = 438.5, txFreq = 433.5, tone = 100.0, lat = 32.0, lng = 122.0)
    private fun twoRepeaters() { ArptApp.store.applyServerList(listOf(near, far), false) }

    /**
     * Fills the radio form field by field, saves it, and then checks three things: that the form
     * locks while connected, that it unlocks after disconnect, and that restoring defaults resets
     * both the settings and the form.
     */
    @Test fun job11RadioPanelSavesLocksAndRestoresDefaults() {
        val r = standIn("quansheng")
        a = TestSupport.launch()
        click("电台")
        pick("UTF-8"); click("同步中继台名称到电台")
        pick("蓝牙 SPP"); input("SPP 服务 UUID").setText("0000ffe0-0000-1000-8000-00805f9b34fb")
        pick("QUANSHENG UV-K5"); pick("TCP 网络")
        input("TCP 地址").setText("127.0.0.1")
        val port = r.startTcp()
        input("TCP 端口").setText(port.toString())
        click("保存参数")
        assertEquals(listOf("QUANSHENG UV-K5", "tcp", "127.0.0.1", port), listOf(s.radioModel, s.transport, s.tcpHost, s.tcpPort))
        // After a save the engine reports auto-connect as held. Only a manual connect releases it,
        // as RadioRulesTest shows.
        assertTrue(a.engine.isHeld)
        assertEquals("参数已保存", toast())

        // Both views are fetched once before connecting, so the same objects are checked in the
        // locked and unlocked states. The lock label is found even while it is GONE.
        val save = byText(root(), "保存参数")
        val lock = byText(root(), "已连接 · 参数已锁定，断开后可修改")
        connect()
        await("locked") { !save.isEnabled }
        assertFalse(spinner("QUANSHENG UV-K5").isEnabled)
        assertEquals(View.VISIBLE, lock.visibility)
        disconnect()
        await("unlocked") { save.isEnabled }
        assertTrue(spinner("QUANSHENG UV-K5").isEnabled)
        assertEquals(View.GONE, lock.visibility)

        click("恢复电台默认设置")
        assertEquals(listOf("CalleDor Radio", "ble", "192.168.4.1", 4532), listOf(s.radioModel, s.transport, s.tcpHost, s.tcpPort))
        assertEquals("CalleDor Radio", spinner("CalleDor Radio").selectedItem)
        assertEquals("已恢复默认设置", toast())
        // 表单也回到默认：编码 GBK、名称公告打开；再保存不把旧的 SPP UUID 写回去
        assertEquals(listOf(0, true), listOf(spinner("UTF-8").selectedItemPosition, (byText(root(), "同步中继台名称到电台") as Switch).isChecked))
        click("保存参数")
        // The default SPP UUID coming back shows that the UUID typed earlier was cleared from the
        // form, not just from settings.
        assertEquals("00001101-0000-1000-8000-00805f9b34fb", s.sppUuid)
    }

    @Test fun job12ConnectTcpAndUdpAndLoseTheLink() {
        val t = standIn("calledor")
        val u = standIn("calledor")
        useTcp(t.startTcp())
        s.udpHost = "127.0.0.1"; s.udpPort = u.startUdp()
        a = TestSupport.launch()
        click("电台")
        connect()
        // byText is wrapped in runCatching because it throws while the status text is absent,
        // which here counts as not yet shown.
        await("status") { runCatching { byText(root(), "已连接：CalleDor Radio") }.isSuccess }
        disconnect()
        connect()
        t.dropClients()
        await("lost") { state() == State.DISCONNECTED && toast()?.startsWith("电台连接已断开") == true }

        pick("UDP 网络")
        connect()
        click("识别电台")
        await("identified over UDP") { toast() == "识别结果：CalleDor Radio" }
        disconnect()
    }

    /**
     * Bluetooth permissions, an enabled adapter and one bonded device are set up before launch.
     * BLE goes through the scan chooser and SPP through the paired-device chooser, and each MAC
     * must be remembered after connecting.
     */
    @Test fun job12ConnectBleFromScanAndSppFromPaired() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val ble = adapter.getRemoteDevice("AA:BB:CC:00:00:01")
        val spp = adapter.getRemoteDevice("AA:BB:CC:00:00:02")
        shadowOf(spp).setName("SPP 电台")
        shadowOf(adapter).setBondedDevices(setOf(spp))
        a = TestSupport.launch()
        click("电台")

        // BLE：没有记住的设备 → 扫描选择框；广播带 FFF0 服务与名字
        click("连接电台")
        val adv = byteArrayOf(3, 3, 0xF0.toByte(), 0xFF.toByte(), 7, 9) + "R-BLE1".toByteArray()
        val result = ScanResult(ble, ScanRecord.parseFromBytes(adv), -50, 0L)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        // 影子只给带匹配过滤器的扫描回放结果；App 用空过滤器列表，这里像蓝牙栈一样直接回调
        scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
        chooseInDialog("R-BLE1")
        // Choosing the scanned device must have opened exactly one GATT client. The service added
        // next is only discovered once the connection change is simulated.
        val gatt = shadowOf(ble).bluetoothGatts.single()
        val svc = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        svc.addCharacteristic(BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        svc.addCharacteristic(BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        shadowOf(gatt).addDiscoverableService(svc)
        shadowOf(ble).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Advancing 700 ms runs delayed main-looper work, such as the 600 ms readiness fallback
        // that RadioRulesTest mentions, before waiting for CONNECTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        await("ble connected") { state() == State.CONNECTED }
        assertEquals("AA:BB:CC:00:00:01", s.lastBleMac)
        disconnect()

        // SPP：已配对设备选择框
        pick("蓝牙 SPP")
        click("连接电台")
        chooseInDialog("SPP 电台")
        await("spp connected") { state() == State.CONNECTED }
        assertEquals("AA:BB:CC:00:00:02", s.lastSppMac)
        disconnect()
    }

    /**
     * Expands a 16-bit Bluetooth short UUID with the standard base UUID; for example, "fff0"
     * becomes 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    @Test fun job13IdentifyEachProtocol() {
        useTcp()
        a = TestSupport.launch()
        click("电台")
        for ((proto, model, answer) in listOf(
            Triple("calledor", "CalleDor Radio", "CalleDor Radio"),
            Triple("quansheng", "QUANSHENG UV-K5", "v1.0.17"),
            Triple("civ", "ICOM IC-705", "A4"),
            Triple("kenwood", "KENWOOD TH-D74", "KENWOOD TH-D74"),
            Triple("guohe", "GUOHE PMR-171", "GUOHE PMR-171 · VFO A 0.0000 MHz NFM"),
        )) {
            target(model, standIn(proto))
            connect()
            // The reset drops toasts from earlier rounds or from connecting, so the await below
            // only matches this round's identify result.
            ShadowToast.reset()
            click("识别电台")
            await("identify $proto") { toast()?.startsWith("识别") == true }
            assertEquals("识别结果：$answer", toast())
            // byText throws if the radio page's status line does not show the same result, so this
            // line is an assertion.
            byText(root(), "识别结果：$answer")   // 电台页状态行
            disconnect()
        }
    }

    /**
     * With the position fixed near r1, each protocol must program r1's receive frequency and tone.
     * Only the CalleDor protocol also carries the repeater name, whose encoding follows the
     * announce-encoding spinner.
     */
    @Test fun job14ProgramNearestEachProtocolWithNameAnnounce() {
        twoRepeaters()
        useTcp()
        a = TestSupport.launch()
        click("电台")
        a.engine.manualPosition(31.01, 121.01)
        for ((proto, model) in listOf("calledor" to "CalleDor Radio", "quansheng" to "QUANSHENG UV-K5",
                "civ" to "ICOM IC-705", "kenwood" to "KENWOOD TH-D74", "guohe" to "GUOHE PMR-171")) {
            val r = standIn(proto)
            target(model, r)
            connect()
            click("写入最近中继台")
            await("program $proto") {
                val c = r.channel
                a.engine.programmedId == "r1" && c.rxHz == 439_460_000L && c.tone == "CTCSS 88.5 Hz" &&
                    (proto == "kenwood" || c.txHz == 434_460_000L)   // 建伍只写接收频率
            }
            if (proto == "calledor") {
                await("gbk name") { r.channel.nameEncoding == "gbk" }
                assertEquals("测试甲台", r.channel.nameGbk)
                // Picking UTF-8 updates settings.announceEncoding at once, without pressing save;
                // the next write then sends the name as utf8.
                pick("UTF-8")
                assertEquals("utf8", s.announceEncoding)
                ShadowToast.reset()
                click("写入最近中继台")
                await("utf8 name") { r.channel.nameEncoding == "utf8" && toast() == "已写入：测试甲台" }
                assertEquals("测试甲台", r.channel.name)
            }
            disconnect()
        }
    }

    /**
     * Auto-roam is on with a remembered TCP target. A GPS fix must connect silently and program
     * the nearest repeater, and the service notification must follow it. Moving near the second
     * repeater reprograms the radio.
     */
    @Test fun job15AutoRoamConnectsSilentlyAndFollowsTheNearest() {
        I18n.set(app, I18n.ZH_HANS)   // 通知文字在 launch() 之前就生成
        twoRepeaters()
        val r = standIn("calledor")
        useTcp(r.startTcp())
        s.autoRoam = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun fix(lat: Double, lng: Double) {
            // The clock is advanced before each fix so the new location passes the engine's
            // minimum interval. The fix carries the current wall and elapsed times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))   // 超过 2 秒的最小间隔
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle()
        }
        val engine = ArptApp.engine
        // startLocation() returns true here only because location permission and the GPS provider
        // were enabled above.
        assertTrue(engine.startLocation())
        // 定位点到来 → 记住的 TCP 目标被静默连接 → 写入最近的甲台
        fix(31.01, 121.01)
        await("silent connect + program") { r.channel.rxHz == 439_460_000L && engine.programmedId == "r1" }
        // The connection came from roaming, not from a button, so the manager marks it as not
        // manual.
        assertFalse(engine.manager.lastConnectWasManual)

        // The service is created and started directly. text() always reads the last posted
        // notification, so later updates replace what it returns.
        val service = Robolectric.buildService(ArptService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = nm.allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertEquals("已连接电台 · 当前中继台 测试甲台", text())

        a = TestSupport.launch()
        // Drains service starts queued during launch, so the check below only sees the start
        // caused by turning the switch back on.
        while (shadowOf(app).nextStartedService != null) Unit
        val sw = "自动漫游（后台保持连接并写入最近中继台）"
        click(sw); assertFalse(s.autoRoam)
        click(sw); assertTrue(s.autoRoam)
        assertEquals(ArptService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // 走到乙台附近 → 重写电台，常驻通知跟着变
        fix(31.99, 121.99)
        await("reprogram") { r.channel.rxHz == 438_500_000L && engine.programmedId == "r2" }
        assertEquals("CTCSS 100 Hz", r.channel.tone)
        await("notification") { text() == "已连接电台 · 当前中继台 测试乙台" }
        service.destroy()
    }

    companion object {
        /**
         * Starts the shared test server once before any test in the class, since launch and the
         * engine depend on it.
         */
        @JvmStatic @BeforeClass fun server() = TestSupport.startServer()
    }
}
