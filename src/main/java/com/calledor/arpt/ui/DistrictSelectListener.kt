/*
 * Handles a district spinner choice by storing the district and recentring the coordinate fields.
 * This is the lowest level, so there are no dependent spinners to redraw.
 */
package com.calledor.arpt.ui

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import com.calledor.arpt.data.WorldRegions
import kotlin.jvm.internal.Ref

internal class DistrictSelectListener(
        private val distValues: ArrayList<String>,
        private val shownDist: Ref.ObjectRef<String>,
        private val wantDist: Ref.ObjectRef<String>,
        private val wantProv: Ref.ObjectRef<String>,
        private val wantCity: Ref.ObjectRef<String>,
        private val wr: WorldRegions,
        private val wantCountryCode: Ref.ObjectRef<String>,
        private val latIn: EditText,
        private val activity: MainActivity,
        private val lngIn: EditText
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
            // A position outside distValues maps to an empty district.
            val newVal = distValues.getOrElse(pos) { "" }
            // Selecting the district already shown does nothing, so the coordinate fields are not
            // reset to the centre again.
            if (newVal == shownDist.element) return
            shownDist.element = newVal
            wantDist.element = newVal
            editRepeaterApplyRegionCenter(wantProv, wantCity, wantDist, wr, wantCountryCode,
                latIn, activity, lngIn)
        }
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }
