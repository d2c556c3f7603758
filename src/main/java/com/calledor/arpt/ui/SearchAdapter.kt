/*
 * Turns search hits into two-line rows: a bold single-line name with a kind tag on its right, then
 * a grey subtitle. Each getView call builds new views from results by position, and getItemId is
 * simply the position.
 */
package com.calledor.arpt.ui

import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import com.calledor.arpt.core.I18nTextView

class SearchAdapter(
    private val results: ArrayList<SearchHit>,
    private val ctx: MainActivity,
    private val activity: MainActivity
) : BaseAdapter() {

    override fun getCount(): Int = results.size
    override fun getItem(position: Int): Any? = results.getOrNull(position)
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val hit = results[position]
        // A hit counts as a station when it has a repeater id or is marked remote, so a remote hit
        // with no id is still tagged 台站 in blue. Every other hit is tagged 地点 in grey.
        val isRepeater = hit.repeaterId != null || hit.remote

        val v = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(8f), activity.dp(8f), activity.dp(8f), activity.dp(8f))
        }

        val row1 = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(I18nTextView(ctx).apply {
                text = hit.name; textSize = 15f
                setTextColor(0xFF1F2430.toInt()); typeface = Typeface.DEFAULT_BOLD
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(I18nTextView(ctx).apply {
                text = if (isRepeater) "台站" else "地点"
                textSize = 11f
                setTextColor(if (isRepeater) 0xFF1F6FEB.toInt() else 0xFF8A97A8.toInt())
                setPadding(activity.dp(8f), activity.dp(2f), 0, 0)
            })
        }
        v.addView(row1)

        v.addView(I18nTextView(ctx).apply {
            text = hit.sub; textSize = 12f; setTextColor(0xFF8A97A8.toInt())
        })

        return v
    }
}
