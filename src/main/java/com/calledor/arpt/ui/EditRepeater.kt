/*
 * Builds the dialog for adding or editing a repeater in code: name and frequency fields, mode and
 * tone spinners, a country/province/city/district picker, coordinates and switches. On save it
 * turns the controls into a Repeater, validates it and writes it to the store. The region picker
 * shares mutable Ref boxes between the dialog, the listener objects and a background callback:
 * "want" values hold the chosen region, and "shown" values record what was last rendered.
 * editRepeaterRenderRegion refills the three lower dropdowns and locks them while a country's data
 * is not loaded; a background ensureCountry call then renders them again.
 * editRepeaterApplyRegionCenter moves the coordinate fields and the map to the chosen area's
 * center.
 */
package com.calledor.arpt.ui

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import com.calledor.arpt.ArptApp
import com.calledor.arpt.core.I18n
import com.calledor.arpt.core.Tones
import com.calledor.arpt.data.RegionCenters
import com.calledor.arpt.data.Regions
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.RepeaterInput
import com.calledor.arpt.data.WorldRegions
import com.calledor.arpt.net.Background
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Built-in mode choices; a stored mode outside this list is appended in the dialog so it can still
 * be selected.
 */
private val MODES = listOf("FM", "NFM", "AM", "DMR")

