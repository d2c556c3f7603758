/*
 * EditText subclass with no added behavior; its text is not translated.
 */
package com.calledor.arpt.core

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

class I18nEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : EditText(context, attrs)
