/*
 * Serves the country list and each country's regions and cities, read from bundled JSON assets and
 * cached per instance under one lock. Every public lookup first normalizes the code by trimming
 * and uppercasing it, and all but isLoaded map a blank code to CN. China never touches the regions
 * asset: its provinces, cities and centers come from Regions and RegionCenters. Other countries go
 * through loadRegions, which parses the asset on first request and caches the result, so later
 * calls for that code read only memory. Display names follow I18n.language through langField.
 */
package com.calledor.arpt.data

import android.content.Context
import com.calledor.arpt.core.I18n
import com.calledor.arpt.core.Logx
import org.json.JSONObject
import java.util.Locale

/**
 * 统一的「国家 → 区域 → 城市」数据访问。
 *
 * - 国家：内置表 {@code countries.json}。
 * - 区域：中国用 [Regions] 简单表；其它国家用内置表 {@code world-regions.json}。
 *
 * 名称按当前界面语言（[I18n.language]：简体/繁体/英文）返回。
 */
class WorldRegions(private val context: Context) {

    data class City(val name: String, val lat: Double, val lng: Double)
    /**
     * name is the key that cities and centerOf match against, and lat and lng of 0.0 stand for an
     * unknown center.
     */
    data class Region(val name: String, val zh: String, val zhHant: String, val lat: Double, val lng: Double, val cities: List<City>)
    data class Country(val code: String, val zh: String, val zhHant: String, val en: String)

    /**
     * Guards both countries and regionCache, so parsing and cache checks never interleave across
     * threads.
     */
    private val lock = Any()
    private var countries: List<Country>? = null
    /**
     * Keyed by uppercase country code; an empty list is cached too, which marks that code as
     * already parsed.
     */
    private val regionCache = HashMap<String, List<Region>>()

    /**
     * countryName and regionLabel branch on these exact strings, so they must stay in step with
     * this mapping.
     */
    private fun langField(): String = when (I18n.language) {
        I18n.ZH_HANS -> "zh"
        I18n.ZH_HANT -> "zhHant"
        else -> "en"
    }

    /**
     * Falls back through the other languages. For example, Traditional Chinese with an empty
     * zhHant and a filled zh returns zh, and with both empty it returns en.
     */
    private fun countryName(c: Country): String = when (langField()) {
        "zh" -> c.zh.ifEmpty { c.en }
        "zhHant" -> c.zhHant.ifEmpty { c.zh.ifEmpty { c.en } }
        else -> c.en.ifEmpty { c.zh }
    }

