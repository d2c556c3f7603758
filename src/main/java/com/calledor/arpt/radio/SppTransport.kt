/*
 * Connects to an already paired classic Bluetooth device over RFCOMM and exposes it as a
 * Transport. connect() runs on the shared worker through async: it checks the MAC and adapter,
 * tries a socket from the service record, falls back to a channel-1 socket, then stores the
 * socket, sets isOpen and starts a daemon reader thread. The reader passes each received chunk to
 * deliver and reports the end of the link through notifyClosed. write serializes output on the
 * instance monitor, and close clears isOpen first so the reader's resulting failure stays silent.
 */
package com.calledor.arpt.radio

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.calledor.arpt.core.Future
import com.calledor.arpt.core.Logx
import java.io.IOException
import java.util.UUID

/**
 * 经典蓝牙 SPP 串口传输（需已在系统里配对）。
 *
 * 先按 UUID（无效时用 00001101-0000-1000-8000-00805f9b34fb）建立 RFCOMM 连接；失败时改用
 * RFCOMM channel 1 重试。fallback 过程只以日志说明。
 */
@SuppressLint("MissingPermission")
class SppTransport(
    context: Context,
    private val mac: String,
    private val deviceNameParam: String,
    private val uuidText: String,
    private val secure: Boolean,
) : Transport() {
    /**
     * Used only to look up the BluetoothManager in connect().
     */
    private val appContext = context.applicationContext
    /**
     * Stays null until a connect succeeds, so write fails with IOException before then and after
     * close.
     */
    private var socket: BluetoothSocket? = null
    @Volatile private var reader: Thread? = null

    override val label get() = "SPP ${deviceNameParam.ifBlank { mac }}"
    override val deviceMac get() = mac
    override val deviceName get() = deviceNameParam

    override fun connect(): Future<Unit> = async {
        // A blank MAC fails the Future before the adapter is touched.
        if (mac.isBlank()) throw IOException("没有选择已配对的蓝牙设备")
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: throw IOException("蓝牙不可用")
        if (!adapter.isEnabled) throw IOException("蓝牙未打开：请先在系统设置里打开蓝牙")
        val dev = try {
            // getRemoteDevice rejects a malformed address; any exception from it is rethrown as an
            // IOException that names the address.
            adapter.getRemoteDevice(mac)
        } catch (t: Exception) {
            throw IOException("设备地址无效：$mac")
        }
        // A running discovery scan can slow down or break RFCOMM connects, so it is stopped first;
        // any failure to stop it is ignored.
        runCatching { adapter.cancelDiscovery() }

        // A blank or malformed uuidText makes fromString throw, so the default is used (for
        // example, an empty string falls back to the default).
        val uuid = runCatching { UUID.fromString(uuidText.trim()) }
            .getOrDefault(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
        Logx.i("[$label] 正在建立 SPP 连接（${if (secure) "加密" else "明文"}，$mac）…")
        // A failure to create the socket yields null, which then takes the same fallback path as a
        // failed connect.
        var s: BluetoothSocket? = try {
            if (secure) dev.createRfcommSocketToServiceRecord(uuid)
            else dev.createInsecureRfcommSocketToServiceRecord(uuid)
        } catch (_: Exception) {
            null
        }
        try {
            (s ?: throw IOException("创建 SPP socket 失败")).connect()
        } catch (first: Exception) {
            // SDP UUID 失败时用 RFCOMM channel 1 兜底，不把 fallback 状态推给用户。
            Logx.w("[$label] 标准 SPP 连接失败（${first.message}），改用 RFCOMM channel 1 重试")
            // The first socket is closed before the fallback socket is opened.
            runCatching { s?.close() }
            s = channelOneSocket(dev)
                ?: throw IOException("SPP 连接失败：${first.message}。请确认这台设备已在系统蓝牙里配对，且不是被别的 App 占用")
            // If this second attempt throws, its socket is closed and that exception settles the
            // Future.
            runCatching { s.connect() }.onFailure { runCatching { s.close() } }.getOrThrow()
        }
        // The field and isOpen are set only after one connect has succeeded, so write and the
        // reader never see a half-open socket.
        socket = s
        isOpen = true
        Logx.i("[$label] SPP 已连接")
        val th = Thread({ readLoop(s) }, "spp-reader").apply { isDaemon = true }
        th.start()
        reader = th
    }

    /** Creates an RFCOMM socket on channel 1 through BluetoothDevice's hidden createRfcommSocket; null on failure. */
    private fun channelOneSocket(dev: BluetoothDevice): BluetoothSocket? = runCatching {
        dev.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            .invoke(dev, 1) as BluetoothSocket
    }.getOrNull()

    /**
     * read blocks until data arrives. Each chunk is copied to exactly n bytes because buf is
     * reused; for example, a read of 7 delivers a 7-byte array. A negative n means end of stream.
     */
    private fun readLoop(s: BluetoothSocket) {
        val buf = ByteArray(1024)
        try {
            val input = s.inputStream
            while (isOpen) {
                val n = input.read(buf)
                if (n < 0) break
                deliver(buf.copyOf(n))
            }
            notifyClosed("SPP 连接已断开（电台关机 / 超出范围）")
        } catch (e: Exception) {
            // After close() has cleared isOpen, the exception thrown by the closed socket ends the
            // thread without any callback.
            if (isOpen) notifyClosed("SPP 断链：${e.message}")
        }
    }

    override fun write(bytes: ByteArray): Future<Unit> = async {
        val s = socket ?: throw IOException("SPP 未连接")
        // Locks the instance so writes from different pool workers do not interleave on the
        // stream.
        synchronized(this) {
            s.outputStream.write(bytes); s.outputStream.flush()
        }
    }

    override fun close() {
        // Clearing isOpen first means onClosed never fires for a close the caller asked for.
        isOpen = false
        runCatching { socket?.close() }
        socket = null
        reader?.interrupt(); reader = null
        Logx.i("[$label] 已关闭")
    }
}
