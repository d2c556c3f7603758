/*
 * Holds one channel record as an immutable data class and converts it to and from org.json
 * objects. fromJson fills defaults for missing keys and normalises the country code, while toJson
 * writes the stored fields back out. withDistance returns a copy carrying a runtime distance from
 * an anchor point. sameContent decides whether two records describe the same channel, comparing
 * the country code and district through the companion helpers so formatting differences do not
 * matter.
 */
package com.calledor.arpt.data

import com.calledor.arpt.core.Geo
import com.calledor.arpt.core.Tones
import org.json.JSONException
import org.json.JSONObject

/**
 * 一条信道的全部属性。
 * [distanceM] 是运行期计算值（米），平时为 NaN。
 */
data class Repeater(
    val id: String,
    val name: String = "",
    val callsign: String = "",
    val rxFreq: Double = 0.0,     // MHz
    val txFreq: Double = 0.0,     // MHz
    val toneType: String = "ctcss",
    val tone: Double = 0.0,       // CTCSS 频率 Hz
    val dTone: Int = 0,           // DTCS 编码
    val dToneRev: Boolean = false,
    val country: String = "",         // UI 显示的国家名
    val countryCode: String = "CN",   // 国家代码（如 "CN"）
    val province: String = "",
    val city: String = "",
    val district: String = "",        // 区；自由文本
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val mode: String = "FM",
    val disabled: Boolean = false,
    val verified: Boolean = false,
    val updatedAt: String = "",
    val distanceM: Double = Double.NaN,
) {
    /** CTCSS/DTCS 文本。 */
    val toneText: String get() = Tones.describe(toneType, tone, dTone, dToneRev)

    /** 收发偏差 MHz。 */
    val offsetMHz: Double get() = txFreq - rxFreq

    /** 显示名称，名称空时回退 id。 */
    val channelName: String get() = name.ifBlank { id }

    /** 返回带距离的新实例（非法坐标为 NaN）。 */
    fun withDistance(anchorLat: Double, anchorLng: Double): Repeater {
        // Coordinates that Geo.isValid rejects get NaN instead of a measured distance, so the
        // result always comes from a fresh copy and the receiver is never changed.
        if (!Geo.isValid(lat, lng)) return copy(distanceM = Double.NaN)
        // The anchor is passed as the first point and this record's coordinates as the second.
        return copy(distanceM = Geo.distanceM(anchorLat, anchorLng, lat, lng))
    }

    /** 序列化为 JSON（与 fromJson 对称）。 */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        // distanceM is never written, so a round trip through fromJson resets it to NaN; a blank
        // id is also replaced with a time-based "lp-" id on reading.
        put("id", id)
        put("name", name)
        put("callsign", callsign)
        put("rxFreq", rxFreq)
        put("txFreq", txFreq)
        put("toneType", toneType)
        put("tone", tone)
        put("dTone", dTone)
        put("dToneRev", dToneRev)
        put("country", country)
        // The code is written exactly as stored, and fromJson trims, upper-cases and defaults it
        // to "CN" on the way back in.
        put("countryCode", countryCode)
        put("province", province)
        put("city", city)
        put("district", district)
        put("lat", lat)
        put("lng", lng)
        put("mode", mode)
        put("disabled", disabled)
        // This is written as a boolean, but fromJson also accepts the integer 1 as verified.
        put("verified", verified)
        put("updatedAt", updatedAt)
    }

    /** 「同内容」判定：区分大小写精确匹配关键字段，经纬度容差 500m。 */
    fun sameContent(other: Repeater): Boolean =
        callsign == other.callsign
            && kotlin.math.abs(rxFreq - other.rxFreq) < 1e-6
            && kotlin.math.abs(txFreq - other.txFreq) < 1e-6
            && toneType == other.toneType
            && kotlin.math.abs(tone - other.tone) < 1e-6
            && dTone == other.dTone
            && dToneRev == other.dToneRev
            && countryCodeOf(this) == countryCodeOf(other)
            && province == other.province
            && city == other.city
            && districtOf(this) == districtOf(other)
            && mode == other.mode
            && Geo.distanceM(lat, lng, other.lat, other.lng) <= 500.0

    /**
     * These helpers normalise the same way fromJson does, and sameContent compares through them.
     * A blank code and " cn " both become "CN", and districts that differ only in outer spaces
     * match.
     */
    companion object {
        /** 国家代码（去空白/大写，空 → "CN"）。 */
        fun countryCodeOf(r: Repeater): String =
            r.countryCode.trim().uppercase().ifEmpty { "CN" }
        /** 国家（UI 显示）：有 country 用它；否则国内按「中国」、国外按其代码。 */
        fun countryOf(r: Repeater): String =
            r.country.trim().ifEmpty {
                // This runs only when country is blank after trimming, so an explicit display name
                // always wins over the code.
                val c = countryCodeOf(r)
                // For example, a blank code normalises to "CN" and shows "中国", while " jp " shows
                // "JP".
                if (c == "CN") "中国" else c
            }
        /** 区（去空白，无则空串）。 */
        fun districtOf(r: Repeater): String = r.district.trim()

        /** 从 JSON 对象解析（缺字段走默认）。 */
        fun fromJson(o: JSONObject): Repeater = Repeater(
            id = o.optString("id").ifBlank { "lp-${System.currentTimeMillis()}" },
            name = o.optString("name"),
            callsign = o.optString("callsign"),
            rxFreq = o.optDouble("rxFreq", 0.0),
            txFreq = o.optDouble("txFreq", 0.0),
            toneType = o.optString("toneType", "ctcss"),
            tone = o.optDouble("tone", 0.0),
            dTone = o.optInt("dTone", 0),
            dToneRev = o.optBoolean("dToneRev", false),
            country = o.optString("country"),
            countryCode = o.optString("countryCode").trim().uppercase().ifEmpty { "CN" },
            province = o.optString("province"),
            city = o.optString("city"),
            district = o.optString("district"),
            lat = o.optDouble("lat", 0.0),
            lng = o.optDouble("lng", 0.0),
            mode = o.optString("mode", "FM"),
            disabled = o.optBoolean("disabled", false),
            verified = o.optInt("verified", 0) == 1 || o.optBoolean("verified", false),
            updatedAt = o.optString("updatedAt"),
        )
    }
}
