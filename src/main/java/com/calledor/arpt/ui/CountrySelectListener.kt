/*
 * Reacts to a country spinner choice by setting the wanted country, clearing province, city and
 * district, and redrawing the region spinners through editRepeaterRenderRegion. The state lives in
 * Ref holders shared with the province, city and district listeners, so each one sees the others'
 * writes. For any country other than CN, region data is loaded in the background, and the spinners
 * are redrawn when it arrives.
 */
package com.calledor.arpt.ui

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import com.calledor.arpt.data.WorldRegions
import com.calledor.arpt.net.Background
import kotlin.jvm.internal.Ref

internal class CountrySelectListener(
        private val countryCodes: ArrayList<String>,
        private val shownCountry: Ref.ObjectRef<String>,
        private val wantCountryCode: Ref.ObjectRef<String>,
        private val wantCountry: Ref.ObjectRef<String>,
        private val wr: WorldRegions,
        private val wantProv: Ref.ObjectRef<String>,
        private val wantCity: Ref.ObjectRef<String>,
        private val wantDist: Ref.ObjectRef<String>,
        private val provValues: ArrayList<String>,
        private val provLabels: ArrayList<String>,
        private val provSpin: Spinner,
        private val shownProv: Ref.ObjectRef<String>,
        private val cityValues: ArrayList<String>,
        private val cityLabels: ArrayList<String>,
        private val citySpin: Spinner,
        private val shownCity: Ref.ObjectRef<String>,
        private val fieldsLocked: Ref.BooleanRef,
        private val distValues: ArrayList<String>,
        private val distSpin: Spinner,
        private val shownDist: Ref.ObjectRef<String>,
        private val distIn: EditText,
        private val ctx: android.content.Context
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
            // A position outside countryCodes falls back to CN.
            val code = countryCodes.getOrElse(pos) { "CN" }
            // An event for the country already shown returns early, so province, city and district
            // are not wiped for a repeat of the same choice.
            if (code == shownCountry.element) return
            shownCountry.element = code
            wantCountryCode.element = code
            wantCountry.element = wr.displayName(code)
            // 切国家：重置省/市/区级
            wantProv.element = ""; wantCity.element = ""; wantDist.element = ""
            // This draws at once with the cleared selections, before any background data for the
            // country exists.
            editRepeaterRenderRegion(provValues, provLabels, wr, wantCountryCode, provSpin, shownProv,
                cityValues, cityLabels, citySpin, shownCity, fieldsLocked,
                distValues, distSpin, shownDist, distIn, ctx,
                wantProv.element, wantCity.element, wantDist.element)
            // CN is never loaded here; only other countries go through ensureCountry.
            if (code != "CN") {
                // 后台加载该国数据，完成时若仍选中该国则重绘
                Background.run({ wr.ensureCountry(code) }) { result ->
                    if (wantCountryCode.element != code) return@run
                    // A failed load counts as false, which leaves the spinners as first drawn.
                    if (result.getOrDefault(false)) {
                        // The redraw passes empty province, city and district, matching the values
                        // cleared above.
                        editRepeaterRenderRegion(provValues, provLabels, wr, wantCountryCode, provSpin,
                            shownProv, cityValues, cityLabels, citySpin, shownCity, fieldsLocked,
                            distValues, distSpin, shownDist, distIn, ctx,
                            "", "", "")
                    }
                }
            }
        }
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }
