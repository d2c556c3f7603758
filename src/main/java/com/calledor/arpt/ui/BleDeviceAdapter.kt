/*
 * Turns the scanned BLE device list into ListView rows. Each row is a new two-line text view with
 * the device name above its MAC and RSSI. The view is built fresh on every call, and convertView
 * is ignored.
 */
package com.calledor.arpt.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.calledor.arpt.core.I18nTextView
import com.calledor.arpt.radio.BleScanner

/** 简易 BLE 设备列表适配器。 */
internal class BleDeviceAdapter(
    private val found: ArrayList<BleScanner.Device>,
    private val ctx: Context,
    private val activity: MainActivity
) : BaseAdapter() {
    override fun getCount(): Int = found.size
    override fun getItem(position: Int): Any? = found.getOrNull(position)
    /**
     * The position doubles as the row id, so ids follow list order rather than the device.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val d = found[position]
        val v = I18nTextView(ctx)
        // A blank or whitespace-only name shows a placeholder, so the first line is never empty.
        val n = d.name.ifBlank { "（无名称）" }
        v.text = "$n\n${d.mac}   RSSI ${d.rssi} dBm"
        v.textSize = 13f
        v.setTextColor(0xFF1F2430.toInt())
        v.setPadding(activity.dp(8f), activity.dp(9f), activity.dp(8f), activity.dp(9f))
        return v
    }
}
