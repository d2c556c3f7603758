/*
 * Handles a city spinner choice. It stores the city and keeps the district only if it still
 * belongs to that city in the CN table. It then redraws the region spinners and recentres the
 * coordinate fields. Unlike the province listener, it does not always clear the district.
 */
package com.calledor.arpt.ui

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import com.calledor.arpt.data.Regions
import com.calledor.arpt.data.WorldRegions
import kotlin.jvm.internal.Ref

internal class CitySelectListener(
        private val cityValues: ArrayList<String>,
        private val shownCity: Ref.ObjectRef<String>,
        private val wantCity: Ref.ObjectRef<String>,
        private val wantProv: Ref.ObjectRef<String>,
        private val wantDist: Ref.ObjectRef<String>,
        private val wantCountryCode: Ref.ObjectRef<String>,
        private val provValues: ArrayList<String>,
        private val provLabels: ArrayList<String>,
        private val wr: WorldRegions,
        private val provSpin: Spinner,
        private val shownProv: Ref.ObjectRef<String>,
        private val cityLabels: ArrayList<String>,
        private val citySpin: Spinner,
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
            // A position outside cityValues maps to an empty city.
            val newVal = cityValues.getOrElse(pos) { "" }
            if (newVal == shownCity.element) return
            wantCity.element = newVal
            // 若当前区级不属于新城市，清空
            if (editRepeaterIsCNNow(wantCountryCode) &&
                wantDist.element !in Regions.districts(wantProv.element, wantCity.element)) {
                wantDist.element = ""
            }
            editRepeaterRenderRegion(provValues, provLabels, wr, wantCountryCode, provSpin, shownProv,
                cityValues, cityLabels, citySpin, shownCity, fieldsLocked,
                distValues, distSpin, shownDist, distIn, ctx,
                wantProv.element, wantCity.element,
                if (editRepeaterIsCNNow(wantCountryCode)) wantDist.element else "")
            // Recentring runs after the district decision above, so it uses either the kept
            // district or the cleared one.
            editRepeaterApplyRegionCenter(wantProv, wantCity, wantDist, wr, wantCountryCode,
                latIn, activity, lngIn)
        }
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }
