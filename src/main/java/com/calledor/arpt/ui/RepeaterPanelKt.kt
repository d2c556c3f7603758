/*
 * Replaces a text view's layout params with wrap-content LinearLayout params that carry only a
 * left margin, discarding any earlier params.
 */
@file:JvmName("RepeaterPanelKt")

package com.calledor.arpt.ui

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

internal fun TextView.setLeftMargin(leftPx: Int) {
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        leftMargin = leftPx
    }
}
