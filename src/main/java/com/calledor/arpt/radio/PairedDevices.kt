/*
 * Reads the bonded Bluetooth devices from the system adapter without connecting, returning MAC and
 * name pairs sorted by name.
 */
package com.calledor.arpt.radio

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * 读取「已配对（Bonded）」的蓝牙设备列表，按名称排序。
 */
object PairedDevices {

    data class Item(val mac: String, val name: String)

    /** 蓝牙开关状态；返回 true 表示可用。 */
    fun adapterEnabled(context: Context): Boolean {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        return adapter != null && adapter.isEnabled
    }

    /** 不是连接而是单纯读绑定列表；蓝牙关闭、无适配器或读取出错时返回空表。 */
    fun list(context: Context): List<Item> {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        return runCatching {
            // Any exception while reading yields an empty list, and a device without a name uses
            // its MAC address as its name, so it sorts among the names.
            adapter.bondedDevices.orEmpty()
                .map { d -> Item(mac = d.address, name = d.name ?: d.address) }
                .sortedBy { it.name }
        }.getOrDefault(emptyList())
    }
}
