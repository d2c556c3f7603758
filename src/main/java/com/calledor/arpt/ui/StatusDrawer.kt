package com.calledor.arpt.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calledor.arpt.core.I18nTextView
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.RepeaterStore
import kotlin.ranges.coerceAtLeast

/**
 * Centred dialog card with the community vote panel for a single repeater:
 * header with a close button, the repeater's name, the vote rows with their
 * summary in a ScrollView, and a hint about how reports are aggregated.
 */
class StatusDrawer(private val activity: MainActivity, private val store: RepeaterStore) {

    private var dialog: Dialog? = null
    private var current: Repeater? = null
    private var voteRows: VoteRows? = null
    private var voteTitle: View?= null
    private var voteSummary: TextView? = null
    private var voteSlot: ScrollView? = null
    private var drawerName: TextView? = null

    /**
     * Opens the drawer for [rp]. If it is already showing, it switches to [rp],
     * re-renders and refreshes the statuses instead of building a new dialog.
     */
    fun open(rp: Repeater) {
        current = rp
        // Set current before the early return so render() and later vote clicks use the newly
        // chosen repeater while the same dialog stays open.
        if (dialog?.isShowing == true) {
            render()
            refreshSilently()
            return
        }

        val host = activity
        val dialog = Dialog(host)
        this.dialog = dialog

        val sheet = buildSheet(rp)

        // root：全屏透明容器
        val root = FrameLayout(host).apply {
            // 遮罩：点击关闭
            addView(
                View(host).apply {
                    setBackgroundColor(0x730F1724)
                    setOnClickListener { close() }
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            // sheet：居中显示
            val maxWidth = activity.resources.displayMetrics.widthPixels - Ui.dp(host, 32f)
            // The card is 420dp wide but keeps 16dp free on each side of narrow screens; on a
            // 360dp-wide screen it becomes 328dp.
            val width = minOf(Ui.dp(host, 420f), maxWidth)

            addView(
                sheet,
                FrameLayout.LayoutParams(
                    width,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }

        dialog.setContentView(root)
        dialog.setCancelable(true)
        // Clearing these makes render() a no-op after dismissal, so a status refresh that finishes
        // late does not touch detached views.
        dialog.setOnDismissListener {
            this.dialog = null
            this.current = null
            voteTitle = null
            voteRows = null
            voteSummary = null
            voteSlot = null
            drawerName = null
        }
        dialog.show()

        // 去掉系统 dim
        dialog.window?.apply {
            // The window background is transparent and dimming is off because root draws its own
            // overlay, and the window is stretched to full screen so that overlay covers it and
            // catches outside taps.
            setBackgroundDrawable(ColorDrawable(0))
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setDimAmount(0f)
        }

        // Once laid out, if the sheet is taller than 76% of the screen, shrink the
        // vote ScrollView (at least 120dp) so the whole sheet fits.
        sheet.post {
            // Example: with heightPixels 2000 the cap is 1520; a 1700px sheet with a 600px slot
            // has 1100px of fixed rows, so the slot shrinks to 420px, but never below 120dp.
            val cap = (activity.resources.displayMetrics.heightPixels * 0.76f).toInt()
            // voteSlot is null if the dialog was dismissed before this posted block runs.
            val slot = voteSlot ?: return@post
            if (sheet.height > cap) {
                val rest = sheet.height - slot.height          // height of the fixed rows
                slot.layoutParams.height = (cap - rest).coerceAtLeast(Ui.dp(activity, 120f))
                slot.requestLayout()
            }
        }
        render()
        refreshSilently()
    }

    fun close() {
        // dismiss() fires the dismiss listener, which also clears the view references.
        dialog?.dismiss()
        dialog = null
    }

    private fun buildSheet(rp: Repeater): LinearLayout {
        val host = activity
        val sheet = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.rounded(Color.WHITE, 12f)
            setPadding(Ui.dp(host, 12f), Ui.dp(host, 14f), Ui.dp(host, 12f), Ui.dp(host, 14f))
        }

        val header = Ui.row(host).apply {
            addView(I18nTextView(host).apply {
                text = "社区投票"; textSize = 15f; setTextColor(0xFF1F2430.toInt()); typeface = Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(I18nTextView(host).apply {
                text = "关闭"; textSize = 12f; setTextColor(0xFF5B6676.toInt())
                background = Ui.rounded(0xFFF0F3F7.toInt(), 6f)
                setPadding(Ui.dp(host, 10f), Ui.dp(host, 4f), Ui.dp(host, 10f), Ui.dp(host, 4f))
                setOnClickListener { close() }
            })
        }
        sheet.addView(header, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = Ui.dp(host, 6f) })

        drawerName = I18nTextView(host).apply {
            text = displayName(rp)
            textSize = 13f
            setTextColor(0xFF5B6676.toInt())
        }.also {
            sheet.addView(it, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = Ui.dp(host, 10f) })
        }

        // Vote rows: a vote or a cancel goes to the repeater currently shown
        val rows = VoteRows(host,
            { kind -> current?.let { activity.vote(it.id, kind) } },
            { current?.let { activity.vote(it.id, "cancel") } })
        voteRows = rows
        val voteTitle = rows.titleRow()
        this.voteTitle = voteTitle

        val rowsBox = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(voteTitle)
            addView(rows.okRow.container)
            addView(rows.downRow.container)
            addView(I18nTextView(host).apply {
                textSize = 11f
                setTextColor(0xFF6B7688.toInt())
                setPadding(0, Ui.dp(host, 6f), 0, 0)
            }.also { voteSummary = it })
        }
        // The vote block sits in a ScrollView so it can scroll on its own when the sheet gets too tall
        voteSlot = ScrollView(host).apply {
            // Lets the rows fill the slot when they are shorter than it.
            isFillViewport = true
            addView(rowsBox, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        sheet.addView(voteSlot, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))

        sheet.addView(
            Ui.hint(
                host,
                VoteRows.DRAWER_HINT
            )
        )
        return sheet
    }

    /** Updates the vote rows, name and summary from the store's status for the current repeater. */
    private fun render() {
        val rp = current ?: return
        val st = store.statuses[rp.id]
        val rows = voteRows ?: return
        rows.render(st, true)
        drawerName?.text = displayName(rp)
        // The summary uses the bare name, or the id when the name is blank, without the callsign
        // that displayName adds.
        voteSummary?.text = rows.summary(rp.name.ifBlank { rp.id }, st, true)
    }

    private fun displayName(rp: Repeater): String {
        val base = rp.name.ifBlank { rp.id }
        val callsign = rp.callsign.trim()
        return if (callsign.isEmpty()) base else "$base · $callsign"
    }

    private fun refreshSilently() {
        // render() reads from store.statuses, not from map; a null map leaves the last rendering
        // in place.
        activity.refreshReportStatuses { map -> if (map != null) render() }
    }
}
