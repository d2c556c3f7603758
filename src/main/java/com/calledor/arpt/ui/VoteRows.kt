/*
 * Builds and refreshes the two tappable vote rows for a repeater's community status, plus a title
 * row and a plain-text summary. Both rows are built once when the object is created. Tapping a row
 * passes its state key ("ok" or "down") to onVote, and a long press calls onCancel. Each Row keeps
 * handles to its views so that render can later set the time, the count and percentage, and the
 * bar split from a status. summary gives the same data as one line of text and touches no views.
 */
package com.calledor.arpt.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.calledor.arpt.core.I18nTextView
import com.calledor.arpt.data.RepeaterStore
import java.util.Locale

class VoteRows(
    private val ctx: Context,
    private val onVote: (String) -> Unit,
    private val onCancel: () -> Unit,
) {
    /**
     * Property initializers run after the constructor properties are set, so buildRow can already
     * use ctx and both callbacks. The second argument is the key that onVote receives.
     */
    val okRow: Row = buildRow("可用", "ok")
    val downRow: Row = buildRow("不可用", "down")

    /**
     * The views of one vote row that renderRow updates; fill and rest are the two weighted parts
     * of the bar.
     */
    class Row(
        val container: LinearLayout,
        val time: TextView,
        val count: TextView,
        val fill: View,
        val rest: View,
    )

    /**
     * Builds the row top-down: a header line with the bold label, the update time and the vote
     * count, then a thin bar below it.
     */
    private fun buildRow(label: String, state: String): Row {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.rounded(0xFFF2F5FA.toInt(), 8f, 0xFFE3E8EF.toInt())
            setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 9f), Ui.dp(ctx, 12f), Ui.dp(ctx, 10f))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = Ui.dp(ctx, 8f) }
            isClickable = true
            setOnClickListener { onVote(state) }
            // Returning true consumes the long press, so it does not also trigger the tap that
            // sends a vote.
            setOnLongClickListener {
                onCancel()
                true
            }
        }

        val top = Ui.row(ctx)
        top.addView(I18nTextView(ctx).apply {
            text = label
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF1F2430.toInt())
        })

        val time = I18nTextView(ctx).apply {
            text = "更新于：--"
            textSize = 11f
            setTextColor(0xFF8A97A8.toInt())
            setPadding(Ui.dp(ctx, 8f), 0, Ui.dp(ctx, 8f), 0)
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
            // Zero width with weight 1 lets the time take the space between label and count,
            // cutting off its end when too long.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            )
        }
        top.addView(time)

        val count = I18nTextView(ctx).apply {
            text = "0票 | 0.0%"
            textSize = 12f
            setTextColor(0xFF5B6676.toInt())
            gravity = Gravity.END
            setSingleLine(true)
        }
        top.addView(count)
        row.addView(top)

        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = Ui.rounded(0xFFE3E8EF.toInt(), 2f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(ctx, 3f),
            ).apply { topMargin = Ui.dp(ctx, 7f) }
        }
        val fill = View(ctx).apply {
            // The colour depends only on whether the key equals "ok"; any other key gets the
            // second colour.
            setBackgroundColor(if (state == "ok") 0xFF2E9E5B.toInt() else 0xFFC0392B.toInt())
            // Fill starts at weight 0 and rest at weight 1, so the bar looks empty until the first
            // render.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f)
        }
        val rest = View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        }
        bar.addView(fill)
        bar.addView(rest)
        row.addView(bar)

        return Row(row, time, count, fill, rest)
    }

    /** 根据当前状态渲染两行社区投票 */
    fun render(st: RepeaterStore.Status?, hasRepeater: Boolean) {
        // Both rows follow hasRepeater and read the same status; a null status is shown the same
        // as having no votes.
        Ui.setEnabled(okRow.container, hasRepeater)
        Ui.setEnabled(downRow.container, hasRepeater)
        renderRow(okRow, st, ok = true, hasRepeater)
        renderRow(downRow, st, ok = false, hasRepeater)
    }

    private fun renderRow(row: Row, st: RepeaterStore.Status?, ok: Boolean, hasRepeater: Boolean) {
        // Without a repeater or status the time is empty, and an empty or blank time shows the
        // placeholder.
        val at = if (!hasRepeater || st == null) "" else (if (ok) st.okAt else st.downAt)
        row.time.text = if (at.isBlank()) "更新于：--" else "更新于：${formatVoteAt(at)}"
        val total = if (hasRepeater && st != null) st.total else 0
        val count = if (hasRepeater && st != null) (if (ok) st.ok else st.down) else 0
        // For example, 3 of 4 votes gives 75.0%; a total of 0 skips the division and shows 0.0%.
        val percent = if (total > 0) count * 100.0 / total else 0.0
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        row.count.text = String.format(Locale.US, "%d票 | %.1f%%", count, percent)
        // The raw counts serve as weights, so with 3 of 4 the fill takes three quarters of the
        // bar. With no votes, rest keeps weight 1 and the bar is empty.
        val fillWeight = if (total > 0) count.toFloat() else 0f
        val restWeight = if (total > 0) (total - count).toFloat() else 1f
        (row.fill.layoutParams as LinearLayout.LayoutParams).weight = fillWeight
        (row.rest.layoutParams as LinearLayout.LayoutParams).weight = restWeight
        // Changing weight on the existing params does not lay the views out again by itself, so
        // both request a new layout.
        row.fill.requestLayout()
        row.rest.requestLayout()
    }

    /** 生成「中继状态」标题行（标题 + 操作提示） */
    fun titleRow(): LinearLayout {
        // A new row is built on each call; nothing is cached.
        val row = Ui.row(ctx)
        row.addView(I18nTextView(ctx).apply {
            text = TITLE
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF1F2430.toInt())
        })
        row.addView(I18nTextView(ctx).apply {
            text = TIP
            textSize = 11f
            setTextColor(0xFF8A97A8.toInt())
            setPadding(Ui.dp(ctx, 4f), 0, 0, 0)
        })
        return row
    }

    fun summary(name: String, st: RepeaterStore.Status?, hasRepeater: Boolean): String {
        if (!hasRepeater) return ""
        // A status with a total of zero or less counts as having no reports.
        if (st == null || st.total <= 0) return "「$name」社区报告：暂无"
        val body = "「$name」社区报告：可用 ${st.ok} / 不可用 ${st.down}"
        return when (st.available) {
            true -> "$body · 判定可用"
            false -> "$body · 判定不可用"
            else -> "$body（有效票不足，暂未判定）"
        }
    }

    private fun formatVoteAt(iso: String): String {
        // Keeps the date and the hour:minute from the start of an ISO-style timestamp and drops
        // seconds and zone. Text that does not match is returned as it is.
        val m = Regex("^(\\d{4}-\\d{2}-\\d{2})T(\\d{2}:\\d{2})").find(iso) ?: return iso
        return "${m.groupValues[1]} ${m.groupValues[2]}"
    }

    /**
     * titleRow uses TITLE and TIP; all three are public compile-time constants.
     */
    companion object {
        const val TITLE = "中继状态"
        const val TIP = "（点击投票，长按取消）"
        const val DRAWER_HINT =
            "报告发到服务器汇总：同一 IP 对同一台站只算一票，有效票达标且可用占比超过 50% 时，服务器会自动维护该条的「已核实」标记。"
    }
}