    /** 内置国家表：code、zh、zhHant、en。 */
    fun countries(): List<Country> = synchronized(lock) {
        // Built once, on the first call. Whatever results, including the fallback list after a
        // failed read, is kept for the life of this instance.
        countries ?: run {
            val list = ArrayList<Country>(256)
            try {
                val text = context.assets.open("countries.json").bufferedReader().use { it.readText() }
                val arr = JSONObject(text).optJSONArray("countries")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        // Codes are normalized so they match the normalized lookup keys, and
                        // entries without a code are dropped; duplicate codes are kept, and name()
                        // finds the first.
                        val code = o.optString("code").trim().uppercase()
                        if (code.isEmpty()) {
                            continue
                        }
                        list.add(Country(code, o.optString("zh"), o.optString("zhHant"), o.optString("en")))
                    }
                }
            } catch (e: Throwable) {
                Logx.e("内置国家表读取失败：" + e.message)
            }
            // Also covers a file that parsed but had no usable entries.
            if (list.isEmpty()) {
                // 保底：资源缺失时至少保留中国。
                list.add(Country("CN", "中国", "中國", "China"))
            }
            countries = list
            list
        }
    }

    /** 国家选择器的 (code, 显示名)，按当前语言显示。 */
    fun countryOptions(): List<Pair<String, String>> = countries().map { it.code to countryName(it) }

    /** 取国家显示名（按当前语言）；未找到返回规范化后的代码。 */
    fun name(code: String): String {
        // For example, " us " becomes "US" and "" becomes "CN"; an unknown code such as "ZZ" is
        // returned as it is.
        val cc = code.trim().uppercase().ifEmpty { "CN" }
        return countries().firstOrNull { it.code == cc }?.let { countryName(it) } ?: cc
    }

    /**
     * 说明：
     * - 仅负责“展示国家名称”，不参与业务判断（业务判断统一用 code）。
     * - CN 固定显示“中国”，其它国家按 [name] 返回。
     */
    fun displayName(code: String): String {
        val cc = code.trim().uppercase().ifEmpty { "CN" }
        // Returns the Simplified name even when the interface is Traditional or English.
        if (cc == "CN") {
            return "中国"
        }
        return name(cc)
    }

    /** 从内置表解析某国区域；结果缓存。 */
    private fun loadRegions(cc: String): List<Region> {
        synchronized(lock) {
            // A cache hit returns early, so each code causes at most one read of the asset per
            // instance.
            regionCache[cc]?.let { return it }
            val out = ArrayList<Region>()
            try {
                val text = context.assets.open("world-regions.json").bufferedReader().use { it.readText() }
                val countryArr = JSONObject(text).optJSONArray("countries")
                if (countryArr != null) {
                    for (i in 0 until countryArr.length()) {
                        val o = countryArr.optJSONObject(i) ?: continue
                        // Only the first entry with a matching code is used; the break at the end
                        // of its loop stops the scan.
                        if (o.optString("code").trim().uppercase() != cc) {
                            continue
                        }
                        // A matching country with no regions array ends the scan and leaves an
                        // empty list.
                        val regions = o.optJSONArray("regions") ?: break
                        for (j in 0 until regions.length()) {
                            val r = regions.optJSONObject(j) ?: continue
                            val name = r.optString("name")
                            // Regions without a name are skipped because the name is the lookup
                            // key.
                            if (name.isEmpty()) {
                                continue
                            }
                            val cities = ArrayList<City>(32)
                            val cArr = r.optJSONArray("cities")
                            if (cArr != null) {
                                for (k in 0 until cArr.length()) {
                                    // 城市可为紧凑数组 ["name", lat, lng]，也可为对象 {name, lat, lng}。
                                    val arr = cArr.optJSONArray(k)
                                    if (arr != null) {
                                        val cityName = arr.optString(0)
                                        if (cityName.isNotEmpty()) {
                                            // Missing or non-numeric coordinates become 0.0, which
                                            // centerOf reads as unknown only at region level.
                                            cities.add(City(cityName, arr.optDouble(1, 0.0), arr.optDouble(2, 0.0)))
                                        }
                                    } else {
                                        val c = cArr.optJSONObject(k) ?: continue
                                        val cityName = c.optString("name")
                                        if (cityName.isNotEmpty()) {
                                            cities.add(City(cityName, c.optDouble("lat", 0.0), c.optDouble("lng", 0.0)))
                                        }
                                    }
                                }
                            }
                            out.add(
                                Region(
                                    name,
                                    r.optString("zh"),
                                    r.optString("zhHant"),
                                    r.optDouble("lat", 0.0),
                                    r.optDouble("lng", 0.0),
                                    cities,
                                ),
                            )
                        }
                        break
                    }
                }
            } catch (e: Throwable) {
                Logx.e("内置世界区域表读取失败（$cc）：" + e.message)
            }
            // Stored even when empty or after an exception, so a missing country is not parsed
            // again.
            regionCache[cc] = out
            return out
        }
    }

    /**
     * 说明（懒加载）：
     * - 只在真正需要某个国家时才解析内置世界区域表，并做缓存。
     * - 返回 [true]：该国家区域数据可用（中国，或非中国解析出区域）。
     * - 返回 [false]：该国家未内置区域数据。
     */
    fun ensureCountry(code: String): Boolean {
        // A blank code counts as China and returns true without loading anything.
        val cc = code.trim().uppercase().ifEmpty { "CN" }
        if (cc == "CN") {
            return true
        }
        // loadRegions 内带了缓存逻辑；空列表也算“解析过”，但返回 false。
        return loadRegions(cc).isNotEmpty()
    }

    /**
     * 说明：
     * - 仅判断“当前是否已缓存数据”，不触发解析。
     * - 中国默认可用；其它国家需要解析过才算加载完成。
     */
    fun isLoaded(code: String): Boolean {
        // Unlike the other lookups, a blank code is not turned into CN here, so it is checked as
        // the key "".
        val cc = code.trim().uppercase()
        if (cc == "CN") {
            return true
        }
        synchronized(lock) {
            return regionCache.containsKey(cc)
        }
    }

    /** 某国区域列表。中国用 [Regions]（普通省市），数据缺失时返回空。 */
    fun regions(code: String): List<Region> {
        val cc = code.trim().uppercase().ifEmpty { "CN" }
        if (cc == "CN") {
            // Built anew on each call, with the province name in all three name fields, zero
            // coordinates and no cities.
            return Regions.PROVINCES.map { Region(it, it, it, 0.0, 0.0, emptyList()) }
        }
        return loadRegions(cc)
    }

    /** 取区域显示名（按当前语言）。 */
    fun regionLabel(r: Region): String = when (langField()) {
        "zh" -> r.zh.ifEmpty { r.name }
        "zhHant" -> r.zhHant.ifEmpty { r.zh.ifEmpty { r.name } }
        else -> r.name
    }

    /** 指定区域下的城市列表。 */
    fun cities(code: String, region: String): List<City> {
        val cc = code.trim().uppercase().ifEmpty { "CN" }
        if (cc == "CN") {
            // Chinese cities carry no coordinates; their centers come from RegionCenters instead.
            return Regions.cities(region).map { City(it, 0.0, 0.0) }
        }
        // Matches the raw Region.name, not the localized label from regionLabel.
        return loadRegions(cc).firstOrNull { it.name == region }?.cities ?: emptyList()
    }

    /** 某区域 / 城市的中心点 `[lng, lat]`；无则 null（用于地图聚焦）。 */
    fun centerOf(code: String, region: String, city: String): DoubleArray? {
        val cc = code.trim().uppercase().ifEmpty { "CN" }
        if (cc == "CN") {
            // China is passed with an empty third argument.
            return RegionCenters.of(region, city, "")
        }
        val r = loadRegions(cc).firstOrNull { it.name == region } ?: return null
        if (city.isNotEmpty()) {
            // The result is in [lng, lat] order. A city that is not found falls through to the
            // region's own center.
            r.cities.firstOrNull { it.name == city }?.let { return doubleArrayOf(it.lng, it.lat) }
        }
        // A region center of (0, 0) means the center is unknown, so null is returned.
        if (r.lat == 0.0 && r.lng == 0.0) {
            return null
        }
        return doubleArrayOf(r.lng, r.lat)
    }
}
