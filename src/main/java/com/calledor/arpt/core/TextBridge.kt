package com.calledor.arpt.core

import android.widget.TextView

/** 把文本经 I18n 翻译后设置到 TextView（null 视为空串）。 */
internal object TextBridge {
    fun translate(view: TextView, text: CharSequence?) {
        // Null becomes "", so I18n.t always receives a non-null string.
        view.text = I18n.t(text?.toString() ?: "")
    }
}
