/*
 * Runs one BLE GATT link for a Transport. connect() starts an LE connection and returns a future,
 * and the GATT callback later completes that future after service discovery, characteristic
 * selection, notification subscription and an MTU request. markReady decides readiness and is
 * reached from the CCCD write callback or from a 600 ms timer. failConnect and a 15 s timer fail
 * the same future and tear the link down. Outgoing bytes become MTU-sized chunks on a shared queue
 * that pump sends one at a time. Incoming notifications go straight to deliver, and close() fails
 * every pending future and releases the GATT.
 */
package com.calledor.arpt.radio

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.calledor.arpt.core.Future
import com.calledor.arpt.core.Logx
import com.calledor.arpt.core.Num
import java.io.IOException
import java.util.ArrayDeque
import java.util.UUID
import kotlin.jvm.Volatile

/**
 * BLE GATT 传输。
 *
 * **不关心协议**：只连接、写，并把通知特征收到的字节流交给上层。
 *
 *  - 服务 / 写 / 通知特征按调用方传入的三个 UUID 等值匹配（四位短 UUID 按蓝牙基础 UUID 展开）；
 *    未配置或找不到时，按特征属性（可写 / 可通知）枚举；仍找不到则 fail 并列出设备上实际有的服务。
 *  - 写：仅支持无响应写时用 WRITE_NO_RESPONSE，否则用有响应写；按协商 MTU 分片（mtu-3，至少 20 字节）；
 *    有响应走「写+回调」、无响应走串行发包 + 最小间隔。
 *  - 连接后订阅通知并请求 MTU=517；通知用三参回调，同时保留已废弃单参版本以兼容旧系统。
 */
