/*
 * Handles a province spinner choice. It records the province, clears city and district, redraws
 * the dependent spinners, and then moves the latitude and longitude fields to the region's centre
 * through editRepeaterApplyRegionCenter. State is shared through Ref holders with the other region
 * listeners, so these writes are what they read next.
 */
package com.calledor.arpt.ui

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import com.calledor.arpt.data.WorldRegions
import kotlin.jvm.internal.Ref

internal class ProvinceSelectListener(
        private val provValues: ArrayList<String>,
        private val shownProv: Ref.ObjectRef<String>,
        private val wantProv: Ref.ObjectRef<String>,
        private val wantCity: Ref.ObjectRef<String>,
        private val wantDist: Ref.ObjectRef<String>,
        private val provLabels: ArrayList<String>,
        private val wr: WorldRegions,
        private val wantCountryCode: Ref.ObjectRef<String>,
        private val provSpin: Spinner,
        private val cityValues: ArrayList<String>,
        private val cityLabels: ArrayList<String>,
        private val citySpin: Spinner,
        private val shownCity: Ref.ObjectRef<String>,
        private val fieldsLocked: Ref.BooleanRef,
        private val distValues: ArrayList<String>,
        private val distSpin: Spinner,
        private val shownDist: Ref.ObjectRef<String>,
        private val distIn: EditText,
        private val ctx: android.content.Context,
        private val latIn: EditText,
        private val activity: MainActivity,
        private val lngIn: EditText
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
            // A position outside provValues maps to an empty province.
            val newVal = provValues.getOrElse(pos) { "" }
            // The choice is compared with shownProv, the value on screen, not wantProv, so an
            // event for the displayed province does nothing.
            if (newVal == shownProv.element) return
            wantProv.element = newVal
            wantCity.element = ""; wantDist.element = ""
            editRepeaterRenderRegion(provValues, provLabels, wr, wantCountryCode, provSpin, shownProv,
                cityValues, cityLabels, citySpin, shownCity, fieldsLocked,
                distValues, distSpin, shownDist, distIn, ctx,
                wantProv.element, wantCity.element, wantDist.element)
            // The centre is applied after the redraw, so it uses the province with the city and
            // district already cleared.
            editRepeaterApplyRegionCenter(wantProv, wantCity, wantDist, wr, wantCountryCode,
                latIn, activity, lngIn)
        }
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }
