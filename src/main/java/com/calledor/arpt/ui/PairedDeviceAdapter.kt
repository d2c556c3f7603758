/*
 * Adapts a fixed list of paired devices into rows, each a new text view built on every getView
 * call and showing the item's name on one line and its MAC on the next. getItem returns null for
 * out-of-range positions, while getView indexes items directly.
 */
package com.calledor.arpt.ui

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.calledor.arpt.core.I18nTextView
import com.calledor.arpt.radio.PairedDevices

class PairedDeviceAdapter(
    private val items: List<PairedDevices.Item>,
    private val ctx: MainActivity,
    private val activity: MainActivity
) : BaseAdapter() {

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Any? = items.getOrNull(position)
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return I18nTextView(ctx).apply {
            text = "${items[position].name}\n${items[position].mac}"
            textSize = 13f
            setTextColor(0xFF1F2430.toInt())
            setPadding(activity.dp(8f), activity.dp(10f), activity.dp(8f), activity.dp(10f))
        }
    }
}