/** 新增（rp 为 null）或编辑一台中继台的对话框。 */
internal fun showRepeaterEditor(activity: MainActivity, rp: Repeater?) {
    val ctx: Context = activity
    val wr = ArptApp.worldRegions
    val box = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(16f), activity.dp(8f), activity.dp(16f), activity.dp(8f))
    }
    // Adds a label and then the input to box, so the order of calls is the layout order. The
    // decimal flag allows a sign and a decimal point.
    fun field(label: String, hint: String, value: String, decimal: Boolean = false): EditText {
        box.addView(Ui.label(ctx, label))
        return Ui.input(ctx, hint).apply {
            setText(value)
            if (decimal) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            box.addView(this)
        }
    }
    // Null, zero and NaN all show as an empty field rather than "0.0" or "NaN".
    fun num(v: Double?) = if (v == null || v == 0.0 || v.isNaN()) "" else v.toString()
    val nameIn = field("名称", "中继台名称", rp?.name ?: "")
    val callIn = field("呼号", "呼号（可空）", rp?.callsign ?: "")
    val rxIn = field("下行频率 RX（MHz）", "例：439.4600", num(rp?.rxFreq), decimal = true)
    val txIn = field("上行频率 TX（MHz）", "例：434.4600", num(rp?.txFreq), decimal = true)

    box.addView(Ui.label(ctx, "模式"))
    // Example: a stored mode "USB" gives the list FM, NFM, AM, DMR, USB.
    val modes = MODES + listOfNotNull(rp?.mode?.takeIf { it.isNotBlank() && it !in MODES })
    // A stored mode that can't be found (index −1) falls back to position 0, FM.
    val modeSpin = activity.spinner(modes).apply { setSelection(modes.indexOf(rp?.mode ?: "FM").coerceAtLeast(0)) }
    box.addView(modeSpin)

    // 亚音：无 / CTCSS / DCS
    box.addView(Ui.label(ctx, "亚音"))
    // Positions 0, 1 and 2 are read back on save as no tone, CTCSS and DCS.
    val toneSpin = activity.spinner(listOf("无亚音", "CTCSS", "DCS"))
    val toneIn = activity.spinner(Tones.CTCSS.map { "$it Hz" })
    val dcsIn = activity.spinner(Tones.DCS.map { Tones.dcsText(it) })
    val dcsRev = Ui.switchRow(ctx, "DCS 反相（I）", rp?.dToneRev ?: false) {}
    when {
        // DCS is chosen when the type is "dcs" with a positive code; a code not in the table
        // selects the first entry. Otherwise a positive tone selects the nearest CTCSS entry, and
        // anything else stays at no tone.
        rp != null && rp.toneType == "dcs" && rp.dTone > 0 -> {
            toneSpin.setSelection(2); dcsIn.setSelection(Tones.DCS.indexOf(rp.dTone).coerceAtLeast(0))
        }
        rp != null && rp.tone > 0 -> { toneSpin.setSelection(1); toneIn.setSelection(Tones.toneIndex(rp.tone)) }
    }
    box.addView(toneSpin); box.addView(toneIn); box.addView(dcsIn); box.addView(dcsRev)
    // Applies the initial visibility for the preselected tone type.
    editRepeaterRefreshTone(toneSpin, toneIn, dcsIn, dcsRev)
    toneSpin.onItemSelectedListener = ToneSelectListener(toneSpin, toneIn, dcsIn, dcsRev)

    // 国家 → 省/州 → 市 → 区县（CN 为下拉，其它国家区县为手填）
    val wantCountryCode = Ref.ObjectRef<String>().apply { element = rp?.let { Repeater.countryCodeOf(it) } ?: "CN" }
    val wantCountry = Ref.ObjectRef<String>().apply { element = rp?.let { Repeater.countryOf(it) } ?: wr.displayName("CN") }
    val wantProv = Ref.ObjectRef<String>().apply { element = rp?.province ?: "" }
    val wantCity = Ref.ObjectRef<String>().apply { element = rp?.city ?: "" }
    val wantDist = Ref.ObjectRef<String>().apply { element = rp?.let { Repeater.districtOf(it) } ?: "" }
    // Starts equal to the wanted country code, the same code the country spinner is set to below.
    val shownCountry = Ref.ObjectRef<String>().apply { element = wantCountryCode.element }
    val shownProv = Ref.ObjectRef<String>().apply { element = "" }
    val shownCity = Ref.ObjectRef<String>().apply { element = "" }
    val shownDist = Ref.ObjectRef<String>().apply { element = "" }
    val fieldsLocked = Ref.BooleanRef()
    val provValues = ArrayList<String>(); val provLabels = ArrayList<String>()
    val cityValues = ArrayList<String>(); val cityLabels = ArrayList<String>()
    val distValues = ArrayList<String>()
    val options = wr.countryOptions()
    val countryCodes = ArrayList(options.map { it.first })
    // A stored country code missing from the options list is appended so it can still be selected;
    // its label falls back to the raw code.
    if (wantCountryCode.element !in countryCodes) countryCodes.add(wantCountryCode.element)
    box.addView(Ui.label(ctx, "国家 / 地区"))
    val countrySpin = Spinner(ctx).apply {
        adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, countryCodes.map { c -> options.firstOrNull { it.first == c }?.second ?: c })
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // The index is looked up after any append, so the code is always found.
        setSelection(countryCodes.indexOf(wantCountryCode.element))
    }
    box.addView(countrySpin)
    box.addView(Ui.label(ctx, "省 / 州 · 城市 · 区县"))
    val provSpin = Spinner(ctx); val citySpin = Spinner(ctx); val distSpin = Spinner(ctx)
    val distIn = Ui.input(ctx, "区县（手填，可空）")
    box.addView(provSpin); box.addView(citySpin); box.addView(distSpin); box.addView(distIn)

    val latIn = field("纬度", "例：39.904200", num(rp?.lat), decimal = true)
    val lngIn = field("经度", "例：116.407400", num(rp?.lng), decimal = true)
    // lateinit because the button handlers refer to dialog before it exists; they run only after
    // it is shown.
    lateinit var dialog: AlertDialog
    box.addView(Ui.row(ctx).apply {
        addView(Ui.button(ctx, "用当前位置").apply {
            setOnClickListener {
                // lastFix stays null until a position has been received.
                val f = activity.engine.lastFix
                if (f == null) activity.toast("还没有当前位置：先开始定位或在地图上点选")
                else { latIn.setText(fmt(f.lat)); lngIn.setText(fmt(f.lng)) }
            }
        })
        addView(Ui.button(ctx, "地图拾取坐标").apply {
            setOnClickListener {
                // hide rather than dismiss keeps the dialog and its field values, so the map
                // callback can fill the coordinates and show it again.
                dialog.hide()
                activity.pickOnMap { la, ln -> latIn.setText(fmt(la)); lngIn.setText(fmt(ln)); dialog.show() }
            }
        })
    })
    val disabledSw = Ui.switchRow(ctx, "停用", rp?.disabled ?: false) {}
    val verifiedSw = Ui.switchRow(ctx, "已核实", rp?.verified ?: false) {}
    box.addView(disabledSw); box.addView(verifiedSw)
    // Hidden until validation fails.
    val error = Ui.hint(ctx, "").apply { setTextColor(0xFFC0392B.toInt()); visibility = View.GONE }
    box.addView(error)

    // The first render uses the stored values. If the country's data isn't loaded, the dropdowns
    // come up disabled with only the placeholder and the stored values.
    editRepeaterRenderRegion(provValues, provLabels, wr, wantCountryCode, provSpin, shownProv,
        cityValues, cityLabels, citySpin, shownCity, fieldsLocked, distValues, distSpin, shownDist, distIn, ctx,
        wantProv.element, wantCity.element, wantDist.element)
    if (fieldsLocked.element) {
        val code = wantCountryCode.element
        // Loads the country off the main path. It renders again only if the user hasn't switched
        // country meanwhile, and it re-reads the current wanted values.
        Background.run({ wr.ensureCountry(code) }) {
            if (wantCountryCode.element == code) editRepeaterRenderRegion(provValues, provLabels, wr, wantCountryCode, provSpin,
                shownProv, cityValues, cityLabels, citySpin, shownCity, fieldsLocked, distValues, distSpin, shownDist, distIn,
                ctx, wantProv.element, wantCity.element, wantDist.element)
        }
    }
    countrySpin.onItemSelectedListener = CountrySelectListener(countryCodes, shownCountry, wantCountryCode, wantCountry, wr,
        wantProv, wantCity, wantDist, provValues, provLabels, provSpin, shownProv, cityValues, cityLabels, citySpin,
        shownCity, fieldsLocked, distValues, distSpin, shownDist, distIn, ctx)
    provSpin.onItemSelectedListener = ProvinceSelectListener(provValues, shownProv, wantProv, wantCity, wantDist, provLabels,
        wr, wantCountryCode, provSpin, cityValues, cityLabels, citySpin, shownCity, fieldsLocked, distValues, distSpin,
        shownDist, distIn, ctx, latIn, activity, lngIn)
    citySpin.onItemSelectedListener = CitySelectListener(cityValues, shownCity, wantCity, wantProv, wantDist, wantCountryCode,
        provValues, provLabels, wr, provSpin, shownProv, cityLabels, citySpin, fieldsLocked, distValues, distSpin, shownDist,
        distIn, ctx, latIn, activity, lngIn)
    distSpin.onItemSelectedListener = DistrictSelectListener(distValues, shownDist, wantDist, wantProv, wantCity, wr,
        wantCountryCode, latIn, activity, lngIn)
    distIn.addTextChangedListener(DistrictTextWatcher(wantDist, wantCountryCode))

    // The button row goes into box before the dialog exists and is filled afterwards, because its
    // handlers refer to dialog.
    val buttons = Ui.row(ctx)
    box.addView(buttons)
    dialog = AlertDialog.Builder(ctx).setTitle(I18n.t(if (rp == null) "新增中继台" else "编辑中继台"))
        .setView(Ui.scroll(ctx, box)).create()
    buttons.addView(Ui.button(ctx, "保存", primary = true).apply {
        setOnClickListener {
            val type = toneSpin.selectedItemPosition
            // New records get id "". Text that doesn't parse as a number becomes NaN, not 0, and
            // is passed to validate. With no tone selected, the record gets type "ctcss" with tone
            // 0.0, which describe shows as no tone.
            val rec = Repeater(
                id = rp?.id ?: "",
                name = nameIn.text.toString().trim(),
                callsign = callIn.text.toString().trim(),
                rxFreq = rxIn.text.toString().toDoubleOrNull() ?: Double.NaN,
                txFreq = txIn.text.toString().toDoubleOrNull() ?: Double.NaN,
                toneType = if (type == 2) "dcs" else "ctcss",
                tone = if (type == 1) Tones.CTCSS[toneIn.selectedItemPosition] else 0.0,
                dTone = if (type == 2) Tones.DCS[dcsIn.selectedItemPosition] else 0,
                dToneRev = type == 2 && dcsRev.isChecked,
                country = wantCountry.element,
                countryCode = wantCountryCode.element,
                province = wantProv.element,
                city = wantCity.element,
                district = wantDist.element,
                lat = latIn.text.toString().toDoubleOrNull() ?: Double.NaN,
                lng = lngIn.text.toString().toDoubleOrNull() ?: Double.NaN,
                mode = modes[modeSpin.selectedItemPosition.coerceAtLeast(0)],
                disabled = disabledSw.isChecked,
                verified = verifiedSw.isChecked,
                updatedAt = rp?.updatedAt ?: "",
            )
            // A non-empty message stops the save and leaves the dialog open with the error shown.
            val msg = RepeaterInput.validate(rec)
            if (msg.isNotEmpty()) {
                error.text = msg; error.visibility = View.VISIBLE
                activity.toast(msg)
                return@setOnClickListener
            }
            // rp decides between adding a new record and updating the existing one.
            if (rp == null) ArptApp.store.add(rec) else ArptApp.store.update(rec)
            dialog.dismiss()
            activity.toast("已保存：${rec.name}")
        }
    })
    // Delete appears only when editing, and it asks for confirmation before removing the record by
    // id.
    if (rp != null) buttons.addView(Ui.button(ctx, "删除").apply {
        setOnClickListener {
            AlertDialog.Builder(ctx).setMessage(I18n.t("确定删除「${rp.channelName}」吗？"))
                .setPositiveButton(I18n.t("删除")) { _, _ ->
                    ArptApp.store.remove(rp.id)
                    dialog.dismiss()
                    activity.toast("已删除：${rp.channelName}")
                }
                .setNegativeButton(I18n.t("取消"), null).show()
        }
    })
    buttons.addView(Ui.button(ctx, "取消").apply { setOnClickListener { dialog.dismiss() } })
    dialog.show()
}

