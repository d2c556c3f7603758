/*
 * Keeps the wanted district matched to the free-text district field while the country is not CN.
 * For CN the district comes from the spinner, so typed text is ignored.
 */
package com.calledor.arpt.ui

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

internal class DistrictTextWatcher(
        private val wantDist: Ref.ObjectRef<String>,
        private val wantCountryCode: Ref.ObjectRef<String>
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // 非 CN：区级为手填文本
            if (!editRepeaterIsCNNow(wantCountryCode)) wantDist.element = s?.toString()?.trim() ?: ""
        }
    }
