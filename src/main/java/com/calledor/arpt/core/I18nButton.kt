/*
 * Button that displays I18n.t of any text set on it and keeps the untranslated source. Text equal
 * to the last translation counts as its own write-back, so the earlier source is kept.
 */
package com.calledor.arpt.core

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView

/**
 * 自译文按钮 —— 原理同 I18nTextView。
 */
class I18nButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Button(context, attrs) {

    private var source: CharSequence? = null
    private var lastTranslated: CharSequence? = null

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        if (text == null) {
            source = null
            lastTranslated = null
            super.setText(null, type)
            return
        }
        if (text != lastTranslated) source = text
        lastTranslated = I18n.t(source?.toString())
        super.setText(lastTranslated, type)
    }
}
