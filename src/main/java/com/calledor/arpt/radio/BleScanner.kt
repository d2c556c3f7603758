/*
 * Runs one Bluetooth LE scan at a time and reports each new or newly named device through
 * callbacks. start stops any earlier scan, checks the adapter and turns the requested service id
 * into a UUID. It then begins an unfiltered low-latency scan whose callback filters by that UUID,
 * picks a name and de-duplicates by MAC in the seen map. The scanner, callback and autoStop timer
 * are shared state that stop clears, so start and stop may be called in any order.
 */
package com.calledor.arpt.radio

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import kotlin.text.Charsets

/**
 * BleScanner —— BLE 设备扫描。
 *
 * 用法：按给定的 serviceUuid（4 位短 UUID 或完整 UUID）申请扫描；展示设备名 + RSSI。
 *  - serviceUuid 为 null 或空 → 扫所有；否则只保留广播里带这个 UUID 的设备。
 *  - 同一 MAC 只展示一次（优先采用有可读名字的那条）。
 *  - 20 秒自动停扫；也可调用方提前调 stop()。
 *
 * 回调都在主线程。
 */
class BleScanner(context: Context) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    private var callback: ScanCallback? = null
    private val seen = LinkedHashMap<String, Device>()
    /**
     * Kept as one instance so that removeCallbacks in stop can find and cancel the same Runnable
     * that start posted.
     */
    private val autoStop = Runnable { stop() }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    fun start(
        serviceUuid: String?,
        onFound: (Device) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Ends any running scan and its timer before this scan replaces scanner and callback.
        stop()
        // Each scan reports its devices afresh.
        seen.clear()
        val bm = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bm?.adapter
        if (adapter == null || !adapter.isEnabled) {
            onError("蓝牙未打开")
            return
        }
        val le = adapter.bluetoothLeScanner ?: run {
            onError("这台设备的系统不支持 BLE 扫描")
            return
        }
        scanner = le

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val target = try {
            when {
                serviceUuid.isNullOrBlank() -> null
                // A four-character id is placed into the Bluetooth base UUID; for example, "180d"
                // becomes 0000180d-0000-1000-8000-00805f9b34fb. A malformed id makes fromString
                // throw, the catch leaves target null, and the scan then keeps every device.
                serviceUuid.length == 4 -> UUID.fromString("0000$serviceUuid-0000-1000-8000-00805f9b34fb")
                else -> UUID.fromString(serviceUuid.trim())
            }
        } catch (_: Throwable) { null }

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device ?: return
                val mac = try { dev.address } catch (_: Throwable) { null } ?: return
                if (target != null) {
                    val uuids = try { result.scanRecord?.serviceUuids } catch (_: Throwable) { null }
                    if (uuids.isNullOrEmpty()) return
                    // When a target is set, advertisements with no service UUID list are dropped,
                    // as well as those that lack the target.
                    if (uuids.none { it.uuid == target }) return
                }
                val advName = nameFromScanRecord(result.scanRecord)
                // 广播里的名字优先，没有才退回系统记录的设备名
                val name = advName?.takeIf { it.isNotBlank() }
                    ?: (try { dev.name } catch (_: Throwable) { null })?.takeIf { it.isNotBlank() }
                    ?: ""
                val rssi = result.rssi
                val existing = seen[mac]
                // A known MAC is reported again only when it had no name before and now has one,
                // so each device reaches onFound at most twice per scan.
                if (existing == null || (existing.name.isBlank() && name.isNotBlank())) {
                    val d = Device(mac, name, rssi)
                    seen[mac] = d
                    handler.post { onFound(d) }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                handler.post { onError("BLE 扫描失败（error=$errorCode）") }
            }
        }
        callback = cb
        try {
            // No system filters are passed; all filtering happens in onScanResult.
            le.startScan(ArrayList(), settings, cb)
        } catch (e: SecurityException) {
            onError("没有蓝牙扫描权限：${e.message}")
            return
        }
        handler.postDelayed(autoStop, 20_000)
    }

    /** 停止扫描；可安全重复调用。 */
    @SuppressLint("MissingPermission")
    fun stop() {
        // An earlier scan's 20 s timer must not end the next scan early.
        handler.removeCallbacks(autoStop)
        val cb = callback
        val sc = scanner
        // The fields are cleared before stopScan is called, so a second stop finds nothing to
        // stop.
        callback = null
        scanner = null
        if (cb != null && sc != null) {
            try { sc.stopScan(cb) } catch (_: Throwable) {}
        }
    }

    data class Device(val mac: String, val name: String, val rssi: Int)

    private companion object {
        /**
         * 从 BLE ScanRecord 挖可读名：先取 deviceName，再找 Complete Local Name (0x09) 或 Shortened Local Name (0x08)。
         * 解析失败就返回 null，上层会退回用系统 name。
         */
        fun nameFromScanRecord(rec: ScanRecord?): String? {
            rec ?: return null
            runCatching { rec.deviceName }.getOrNull()?.let { if (it.isNotBlank()) return it }
            val bytes = runCatching { rec.bytes }.getOrNull() ?: return null
            // 极简：遍历每个 AD 段，匹配 length-之类型-之值 的结构，type=0x08/0x09 且长度 ≥ 1 就当一个名字
            var i = 0
            while (i + 1 < bytes.size) {
                val len = bytes[i].toInt() and 0xff
                if (len == 0) break
                // An AD structure spans bytes i through i+len, so it must end before the array
                // does.
                if (i + len >= bytes.size) break
                val typ = bytes[i + 1].toInt() and 0xff
                if ((typ == 0x09 || typ == 0x08) && len >= 1) {
                    val name = runCatching {
                        // len counts the type byte, so the name is the len-1 bytes that follow it;
                        // for example, len 5 at index i gives 4 bytes starting at i+2.
                        String(bytes, i + 2, len - 1, Charsets.UTF_8)
                    }.getOrNull()
                    if (!name.isNullOrBlank()) return name
                }
                // Skips the length byte and the len bytes it covers.
                i += len + 1
            }
            return null
        }
    }
}
