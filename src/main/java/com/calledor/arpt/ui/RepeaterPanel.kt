/*
 * Builds the repeater list screen. A header card holds the counts, two hint labels and the data
 * buttons, and sits as a non-selectable ListView header above one card per repeater. refresh swaps
 * in a new list, updates the count, contribute and update labels from the store and the activity,
 * then tells the inner adapter to redraw. The adapter and both click listeners read the same items
 * field. Tapping a card selects it and opens the status drawer, a long press opens the editor, and
 * the header buttons hand their work back to the activity.
 */
package com.calledor.arpt.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.calledor.arpt.core.Geo
import com.calledor.arpt.core.I18nTextView
import com.calledor.arpt.data.RegionText
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.RepeaterStore

class RepeaterPanel(
    private val activity: MainActivity,
    private val store: RepeaterStore
) {
    /**
     * Current rows, shared by the adapter and both click listeners; this stays empty until the
     * first refresh call.
     */
    private var items = emptyList<Repeater>()
    private val adapter = Adapter()
    /**
     * These labels and the list are assigned inside the root initializer, which runs during
     * construction, so refresh can use them afterwards.
     */
    private val countText: TextView
    private val contribText: TextView
    private val updateText: TextView
    private val listView: ListView

    /**
     * Built once at construction: the title row packs its labels left, and the two hint labels
     * start hidden until refresh reveals them.
     */
    val root: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val header = Ui.card(activity)
        val titleRow = Ui.row(activity)
        val buttons = Ui.row(activity)
        titleRow.addView(Ui.title(activity, "中继台（按距离）"))
        countText = Ui.title(activity, "共 0 个").also {
            it.textSize = 12f
            it.setTypeface(Typeface.DEFAULT)
            it.setTextColor(0xFF8A97A8.toInt())
            it.setPadding(Ui.dp(activity, 2f), 0, 0, 0)
            it.setSingleLine(true)
            it.ellipsize = TextUtils.TruncateAt.END
        }
        titleRow.addView(countText)

        // 可贡献提示
        contribText = Ui.title(activity, "· 可贡献 0 个").also {
            it.textSize = 11f
            it.setTypeface(Typeface.DEFAULT)
            it.background = Ui.rounded(0x2EE8730A, 3f)
            it.setPadding(Ui.dp(activity, 6f), Ui.dp(activity, 1f), Ui.dp(activity, 6f), Ui.dp(activity, 1f))
            it.setTextColor(0xFFE8730A.toInt())
            it.visibility = View.GONE
            // setLeftMargin replaces the label's layout params, and titleRow.addView without
            // params keeps them, so the margin takes effect.
            it.setLeftMargin(Ui.dp(activity, CONTRIB_GAP_DP))
        }
        titleRow.addView(contribText)

        // 有更新提示
        updateText = Ui.title(activity, "有更新").also {
            it.setTextColor(0xFF1F6FEB.toInt())
            it.visibility = View.GONE
            // Runs the same action as the update button below, so tapping the hint starts a server
            // update.
            it.setOnClickListener { activity.updateFromServer() }
            it.textSize = 11f
            it.setTypeface(Typeface.DEFAULT)
            it.background = Ui.rounded(0x1F1F6FEB, 3f)
            it.setPadding(Ui.dp(activity, 6f), Ui.dp(activity, 1f), Ui.dp(activity, 6f), Ui.dp(activity, 1f))
            it.setLeftMargin(Ui.dp(activity, CONTRIB_GAP_DP))
        }
        titleRow.addView(updateText)

        // This zero-width spacer with weight 1 takes the leftover width, keeping the labels packed
        // at the left.
        titleRow.addView(View(activity).apply {
            layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
        })
        header.addView(titleRow)
        // 第一排按钮：数据相关
        buttons.addView(Ui.button(activity, "↓ 更新数据").apply { setOnClickListener { activity.updateFromServer() } })
        buttons.addView(Ui.button(activity, "新增中继台").apply { setOnClickListener { activity.editRepeater(null) } })
        buttons.addView(Ui.button(activity, "↑ 贡献数据").apply { setOnClickListener { activity.contribute() } })
        header.addView(buttons)
        header.addView(Ui.hint(activity, "单击卡片可投票报告状态 · 长按卡片可编辑中继台信息"))
        // ListView header views need AbsListView.LayoutParams, so the card is wrapped here rather
        // than added directly.
        val listHeader = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(header)
        }
        listView = ListView(activity).apply {
            // isSelectable false keeps the header from acting as a clickable row, but it still
            // scrolls with the list.
            addHeaderView(listHeader, null, false)
            adapter = this@RepeaterPanel.adapter
            divider = null
            dividerHeight = Ui.dp(activity, 6f)
            setPadding(0, 0, 0, 0)
            setOnItemClickListener { _, _, position, _ ->
                val item = items.getOrNull(position - headerViewsCount)
                if (item != null) {
                    activity.selectRepeater(item)
                    activity.openStatusDrawer(item)
                }
            }
            setOnItemLongClickListener { _, _, position, _ ->
                items.getOrNull(position - headerViewsCount)?.let { activity.editRepeater(it) }
                // Returning true consumes the long press, so no single-click follows it.
                true
            }
        }
        // Height 0 with weight 1 lets the list fill the panel's remaining height.
        addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun scrollToTop() {
        // Position 0 is the header, so this shows the header card rather than the first repeater.
        listView.setSelection(0)
    }

    /**
     * For example, 10 repeaters with 2 disabled show 共 10 个 · 可用 8. The contribute label uses the
     * store's local count rather than data, and stays hidden at zero or below.
     */
    fun refresh(data: List<Repeater>) {
        items = data
        val total = data.size
        val enabled = data.count { !it.disabled }
        val localTotal = store.localCount
        countText.text = "共 $total 个 · 可用 $enabled"
        if (localTotal > 0) {
            contribText.visibility = View.VISIBLE
            contribText.text = "· 可贡献 $localTotal 个"
        } else {
            contribText.visibility = View.GONE
        }
        // dataUpdateAvailable is read only here, so the update hint changes only on the next
        // refresh.
        updateText.visibility = if (activity.dataUpdateAvailable) View.VISIBLE else View.GONE
        // This must come after items is replaced, since the adapter reads items when redrawing.
        adapter.notifyDataSetChanged()
    }

    /**
     * Receives positions already offset past the header, so it indexes items directly. Every
     * getView call builds a fresh card and never reuses convertView.
     */
    private inner class Adapter : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any? = items.getOrNull(position)
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = items[position]
            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(0xFFFFFFFF.toInt(), 8f)
                setPadding(Ui.dp(activity, 12f), Ui.dp(activity, 10f), Ui.dp(activity, 12f), Ui.dp(activity, 10f))
            }
            val title = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            title.addView(I18nTextView(activity).apply {
                // A blank name falls back to the id, and a nonblank callsign is appended trimmed:
                // name empty, id R1 and callsign ' BG1 ' give R1 · BG1.
                text = (item.name.ifBlank { item.id }) + if (item.callsign.trim().isNotEmpty()) " · ${item.callsign.trim()}" else ""
                textSize = 15f
                setTextColor(if (item.disabled) 0xFF8A97A8.toInt() else 0xFF1F2430.toInt())
                typeface = Typeface.DEFAULT_BOLD
                // Disabled repeaters get a grey, struck-through title in addition to the 停用 badge
                // added below.
                if (item.disabled) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            // 核实状态标签
            if (item.verified) {
                title.addView(badge(activity, "已核实", 0xFF2E9E5B.toInt()))
            } else {
                title.addView(badge(activity, "未核实", 0xFF8A97A8.toInt()))
            }

            // 状态标签
            if (item.disabled) {
                title.addView(badge(activity, "停用", 0xFF8A97A8.toInt()))
            }

            val status = store.statuses[item.id]
            // No badge is shown when the store has no entry for this id or the entry has zero
            // votes. With votes present, available null means too few votes to decide, shown in
            // amber.
            if (status != null && status.total > 0) {
                val label = when (status.available) {
                    true -> "社区:可用"
                    false -> "社区:不可用"
                    null -> "社区:票数不足"
                }
                val color = when (status.available) {
                    true -> 0xFF2E9E5B.toInt()
                    false -> 0xFFC0392B.toInt()
                    null -> 0xFFB7791F.toInt()
                }
                title.addView(badge(activity, label, color))
            }
            container.addView(title)
            container.addView(I18nTextView(activity).apply {
                text = "RX ${Geo.formatFreq(item.rxFreq)} / TX ${Geo.formatFreq(item.txFreq)}  ·  ${item.toneText}"
                textSize = 13f
                setTextColor(0xFF5B6676.toInt())
                setPadding(0, Ui.dp(activity, 3f), 0, 0)
            })
            container.addView(I18nTextView(activity).apply {
                val region = RegionText.formatRegion(item).ifBlank { "—" }
                val dist = Geo.formatDistance(item.distanceM)
                text = "$region · $dist"
                textSize = 12f
                setTextColor(0xFF8A97A8.toInt())
            })
            return container
        }

        private fun badge(ctx: Context, text: String, color: Int): TextView {
            return I18nTextView(ctx).apply {
                this.text = text
                textSize = 10f
                setTextColor(color)
                // The background reuses the text colour's RGB with alpha 0x14, so 0xFF2E9E5B
                // becomes 0x142E9E5B, a faint tint of the same hue.
                background = Ui.rounded((color and 0xFFFFFF) or 0x14000000, 20f)
                setPadding(Ui.dp(ctx, 6f), Ui.dp(ctx, 1f), Ui.dp(ctx, 6f), Ui.dp(ctx, 1f))
                setLeftMargin(Ui.dp(ctx, 6f))
            }
        }
    }

    private companion object {
        /**
         * Left gap, in dp as the name says, placed before the contribute and update labels.
         */
        const val CONTRIB_GAP_DP = 5f
    }
}
