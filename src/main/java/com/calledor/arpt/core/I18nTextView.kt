/*
 * TextView that shows I18n.t of every text set on it and keeps the original so it can retranslate;
 * subclasses may extend it.
 */
package com.calledor.arpt.core

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

open class I18nTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    /** 外部设入的原文（翻译前）。 */
    private var source: CharSequence? = null

    /** 最近一次设置的译文；传入文本与之相等时视为自身回写，保留原文。 */
    private var lastTranslated: CharSequence? = null

    override fun setText(text: CharSequence?, type: BufferType) {
        if (text == null) {
            source = null
            lastTranslated = null
            super.setText(null, type)
            return
        }
        // 外部设入的文本作为新原文；自身译文回写时保留原有原文。
        if (text != lastTranslated) source = text
        // Example: in English, setting "保存" stores it as the source and shows the translation;
        // setting that translation again equals lastTranslated, so the source stays "保存".
        lastTranslated = I18n.t(source?.toString())
        super.setText(lastTranslated, type)
    }
}
