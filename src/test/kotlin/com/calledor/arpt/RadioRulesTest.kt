/*
 * Tests driver framing, roaming-engine connect rules and codec and number helpers below the UI.
 * Drivers come from RadioRegistry over Link, a Transport whose write records each frame and runs
 * the answer callback synchronously. Replies pushed there reach the driver through deliver and
 * onData before write's Future completes. push() can split a reply across reads or merge it with
 * an echo to test reassembly. Engine tests use the shared ArptApp.engine with an optional
 * RadioStandIn over TCP, which tearDown disconnects and stops.
 */
package com.calledor.arpt

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import com.calledor.arpt.core.Future
import com.calledor.arpt.core.Logx
import com.calledor.arpt.core.Num
import com.calledor.arpt.core.TextCodec
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.radio.BleScanner
import com.calledor.arpt.radio.BleTransport
import com.calledor.arpt.radio.PairedDevices
import com.calledor.arpt.radio.Radio
import com.calledor.arpt.radio.RadioManager
import com.calledor.arpt.radio.RadioRegistry
import com.calledor.arpt.radio.Transport
import com.calledor.arpt.standin.RadioStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** 电台驱动的帧规则、漫游引擎的自动连接规则、编码与数值原语。 */
@RunWith(RobolectricTestRunner::class)
class RadioRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val s get() = ArptApp.settings
    private val engine get() = ArptApp.engine
    private var standIn: RadioStandIn? = null

    @After fun tearDown() { engine.disconnect(); standIn?.stop() }

    /** 假链路：记下写出的帧，[answer] 像电台一样回话（经 onData 交给驱动）。 */
    private class Link(val answer: Link.(ByteArray) -> Unit = {}) : Transport() {
        val sent = CopyOnWriteArrayList<ByteArray>()
        override val label = "fake"
        override fun connect() = Future.completedFuture(Unit)
        override fun write(bytes: ByteArray): Future<Unit> { sent += bytes; answer(bytes); return Future.completedFuture(Unit) }
        override fun close() = Unit
        // Each part goes through a separate deliver call, so a driver sees it as one read.
        fun push(vararg parts: ByteArray) = parts.forEach { deliver(it) }
    }

    /**
     * Wires the link's onData to the driver's onData, so bytes pushed from answer reach the driver
     * that is under test.
     */
    private fun radio(model: String, link: Link): Radio =
        RadioRegistry.create(RadioRegistry.byName(model)!!, link, s).also { r -> link.onData = { r.onData(it) } }

    /**
     * Spaces are dropped and each pair of characters becomes one byte; for example, "FD FC"
     * becomes [0xFD, 0xFC].
     */
    private fun hex(h: String) = h.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private fun Link.hexSent() = sent.map { Num.toHex(it, "") }
    /**
     * Expects join to throw an exception whose cause carries the driver's message. If the future
     * succeeds, the !! throws instead and the test fails.
     */
    private fun failure(f: Future<*>): String = runCatching { f.join() }.exceptionOrNull()!!.cause!!.message!!
    /**
     * A simplex 145.5 MHz repeater with an 88.5 Hz tone. Several tests copy it to change the tone
     * type.
     */
    private val rp = Repeater("x", name = "甲", rxFreq = 145.5, txFreq = 145.5, tone = 88.5)

    @Test fun calledorReassemblesAReplySplitAcrossReads() {
        // The link only answers frames whose fourth byte is 0x70. It first sends a different
        // complete reply, then splits the identify reply across four reads, cutting both the
        // header and the name.
        val link = Link { b ->
            if (b[3] == 0x70.toByte()) {
                push(hex("FDFD0000FCFC"))   // 电量应答不是型号应答
                push(hex("00FD"), hex("FD0070") + "Calle".toByteArray(), "Dor Radio".toByteArray() + hex("FC"), hex("FC"))
            }
        }
        assertEquals("CalleDor Radio", radio("CalleDor Radio", link).identify().join())
        assertEquals(listOf("FDFD0000FCFC", "FDFD0070FCFC"), link.hexSent())
    }

    @Test fun quanshengScramblesWithCrcAndFollowsTheFirmware() {
        // 固件 v1.0.16 的应答（加扰 + CRC），分两次到达
        val reply = hex("ABCD2800036930E658A023700F04E3401303E980166C14E62E910D402135D5401303E980166C14E62E910D40D90DDCBA")
        // The check runs after write has recorded the frame, so only the first request is
        // answered; its reply arrives split after byte 10.
        val link = Link { b -> if (sent.size == 1) push(reply.copyOf(10), reply.copyOfRange(10, reply.size)) }
        val r = radio("QUANSHENG UV-K5", link)
        r.programRepeater(rp).join()
        assertEquals("ABCD0800026910E6680D6224950BDCBA", link.hexSent()[0])   // 14 05 + 时间戳，CRC-16/XMODEM
        // 早于 v1.0.17：旧命令集（模式 6666、收 8888、发 7777、亚音 9999），没有关接收亚音的命令
        val types = link.sent.drop(1).map { "%02X%02X".format(it[4].toInt() xor 0x16 and 0xFF, it[5].toInt() xor 0x6C and 0xFF) }
        assertEquals(listOf("6666", "8888", "7777", "9999"), types)
        // 回显帧与应答挤在同一块里：各成一帧，应答照样认出
        val both = Link { push(link.sent[0] + reply) }
        assertEquals("v1.0.16", radio("QUANSHENG UV-K5", both).identify().join())
    }

    @Test fun civProbesTheAlternateAddressIgnoresEchoAndFailsOnFa() {
        // ID-52：A6 不回话，只有备用地址 B4 回；总线把每帧原样回显
        s.civAddress = "A6"
        // Every frame is echoed back. Only frames whose address byte is B4 get a reply, chosen by
        // command byte 4, so probing A6 goes unanswered.
        val id52 = Link { b ->
            push(b)
            if (b[2] == 0xB4.toByte()) push(if (b[4] == 0x03.toByte()) hex("FEFEE0B4030000504501FD") else hex("FEFEE0B41900B4FD"))
        }
        assertEquals("B4", radio("ICOM ID-52", id52).identify().join())
        // Three frames went out: one to A6 with no answer, then two to B4.
        assertEquals(listOf("A6", "B4", "B4"), id52.sent.map { Num.toHex(it[2].toInt()) })

        // IC-705：频率命令被 FA 拒绝 → 写频失败，后续步骤不再发
        s.civAddress = "A4"
        val ic705 = Link { b ->
            when (b[4].toInt()) {
                0x03 -> push(hex("FEFEE0A4030000504501FD"))
                // The reply is split just after the first FE, so the driver must join reads before
                // it can see the FA.
                0x05 -> push(hex("FE"), hex("FEE0A4FAFD"))   // FA 应答在第一个 FE 之后被切开
                else -> push(hex("FEFEE0A4FBFD"))
            }
        }
        assertTrue(failure(radio("ICOM IC-705", ic705).programRepeater(rp)).contains("返回 FA"))
        // The last frame sent is the frequency command: 145.5 MHz as little-endian BCD
        // "0000504501", as numEncodesBcdIntsAndCrcs shows. Nothing follows the FA.
        assertEquals("FEFEA4E0050000504501FD", ic705.hexSent().last())
    }

    @Test fun bleSubscribeFailureLeavesTheTransportClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val dev = adapter.getRemoteDevice("AA:BB:CC:00:00:03")
        val (svc, tx, rx) = RadioRegistry.bleUuids(null)
        val t = BleTransport(app, dev.address, "", svc, tx, rx)
        // connect() starts the GATT client, so the test can take the single GATT and add the
        // service before simulating the connection.
        val f = t.connect()
        val gatt = shadowOf(dev).bluetoothGatts.single()
        val service = BluetoothGattService(UUID.fromString(svc), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(tx), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(rx), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // 蓝牙栈回报 CCCD 写入失败；600 ms 的就绪兜底不能再把它标成已连接
        val cccd = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0)
        shadowOf(gatt).gattCallback.onDescriptorWrite(gatt, cccd, 133)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // Status 133 is a non-zero descriptor-write status. Even after advancing past the fallback
        // delay, the connect future fails with the subscribe message and the transport stays
        // closed.
        assertTrue(failure(f).startsWith("订阅通知失败"))
        assertFalse(t.isOpen)
    }

    @Test fun kenwoodSendsPcCommandText() {
        // The link never answers, yet identify still returns the model name, and programming
        // completes with no reply.
        val link = Link()
        val r = radio("KENWOOD TH-D74", link)
        assertEquals("KENWOOD TH-D74", r.identify().join())
        r.programRepeater(rp).join()
        r.programRepeater(rp.copy(toneType = "dcs", dTone = 23)).join()
        // Each command ends in CRLF. A tone write sends the frequency, then "CT 0", then the tone
        // or code command, and then the mode, which is "CT 1" for CTCSS and "CT 2" for DCS. 145.5
        // MHz is zero-padded to eleven digits in Hz.
        assertEquals(listOf("ID", "FA00145500000", "CT 0", "TN 8", "CT 1", "FA00145500000", "CT 0", "DT 000", "CT 2").map { "$it\r\n" },
            link.sent.map { String(it) })
        // DCS 24 is rejected before anything is sent and is reported as a three-digit code.
        assertTrue(failure(r.programRepeater(rp.copy(toneType = "dcs", dTone = 24))).contains("未知 DCS 码 024"))
    }

    @Test fun guoheChecksTheReplyCrc() {
        val good = hex("A5A5A5A51B0B00060608AC276000000000000000000000000000000000003D54")
        // Only byte 9 changes, so this frame's CRC no longer matches its content.
        val bad = good.copyOf().also { it[9] = 0x07 }   // 频率被改、CRC 没变
        // The bad frame arrives first and must be dropped. The good frame is then split at byte
        // 12, and only it produces the result.
        val link = Link { push(bad, good.copyOf(12), good.copyOfRange(12, 32)) }
        assertEquals("GUOHE PMR-171 · VFO A 145.5000 MHz NFM", radio("GUOHE PMR-171", link).identify().join())
        // Only one request was sent, so the bad frame did not cause a resend.
        assertEquals(listOf("A5A5A5A5030BF937"), link.hexSent())
    }

    @Test fun holdKeepsTheFirstReasonAndOnlyAManualConnectReleasesIt() {
        val r = RadioStandIn("calledor").also { standIn = it }
        s.transport = "tcp"; s.tcpHost = "127.0.0.1"; s.tcpPort = r.startTcp(); s.autoRoam = true
        // Only the first of two hold reasons is kept.
        engine.holdAutoConnect("型号已切换"); engine.holdAutoConnect("参数已修改")
        assertEquals("型号已切换", engine.holdReason())
        // While held, a location-triggered auto-connect leaves the manager DISCONNECTED.
        engine.maybeAutoConnect("定位更新")
        assertEquals(RadioManager.State.DISCONNECTED, engine.manager.state)
        // Uses a Future completed by the connect callback, so join waits for the connection before
        // the checks run.
        fun connect(manual: Boolean) {
            val f = Future<Unit>()
            if (manual) engine.connectManually(null) { f.complete(Unit) } else engine.manager.connect(false, null) { f.complete(Unit) }
            f.join()
            assertTrue(engine.manager.isConnected)
        }
        connect(false)
        assertTrue(engine.isHeld)   // 静默连接成功不解除暂停
        engine.disconnect()
        connect(true)
        assertFalse(engine.isHeld)
    }

    /**
     * For BLE and SPP with no remembered device, a silent connect fails inside the call without
     * asking the chooser. After one failed roaming attempt, the next attempt within the cooldown
     * is skipped, even once a MAC is set.
     */
    @Test fun silentConnectNeedsARememberedDeviceAndCoolsDownAfterFailure() {
        val asked = ArrayList<String>()
        val chooser = object : RadioManager.DeviceChooser {
            override fun chooseBle(serviceUuid: String, onPicked: (BleScanner.Device?) -> Unit) { asked += "ble" }
            override fun chooseSpp(onPicked: (PairedDevices.Item?) -> Unit) { asked += "spp" }
        }
        for (t in listOf("ble", "spp")) {
            s.transport = t
            var result: Result<Unit>? = null
            engine.manager.connect(false, chooser) { result = it }
            // result is already set when connect returns; if the failure were deferred, the !!
            // would throw.
            assertTrue(t, result!!.isFailure)   // 没记住设备：立刻失败，不弹选择框
        }
        assertTrue(asked.isEmpty())

        val tries = CopyOnWriteArrayList<String>()
        // Counts log lines that start a silent attempt. The listener is removed before the count
        // is checked.
        val l: (Logx.Line) -> Unit = { if (it.text.startsWith("自动漫游：尝试静默连接")) tries += it.text }
        Logx.addListener(l)
        s.autoRoam = true; s.transport = "ble"
        engine.maybeAutoConnect("定位更新")
        s.lastBleMac = "AA:BB:CC:DD:EE:01"
        engine.maybeAutoConnect("定位更新")   // 失败后 60 秒内不再试
        Logx.removeListener(l)
        assertEquals(1, tries.size)
    }

    @Test fun textCodecCountsGbkMissesAndCutsAtCodePoints() {
        // Each emoji has no GBK form and becomes one '?' byte. missing lists the character once,
        // while missingCount counts both.
        val gbk = TextCodec.encode("中继😀😀", "gbk")
        assertArrayEquals(hex("D6D0BCCC3F3F"), gbk.bytes)
        assertEquals(listOf("😀") to 2, gbk.missing to gbk.missingCount)
        // "GBK" in capitals is accepted. The three characters need 6 bytes but the limit is 5, so
        // the whole third character is dropped, leaving 4 bytes and truncated set to true.
        val cut = TextCodec.encode("中继台", "GBK", 5)
        assertTrue(cut.truncated); assertArrayEquals(hex("D6D0BCCC"), cut.bytes)
        // 'a' plus a 4-byte emoji makes 5 bytes against a limit of 4. The cut falls at a
        // code-point boundary, so only 'a' remains, and "UTF-8" is reported as "utf8".
        val utf = TextCodec.encode("a😀", "UTF-8", 4)
        assertEquals("utf8", utf.encoding); assertTrue(utf.truncated); assertArrayEquals(byteArrayOf('a'.code.toByte()), utf.bytes)
    }

    @Test fun numEncodesBcdIntsAndCrcs() {
        // 145_500_000 padded to ten digits is 0145500000. Its BCD pairs 01 45 50 00 00 are
        // reversed for little-endian, giving 0000504501.
        assertEquals("0000504501", Num.toHex(Num.bcdLE(145_500_000, 5), ""))
        assertEquals("0885", Num.toHex(Num.bcdBE(885, 2), ""))
        // 0x1234 in two little-endian bytes is 34 12, and 145_500_000 is 0x08AC2760 in big-endian.
        assertEquals("3412", Num.toHex(Num.intLE(0x1234, 2), ""))
        assertEquals("08AC2760", Num.toHex(Num.intBE(145_500_000, 4), ""))
        // "123456789" is the usual CRC check string; each expected value is that variant's
        // standard check result.
        assertEquals(0x31C3, Num.crc16Xmodem("123456789".toByteArray()))
        assertEquals(0x29B1, Num.crc16CcittFalse("123456789".toByteArray()))
    }
}