@Suppress("DEPRECATION")
class BleTransport(
    context: Context,
    private val mac: String,
    private val deviceNameParam: String,
    serviceUuid: String,
    txUuid: String,
    rxUuid: String,
) : Transport() {

    /**
     * Holds the shared constants and the parser that the constructor uses to turn the three
     * configured strings into ids.
     */
    private companion object {
        /** 标准 CCCD（订阅通知时写入它）。 */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** 无响应写发包间隔（ms）。 */
        const val NO_RESPONSE_GAP_MS = 15L

        /**
         * Returns null for any text UUID.fromString rejects, so a blank or malformed setting
         * leaves that id unset. Exactly four characters after trimming count as a short id, e.g.
         * "abcd" becomes 0000abcd-0000-1000-8000-00805f9b34fb.
         */
        fun parseUuid(text: String): UUID? = runCatching {
            val t = text.trim()
            if (t.length == 4) UUID.fromString("0000$t-0000-1000-8000-00805f9b34fb")
            else UUID.fromString(t)
        }.getOrNull()
    }

    /**
     * The application context is used for the Bluetooth service lookup and for connectGatt.
     */
    private val appContext = context.applicationContext
    private val serviceId = parseUuid(serviceUuid)   // 空 = 不按服务 UUID 限定
    private val txId = parseUuid(txUuid)             // 空 = 退化成特征属性枚举
    private val rxId = parseUuid(rxUuid)

    /**
     * Prefixes every log line and falls back to the MAC address when no device name was given.
     */
    override val label: String get() = "BLE ${deviceNameParam.ifBlank { mac }}"

    override val deviceMac: String get() = mac
    override val deviceName: String get() = deviceNameParam

    // ───────────────────────────────────────────────────────────────
    //   运行时状态
    // ───────────────────────────────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null from connectGatt until closeGatt clears it, and write and pump treat null as not
     * connected.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Set in onServicesDiscovered and cleared by closeGatt; write refuses to send while it is
     * null.
     */
    private var txChar: BluetoothGattCharacteristic? = null
    private var rxChar: BluetoothGattCharacteristic? = null
    /**
     * Decided per discovery from the write characteristic's properties. It picks the write type in
     * pump and decides whether onCharacteristicWrite or a timer advances the queue.
     */
    private var writeNoResponse = false
    /**
     * ATT MTU in bytes, which stays 23 until onMtuChanged reports a successful negotiation; write
     * reads it to size chunks.
     */
    @Volatile private var mtu = 23

    @Volatile private var connected = false      // 物理 GATT 已连接
    /**
     * Future of the latest connect(): markReady completes it, failConnect fails it, and close
     * fails it and drops it.
     */
    private var connectFuture: Future<Unit>? = null
    /**
     * Set by close() so the disconnect that follows is not reported as a lost link; connect()
     * clears it again.
     */
    @Volatile private var closedByUser = false
    private var readyMarked = false

    // 写队列：每个分片一条（数据, 完成信号），完成信号在底层写完成后 resolve
    private val queue = ArrayDeque<Pair<ByteArray, Future<Unit>>>()
    /**
     * True while a chunk has been handed to the stack but is not finished. pump sends nothing
     * while it is set.
     */
    private var writing = false

    /**
     * Every early failure completes the returned future exceptionally instead of throwing, so
     * callers see all errors through the future.
     */
    override fun connect(): Future<Unit> {
        // Replaces connectFuture, so callbacks from now on complete this newest future.
        val future = Future<Unit>().apply { connectFuture = this }

        val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            future.completeExceptionally(IOException("蓝牙未打开：请先在系统里打开蓝牙"))
            return future
        }

        if (mac.isBlank()) {
            future.completeExceptionally(IOException("没有选择 BLE 设备（请点「连接」扫描并选择）"))
            return future
        }
        // getRemoteDevice throws for a malformed address, and that is turned into a failed future.
        val bd = try {
            adapter.getRemoteDevice(mac)!!
        } catch (e: Exception) {
            future.completeExceptionally(IOException("设备地址无效：$mac"))
            return future
        }

        Logx.i("[$label] 正在连接（$mac）…")
        // Cleared before connecting so a disconnect of the new link counts as a failure or a loss,
        // not as a user close.
        closedByUser = false

        // autoConnect=false：直接连接
        val g = try {
            // On API 23 and later the connection is forced onto the LE transport; older versions
            // use the three-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                bd.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
            else bd.connectGatt(appContext, false, callback)
        } catch (e: SecurityException) {
            future.completeExceptionally(IOException("没有蓝牙权限：${e.message}"))
            return future
        }
        // Stored so failConnect, close, write and pump can reach the link.
        gatt = g

        // 兜底超时
        handler.postDelayed({
            // The timer is never removed, so it also fires after success; the isDone check makes
            // it do nothing in that case.
            if (!future.isDone)
                failConnect(IOException("BLE 连接超时（15 秒）：检查电台是否已开机、是否被别的手机占用"))
        }, 15_000)

        return future
    }

    /**
     * Drives setup step by step (state change, service discovery, descriptor write, MTU change),
     * then handles write completions and notifications.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // A disconnect has three cases. During close() it only marks the transport closed.
            // Before readiness it fails the pending connect. After readiness it is reported
            // through notifyClosed, with a message that depends on whether the status was success.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false
                if (closedByUser) {
                    isOpen = false
                } else if (!isOpen) {
                    // failConnect already closes the GATT itself, hence the early return.
                    failConnect(IOException("BLE 连接中断（GATT status=$status）"))
                    return
                } else {
                    notifyClosed(
                        if (status == BluetoothGatt.GATT_SUCCESS)
                            "蓝牙链路已断开（电台关机 / 超出范围 / 被系统回收）"
                        else "蓝牙链路已断开（GATT status=$status：电台关机 / 超出范围 / 被其它 App 占用）"
                    )
                }
                // Releases the GATT in the user-close and lost-link cases; closeGatt returns at
                // once if close() already cleared it.
                closeGatt()
                return
            }
            // Any non-success status on a non-disconnect event fails the connection, even when
            // newState is CONNECTED.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(IOException("BLE 连接失败（GATT status=$status）"))
                return
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true
                Logx.i("[$label] 已建立 GATT 连接，正在发现服务…")
                // If the call throws, the connection fails at once; otherwise setup continues in
                // onServicesDiscovered.
                val r = runCatching { g.discoverServices() }
                if (r.isFailure) failConnect(IOException("发现服务失败：${r.exceptionOrNull()?.message}"))
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(IOException("服务发现失败（status=$status）")); return
            }
            val services = g.services
            if (services.isNullOrEmpty()) { failConnect(IOException("这台设备没有任何 GATT 服务")); return }

            // 1) 定位服务：配置了服务 UUID 则优先按它找，否则找同时含写 / 通知特征的服务
            var svc: BluetoothGattService? = null
            // An exact match on the configured service id wins. With no configured id, or a device
            // without that service, the fallback search below runs.
            if (serviceId != null) svc = services.firstOrNull { it.uuid == serviceId }
            // The fallback wants both characteristics in one service: an id that is set must match,
            // an empty one is matched by the characteristic's properties (writable / notifiable).
            if (svc == null) svc = services.firstOrNull { s ->
                s.characteristics.any { it.uuid == txId || txId == null && (it.properties and
                        (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE)) != 0 } &&
                    s.characteristics.any { it.uuid == rxId || rxId == null &&
                        (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 }
            }
            // The error lists the first eight characters of every service UUID so the
            // configuration can be compared with the device.
            if (svc == null) {
                val list = services.joinToString(", ") { "${it.uuid.toString().take(8)}" }
                failConnect(IOException("没找到期望的 BLE 服务（配置 ${serviceId.toString().take(8)}…，设备实际有：$list）。请核对「BLE 三件套 UUID」是否与该型号一致"))
                return
            }

            // TX / RX：优先按 UUID 等值匹配，找不到再按特征属性枚举
            val chars = svc.characteristics
            // Inside the chosen service a configured id wins, otherwise the first writable
            // characteristic is taken. With txId null the equality never matches, so only the
            // property search applies.
            txChar = chars.firstOrNull { it.uuid == txId }
                ?: chars.firstOrNull { (it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE)) != 0 }
            // Same rule for the notification side: rxId first, then the first characteristic with
            // PROPERTY_NOTIFY.
            rxChar = chars.firstOrNull { it.uuid == rxId }
                ?: chars.firstOrNull { (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 }
            val tx = txChar
            val rx = rxChar
            if (tx == null || rx == null) { failConnect(IOException("服务里没有写/通知特征（写=${tx != null}，通知=${rx != null}）")); return }

            Logx.i("[$label] 服务 ${svc.uuid.toString().take(8)}…，写特征 ${tx.uuid.toString().take(8)}…，通知特征 ${rx.uuid.toString().take(8)}…")

            // 2) 选写类型：仅支持无响应写时才用无响应
            val props = tx.properties
            // Example: props with both WRITE and WRITE_NO_RESPONSE give false, so acknowledged
            // writes are used; WRITE_NO_RESPONSE alone gives true.
            writeNoResponse = (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 &&
                    (props and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
            Logx.i("[$label] 写类型：" + (if (writeNoResponse) "无响应（NO_RESPONSE）" else "有响应（DEFAULT）") + "，props=0x" + Integer.toHexString(props))

            // 3) 订阅电台通知
            subscribe(g, rx)
            // 请求更大的 MTU（结果见 onMtuChanged）
            runCatching { g.requestMtu(517) }
            // 600ms 后判定就绪
            handler.postDelayed({
                // Covers the case where no CCCD write callback arrives or the descriptor is
                // missing. markReady ignores this call if the transport is already open or the
                // link has dropped.
                markReady()
            }, 600)
            return
        }

        // Only the CCCD write is handled here: success opens the transport through markReady, and
        // failure aborts the connect.
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    markReady()
                } else {
                    failConnect(IOException("订阅通知失败（status=$status）：收不到电台回包"))
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Floors the value at 23, the ATT minimum. Example: a result of 247 gives 244-byte
                // chunks in write.
                mtu = newMtu.coerceAtLeast(23)
                Logx.i("[$label] MTU 协商为 $mtu（单包 ${mtu - 3} 字节）")
            }
        }

        // Completes the head chunk and frees the queue for the next one, counting a failed status
        // as done too. This way one acknowledged write at a time walks through the queue.
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (writeNoResponse) return   // 无响应写由 pump 驱动
            if (status != BluetoothGatt.GATT_SUCCESS) Logx.w("[$label] 写特征失败（status=$status）")
            synchronized(queue) {
                val head = queue.pollFirst()
                head?.second?.complete(Unit)   // 失败也记完成
                writing = false
            }
            pump()
        }

        @Deprecated("Android 13 起走三参数版本")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Android 旧版回调（API < 33）
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Only below API 33 does this overload deliver data; newer systems hand the bytes
                // to the three-argument version.
                runCatching { c.getValue() }.getOrNull()?.let { deliver(it) }
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            deliver(value)   // 电台直发的字节流
        }
    }

    /**
     * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to the CCCD, whose
     * result arrives in onDescriptorWrite. Any exception fails the connection.
     */
    private fun subscribe(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
        val r = runCatching {
            g.setCharacteristicNotification(c, true)
            val cccd = c.getDescriptor(CCCD)
            // This return leaves both the runCatching lambda and subscribe, so readiness then
            // rests on the 600 ms timer alone.
            if (cccd == null) { Logx.w("[$label] 通知特征没有 CCCD 描述符，跳过订阅写入"); return }
            // API 33 passes the value in the call; older versions first store it on the descriptor
            // object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
        }
        if (r.isFailure) failConnect(IOException("订阅通知失败：${r.exceptionOrNull()?.message}"))
    }

    /**
     * Called up to twice per connection, from the CCCD callback and from the 600 ms timer. The
     * first call made while connected and not yet open completes the connect future; later calls
     * return because isOpen is already true.
     */
    private fun markReady() {
        Logx.i("[$label] markReady 判定：connectFuture=${connectFuture != null}, connected=$connected, isOpen=$isOpen, scheduled=$readyMarked")
        if (readyMarked && isOpen) return
        // connected is false once the link dropped or failConnect ran, so a late timer cannot open
        // a closed transport.
        if (!connected || isOpen) return
        readyMarked = true
        isOpen = true
        Logx.i("[$label] 已就绪（通知已订阅）")
        // connectFuture can be null here after close().
        val done = connectFuture?.complete(Unit) ?: false
        Logx.i("[$label] connect future 已完成=$done")
    }

    /**
     * Fails the pending connect future, then drops the link. It is called from callbacks, from
     * timers and from subscribe.
     */
    private fun failConnect(e: Throwable) {
        Logx.e("[$label] ${e.message}")
        connectFuture?.completeExceptionally(e)
        // The link is closed below, so the 600 ms ready timer must not open the transport.
        connected = false
        closeGatt()
        isOpen = false
    }

    // ───────────────────────────────────────────────────────────────
    //   写
    // ───────────────────────────────────────────────────────────────
    override fun write(bytes: ByteArray): Future<Unit> {
        // Returns only the last chunk's future, so the caller sees completion once the whole
        // message has gone out; the earlier chunk futures stay internal.
        val g = gatt
        val c = txChar
        if (g == null || c == null || !isOpen) {
            return Future<Unit>().apply { completeExceptionally(IOException("BLE 未连接")) }
        }

        // 按协商 MTU 拆包（mtu-3 = ATT 单包载荷，至少 20）
        val payload = (mtu - 3).coerceAtLeast(20)
        // Example: with the default MTU 23 the payload is 20, so 45 bytes become chunks of 20, 20
        // and 5. With MTU 517 one chunk holds up to 514 bytes.
        val chunks = ArrayList<ByteArray>()
        var o = 0
        while (o < bytes.size) {
            val n = minOf(payload, bytes.size - o)
            chunks.add(bytes.copyOfRange(o, o + n)); o += n
        }
        // An empty message yields no chunks and completes at once without touching the queue.
        if (chunks.isEmpty()) return Future.completedFuture(Unit)

        val last = Future<Unit>()
        // All chunks go in under one lock, so another write cannot interleave its chunks with this
        // message.
        synchronized(queue) {
            for ((i, ch) in chunks.withIndex()) {
                queue.addLast(ch to (if (i == chunks.size - 1) last else Future<Unit>()))
            }
        }
        pump()
        // 兜底超时（防队列卡死永远不 resolve）
        handler.postDelayed({
            // The 4 s limit covers the whole message rather than each chunk, and it fails only the
            // returned future.
            if (!last.isDone) last.completeExceptionally(IOException("BLE 写入超时（4 秒无回调）"))
        }, 4_000)
        return last
    }

    /**
     * Sends at most the head chunk. The head stays queued until its write finishes, so
     * onCharacteristicWrite knows which future to complete.
     */
    private fun pump() {
        val head = synchronized(queue) {
            if (writing) return
            val h = queue.peekFirst() ?: return
            writing = true
            h
        }
        val g = gatt ?: run { writing = false; return }
        val c = txChar ?: run { writing = false; return }
        val writeType = if (writeNoResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        val ok = runCatching {
            // API 33 returns a status code that is compared with GATT_SUCCESS, while older
            // versions return a boolean; both branches yield ok.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, head.first, writeType) ==
                        BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                c.writeType = writeType
                @Suppress("DEPRECATION")
                c.value = head.first
                @Suppress("DEPRECATION")
                g.writeCharacteristic(c)
            }
        }.getOrDefault(false)

        // A rejected write fails only that chunk, and the queue is retried after 30 ms so later
        // chunks still go out.
        if (!ok) {
            Logx.w("[$label] 写入被拒绝（${Num.toHex(head.first).take(40)}…）")
            synchronized(queue) {
                queue.pollFirst()?.second?.completeExceptionally(IOException("BLE 写入失败"))
                writing = false
            }
            handler.postDelayed({ pump() }, 30)
            return
        }

        // Without acknowledgement a chunk counts as done once the stack accepts it, and the 15 ms
        // gap paces the next one.
        if (writeNoResponse) {
            // 无响应写：本段完成 → 间隔一小段时间再发下一段
            synchronized(queue) {
                queue.pollFirst()?.second?.complete(Unit)
                writing = false
            }
            handler.postDelayed({ pump() }, NO_RESPONSE_GAP_MS)
        }
        // 有响应写：等 onCharacteristicWrite 回调再继续
    }

    /**
     * Marks the close as user-initiated before disconnecting, so the disconnect callback that
     * follows only clears isOpen. Every queued chunk future is failed.
     */
    override fun close() {
        closedByUser = true
        isOpen = false
        connectFuture?.completeExceptionally(IOException("连接已取消"))
        connectFuture = null
        synchronized(queue) {
            for (c in queue) c.second.completeExceptionally(IOException("连接已关闭"))
            queue.clear()
            writing = false
        }
        closeGatt()
        Logx.i("[$label] 已关闭")
    }

    /**
     * Clears the fields before disconnecting, so a second call returns at once; errors from
     * disconnect and close are ignored.
     */
    private fun closeGatt() {
        val g = gatt ?: return
        gatt = null
        txChar = null
        rxChar = null
        runCatching { g.disconnect() }
        runCatching { g.close() }
    }
}