/**
 * Six decimal places with a dot separator, the format the coordinate fields are filled with.
 */
private fun fmt(v: Double) = String.format(Locale.US, "%.6f", v)

/** 亚音类型切换：只显示当前类型要用的控件。 */
internal fun editRepeaterRefreshTone(toneSpin: Spinner, toneIn: Spinner, dcsIn: Spinner, dcsRev: Switch) {
    // The spinner position picks which tone controls are visible: 1 shows the CTCSS list, and 2
    // shows the DCS code and inversion switch.
    val type = toneSpin.selectedItemPosition
    toneIn.visibility = if (type == 1) View.VISIBLE else View.GONE
    dcsIn.visibility = if (type == 2) View.VISIBLE else View.GONE
    dcsRev.visibility = if (type == 2) View.VISIBLE else View.GONE
}

/** 当前所选国家是否为中国（空代码按中国）。 */
internal fun editRepeaterIsCNNow(wantCountryCode: Ref.ObjectRef<String>): Boolean =
    wantCountryCode.element.trim().uppercase().ifEmpty { "CN" } == "CN"

/**
 * 按所选国家重绘省 / 市 / 区县三级：填列表、选中想要的值、记下显示中的值。
 * 该国区域数据尚未加载时 fieldsLocked 为真，三级下拉禁用。
 */
