/*
 * Refreshes the tone controls whenever the tone spinner changes by calling editRepeaterRefreshTone
 * with the tone, DCS and DCS-reverse widgets. The selected position and id are not used.
 */
package com.calledor.arpt.ui

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Switch

internal class ToneSelectListener(
        private val toneSpin: Spinner,
        private val toneIn: Spinner,
        private val dcsIn: Spinner,
        private val dcsRev: Switch
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
            editRepeaterRefreshTone(toneSpin, toneIn, dcsIn, dcsRev)
        }
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }
