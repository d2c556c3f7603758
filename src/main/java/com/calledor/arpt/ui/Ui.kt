/*
 * Builds the app's views in code: each helper returns a ready-made card, row, scroll wrapper, text
 * view, divider, button, input or switch, all sharing the colour constants and dp spacing declared
 * here. Text goes into I18nTextView and I18nButton, the input's hint is passed through I18n.t, and
 * the switch label goes through TextBridge.translate. A button's background and text colour come
 * only from setPrimary, which draws its shape with rounded, so a caller can restyle an existing
 * button by calling setPrimary again. Card, divider and button already carry
 * LinearLayout.LayoutParams, so they are meant to be added to a LinearLayout parent.
 */
package com.calledor.arpt.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.calledor.arpt.core.I18n
import com.calledor.arpt.core.I18nButton
import com.calledor.arpt.core.I18nEditText
import com.calledor.arpt.core.I18nTextView
import com.calledor.arpt.core.TextBridge

/**
 * 代码构建界面的小工具：卡片、行、标题/正文、按钮、输入框、开关，统一配色与间距。
 * 所有文字经 I18n 显示（I18nTextView / I18nButton），输入框只翻译提示语。
 */
object Ui {
    const val TEXT = 0xFF1F2430.toInt()
    const val SECONDARY = 0xFF5B6676.toInt()
    const val MUTED = 0xFF8A97A8.toInt()
    const val PRIMARY = 0xFF1F6FEB.toInt()
    const val PAGE = 0xFFF0F3F7.toInt()

    /**
     * Adds 0.5 before truncating, so positive values round to the nearest pixel instead of
     * flooring: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /** 白色圆角卡片（竖排），四周留白。 */
    fun card(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(0xFFFFFFFF.toInt(), 10f)
        setPadding(dp(ctx, 12f), dp(ctx, 10f), dp(ctx, 12f), dp(ctx, 10f))
        // Cards get left, top and right margins but no bottom margin, so a stack of cards is
        // separated by a single 8 dp gap, not two.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(dp(ctx, 8f), dp(ctx, 8f), dp(ctx, 8f), 0) }
    }

    /** 横排一行，子项垂直居中。 */
    fun row(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun scroll(ctx: Context, child: View): ScrollView = ScrollView(ctx).apply {
        setBackgroundColor(PAGE)
        // The child gets WRAP_CONTENT height so it can grow taller than the viewport and be
        // scrolled.
        addView(child, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Shared by title, label, hint and body. When bold is false the view keeps its default
     * typeface.
     */
    private fun text(ctx: Context, s: String, size: Float, color: Int, bold: Boolean = false): TextView =
        I18nTextView(ctx).apply {
            text = s; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    fun title(ctx: Context, s: String) = text(ctx, s, 16f, TEXT, bold = true)
    /**
     * More padding above than below, so a label sits close to the control that follows it.
     */
    fun label(ctx: Context, s: String) = text(ctx, s, 13f, SECONDARY).apply { setPadding(0, dp(ctx, 8f), 0, dp(ctx, 2f)) }
    fun hint(ctx: Context, s: String) = text(ctx, s, 11f, MUTED).apply { setPadding(0, dp(ctx, 4f), 0, 0) }
    fun body(ctx: Context, s: String) = text(ctx, s, 14f, TEXT)

    fun divider(ctx: Context): View = View(ctx).apply {
        setBackgroundColor(0xFFE3E8EF.toInt())
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 1f))
            .apply { setMargins(0, dp(ctx, 8f), 0, dp(ctx, 4f)) }
    }

    fun button(ctx: Context, s: String, primary: Boolean = false): Button = I18nButton(ctx).apply {
        text = s; textSize = 13f; isAllCaps = false
        // Both minHeight and minimumHeight are set to zero, so the default button minimum cannot
        // override the compact 6 dp vertical padding below.
        minHeight = 0; minimumHeight = 0
        setPadding(dp(ctx, 10f), dp(ctx, 6f), dp(ctx, 10f), dp(ctx, 6f))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { rightMargin = dp(ctx, 6f) }
        // The look is set through setPrimary rather than inline, so a later setPrimary call can
        // switch the button either way.
        setPrimary(this, primary)
    }

    /** 主按钮蓝底白字，普通按钮浅底深字。 */
    fun setPrimary(button: Button, on: Boolean) {
        // Only the non-primary style gets a stroke, which rounded draws at a width that scales
        // with display density.
        button.background = if (on) rounded(PRIMARY, 6f) else rounded(PAGE, 6f, 0xFFD5DCE6.toInt())
        button.setTextColor(if (on) 0xFFFFFFFF.toInt() else TEXT)
    }

    /** 启用 / 禁用，禁用时半透明以示区别。 */
    fun setEnabled(view: View, on: Boolean) {
        view.isEnabled = on
        view.alpha = if (on) 1f else 0.4f
    }

    fun input(ctx: Context, hint: String, numeric: Boolean = false): EditText = I18nEditText(ctx).apply {
        // The hint is translated once here with I18n.t. The text the user types is not passed
        // through I18n.
        this.hint = I18n.t(hint); textSize = 14f; setSingleLine(true)
        // A plain TYPE_CLASS_NUMBER without the decimal or signed flags, so the field is meant for
        // whole, non-negative numbers.
        if (numeric) inputType = InputType.TYPE_CLASS_NUMBER
    }

    fun switchRow(ctx: Context, s: String, checked: Boolean, onChange: (Boolean) -> Unit): Switch = Switch(ctx).apply {
        // This is a plain Switch, not an I18n subclass, so the label is set through
        // TextBridge.translate instead of being assigned to text.
        TextBridge.translate(this, s); textSize = 13f; setTextColor(TEXT)
        // The checked state is set before the listener is attached, so the initial value does not
        // fire onChange.
        isChecked = checked
        setPadding(0, dp(ctx, 6f), 0, dp(ctx, 6f))
        setOnCheckedChangeListener { _, v -> onChange(v) }
    }

    /** 圆角纯色背景；radiusDp 按系统密度换算，可选描边。 */
    fun rounded(color: Int, radiusDp: Float, strokeColor: Int? = null): Drawable = GradientDrawable().apply {
        // Uses the system Resources instead of a Context, so the scale depends only on the
        // display. The stroke width is the density truncated to an integer, with a minimum of 1
        // px: density 2.75 gives a 2 px stroke, and 0.75 gives 1 px.
        val density = Resources.getSystem().displayMetrics.density
        setColor(color)
        cornerRadius = radiusDp * density
        if (strokeColor != null) setStroke(density.toInt().coerceAtLeast(1), strokeColor)
    }
}