internal fun editRepeaterRenderRegion(
    provValues: ArrayList<String>, provLabels: ArrayList<String>, wr: WorldRegions,
    wantCountryCode: Ref.ObjectRef<String>, provSpin: Spinner, shownProv: Ref.ObjectRef<String>,
    cityValues: ArrayList<String>, cityLabels: ArrayList<String>, citySpin: Spinner, shownCity: Ref.ObjectRef<String>,
    fieldsLocked: Ref.BooleanRef, distValues: ArrayList<String>, distSpin: Spinner, shownDist: Ref.ObjectRef<String>,
    distIn: EditText, ctx: Context, prov: String, city: String, dist: String,
) {
    val cc = wantCountryCode.element
    // A blank country code counts as CN.
    val cn = editRepeaterIsCNNow(wantCountryCode)
    fieldsLocked.element = !wr.isLoaded(cc)
    // values and labels are parallel lists with a "" placeholder at position 0, so a spinner
    // position p maps to values[p].
    fun fill(values: ArrayList<String>, labels: ArrayList<String>, first: String, items: List<Pair<String, String>>, want: String) {
        values.clear(); labels.clear()
        values.add(""); labels.add(I18n.t(first))
        for ((v, l) in items) { values.add(v); labels.add(l) }
        // 数据表里没有的旧值也保留，免得编辑时丢掉
        if (want.isNotEmpty() && want !in values) { values.add(want); labels.add(want) }
    }
    // When locked, only the placeholder and any stored value are offered.
    val regions = if (fieldsLocked.element) emptyList() else wr.regions(cc)
    fill(provValues, provLabels, "（选择省 / 州）", regions.map { it.name to wr.regionLabel(it) }, prov)
    // Cities need a province. Districts come from Regions only for CN and only once a city is set.
    val cities = if (prov.isEmpty() || fieldsLocked.element) emptyList() else wr.cities(cc, prov)
    fill(cityValues, cityLabels, "（选择城市）", cities.map { it.name to it.name }, city)
    val dists = if (cn && city.isNotEmpty()) Regions.districts(prov, city) else emptyList()
    val distLabels = ArrayList<String>()
    // Outside CN, "" is passed so no stored district is appended to the dropdown; the district is
    // typed into distIn instead.
    fill(distValues, distLabels, "（选择区县，可空）", dists.map { it to it }, if (cn) dist else "")
    for ((spin, labels) in listOf(provSpin to provLabels, citySpin to cityLabels, distSpin to distLabels)) {
        // Each adapter gets a copy of the labels, because fill clears and refills the same shared
        // lists on the next render.
        spin.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, ArrayList(labels))
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        Ui.setEnabled(spin, !fieldsLocked.element)
    }
    // 先记下显示值再选中：选中回调里与显示值相同的事件不再重绘
    shownProv.element = prov; provSpin.setSelection(provValues.indexOf(prov).coerceAtLeast(0))
    shownCity.element = city; citySpin.setSelection(cityValues.indexOf(city).coerceAtLeast(0))
    // A value that can't be found selects position 0, the placeholder.
    shownDist.element = if (cn) dist else ""; distSpin.setSelection(distValues.indexOf(dist).coerceAtLeast(0))
    // CN picks the district from a dropdown; other countries type it into a text field.
    distSpin.visibility = if (cn) View.VISIBLE else View.GONE
    distIn.visibility = if (cn) View.GONE else View.VISIBLE
    // The text is rewritten only when it differs, so the district watcher doesn't get a redundant
    // change.
    if (!cn && distIn.text.toString().trim() != dist) distIn.setText(dist)
}

/** 把经纬度输入框与地图移到所选区域的中心（CN 精确到区县，其它国家到城市）。 */
internal fun editRepeaterApplyRegionCenter(
    wantProv: Ref.ObjectRef<String>, wantCity: Ref.ObjectRef<String>, wantDist: Ref.ObjectRef<String>,
    wr: WorldRegions, wantCountryCode: Ref.ObjectRef<String>, latIn: EditText, activity: MainActivity, lngIn: EditText,
) {
    // c is read as [lng, lat]: c[1] goes to latitude and c[0] to longitude. CN looks up a center
    // down to district level, other countries down to city level.
    val c = if (editRepeaterIsCNNow(wantCountryCode)) RegionCenters.of(wantProv.element, wantCity.element, wantDist.element)
        else wr.centerOf(wantCountryCode.element, wantProv.element, wantCity.element)
    // When no center is known, the fields and the map stay as they are.
    if (c == null) return
    latIn.setText(fmt(c[1])); lngIn.setText(fmt(c[0]))
    // Keeps the current zoom and triggers the map's onMoved callback.
    activity.map.setCenter(c[1], c[0])
}
