/*
 * Shows paired Bluetooth devices in a ListView. Each row is a new two-line text view with the name
 * above the MAC address, and its padding goes through the activity's dp helper.
 */
package com.calledor.arpt.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.calledor.arpt.core.I18nTextView
import com.calledor.arpt.radio.PairedDevices

internal class SppDeviceAdapter(
    private val items: List<PairedDevices.Item>,
    private val ctx: Context,
    private val activity: MainActivity
) : BaseAdapter() {
    override fun getCount(): Int = items.size
    /**
     * getOrNull returns null for an out-of-range position. getView below indexes directly and
     * expects a valid one.
     */
    override fun getItem(position: Int): Any? = items.getOrNull(position)
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val tv = I18nTextView(ctx)
        tv.text = "${items[position].name}\n${items[position].mac}"
        tv.textSize = 13f
        tv.setTextColor(0xFF1F2430.toInt())
        tv.setPadding(activity.dp(8f), activity.dp(10f), activity.dp(8f), activity.dp(10f))
        return tv
    }
}
