/*
 * Provides pure functions for great-circle distance, display strings for distance, frequency and
 * coordinates, and a coordinate sanity check. It also converts between latitude/longitude and Web
 * Mercator pixel coordinates at a fractional zoom. The forward and inverse tile functions are
 * paired, and both use a world size of 256·2^zoom pixels.
 */
package com.calledor.arpt.core

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 地理 / 格式工具：Haversine 距离、地图瓦片世界坐标、米/千米 & MHz 格式化、坐标合法性。
 */
object Geo {

    private const val EARTH_R = 6_371_000.0

    /** Haversine 球面距离（米）。 */
    fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dp = Math.toRadians(lat2 - lat1); val dl = Math.toRadians(lng2 - lng1)
        val a = sin(dp / 2) * sin(dp / 2) +
                cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        // Uses the mean Earth radius; for example, one degree of latitude gives about 111,195 m.
        return EARTH_R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** 米 / 千米格式化：<1000 m 显整数+“米”，≥1000 m 显一位小数+“km”。 */
    fun formatDistance(meters: Double): String {
        // NaN and negative distances show a dash. Because the check runs before rounding, 999.6 m
        // shows "1000 米", while 1000 m shows "1.0 km".
        if (meters.isNaN() || meters < 0) return "—"
        return if (meters < 1000) "${meters.roundToInt()} ${I18n.t("米")}"
               else "%.1f km".format(Locale.US, meters / 1000)
    }

    /** 频率格式化（MHz）。 */
    fun formatFreq(mhz: Double): String = "%.4f".format(Locale.US, mhz)

    /** 经纬度六位小数显示。 */
    fun formatLatLng(lat: Double, lng: Double): String =
        String.format(Locale.US, "纬度 %.6f  经度 %.6f", lat, lng)

    /** 坐标合法性：范围内且不是 (0,0)。 */
    fun isValid(lat: Double, lng: Double): Boolean {
        if (lat.isNaN() || lng.isNaN()) return false
        if (abs(lat) > 90 || abs(lng) > 180) return false
        // Exactly (0,0) is rejected even though it lies inside the valid range.
        if (lat == 0.0 && lng == 0.0) return false
        return true
    }

    // ------------------------------------------------------------------
    //  瓦片世界坐标（Web 墨卡托，256 像素瓦片）
    // ------------------------------------------------------------------

    fun lonToWorldX(lng: Double, zoom: Double): Double =
        (lng + 180.0) / 360.0 * (256.0 * 2.0.pow(zoom))

    fun latToWorldY(lat: Double, zoom: Double): Double {
        val n = 256.0 * 2.0.pow(zoom)
        // Clamping to about ±85.0511° keeps the Mercator value finite and maps those latitudes to
        // the top and bottom edges (y=0 and y=n) of the square world.
        val clampedLat = lat.coerceIn(-85.05112878, 85.05112878)
        val rad = Math.toRadians(clampedLat)
        return (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0 * n
    }

    fun worldXToLng(x: Double, zoom: Double): Double {
        val n = 256.0 * 2.0.pow(zoom)
        return x / n * 360.0 - 180.0
    }

    fun worldYToLat(y: Double, zoom: Double): Double {
        val n = 256.0 * 2.0.pow(zoom)
        val t = 1.0 - 2.0 * y / n
        return Math.toDegrees(atan2(sinh(PI * t), 1.0))
    }
}
