/*
 * Tracks device location through Android's LocationManager and hands each accepted reading to one
 * listener as a Fix. start first seeds lastFix from the newer of the cached GPS and network
 * locations. It then registers one shared callback on every enabled provider and arms a 30-second
 * hint. Every reading goes through accept, which drops near-duplicates, cancels the pending hint
 * and posts onFix to the main thread. stop unregisters the callback and the hint; setManual stops
 * tracking and pins a zero-accuracy fix that the next real reading replaces.
 */
package com.calledor.arpt.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.calledor.arpt.core.Geo
import com.calledor.arpt.core.Logx
import com.calledor.arpt.core.permGranted

/**
 * 持续定位：按 highAccuracy 决定 GPS 与网络定位的优先顺序，
 * 启动时先用系统缓存的上次位置，也可由用户手动设置。
 */
class LocationTracker(private val context: Context) {

    /**
     * at defaults to the creation time and feeds the 15-second duplicate window in accept.
     */
    data class Fix(
        val lat: Double,
        val lng: Double,
        val accuracy: Double,   // 米；手动设置的点为 0
        val source: String,
        val at: Long = System.currentTimeMillis()
    ) {
        val isManual get() = accuracy == 0.0
    }

    interface Listener {
        fun onFix(fix: Fix)
        fun onStatus(text: String)
        fun onProblem(text: String)
    }

    var listener: Listener? = null

    /**
     * Set by accept and setManual; hintRunnable and accept read it to decide whether any fix
     * exists yet.
     */
    @Volatile var lastFix: Fix? = null
        private set

    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())

    private var highAccuracy = true

    private var running = false
    val isRunning get() = running

    fun hasPermission(): Boolean =
        context.permGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            context.permGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    @SuppressLint("MissingPermission")  // 入口处已经 hasPermission() 才会继续
    fun start(highAccuracy: Boolean): Boolean {
        if (!hasPermission()) {
            listener?.onProblem("没有定位权限：请在系统设置里允许「位置信息」")
            return false
        }
        // The flag is stored before the running check, so calling start again while running
        // updates it but does not reorder the providers already registered.
        this.highAccuracy = highAccuracy
        if (running) return true

        // 先把系统缓存的上次位置拿来用，取 GPS 与网络两者中较新的那个
        fun lastKnown(p: String) = runCatching { lm.getLastKnownLocation(p) }.getOrNull()
        // Example: a cached GPS fix with time 1000 and a network fix with time 2000 give the
        // network one, accepted with source CACHE. If neither exists, nothing is reported.
        listOf(lastKnown(LocationManager.GPS_PROVIDER),
               lastKnown(LocationManager.NETWORK_PROVIDER))
            .filterNotNull()
            .maxByOrNull { it.time }
            ?.let { accept(it, LocationSource.CACHE) }

        val providers = mutableListOf<String>()
        // The flag changes only the registration order and the status text; every enabled provider
        // is registered either way.
        if (highAccuracy) {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers += LocationManager.GPS_PROVIDER
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers += LocationManager.NETWORK_PROVIDER
        } else {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers += LocationManager.NETWORK_PROVIDER
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers += LocationManager.GPS_PROVIDER
        }
        if (providers.isEmpty()) {
            listener?.onProblem("系统里 GPS 与网络定位都不可用：请打开「位置信息」开关")
            return false
        }

        val err = runCatching {
            for (p in providers) {
                // 2 秒 / 2 米一次
                lm.requestLocationUpdates(p, 2000L, 2f, callback, Looper.getMainLooper())
            }
            // running becomes true only after every request succeeds, so after an exception it
            // stays false.
            running = true
            listener?.onStatus("定位中（${providers.joinToString(" + ") { label(it) }}）")
            Logx.i("开始定位：${providers.joinToString(" + ") { label(it) }}" +
                if (highAccuracy) "（高精度优先）" else "（网络定位优先）")
            // The hint is armed only on success; accept cancels it as soon as a fix arrives.
            handler.postDelayed(hintRunnable, 30_000)
        }.exceptionOrNull()
        if (err != null) {
            // Providers requested before the failure are removed, since stop() skips a tracker
            // that never ran.
            runCatching { lm.removeUpdates(callback) }
            listener?.onProblem("启动定位失败：${err.message}")
            return false
        }
        return true
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // This guard makes repeated calls harmless, but it also skips cleanup for a tracker that
        // never started.
        if (!running) return
        running = false
        handler.removeCallbacks(hintRunnable)
        runCatching { lm.removeUpdates(callback) }
        listener?.onStatus("定位已停止")
        Logx.i("已停止定位")
    }

    /** 用户在地图上点选 / 手动输入的位置 —— 室内收不到定位也能先定焦点 */
    fun setManual(lat: Double, lng: Double) {
        stop()
        val f = Fix(lat, lng, 0.0, LocationSource.MANUAL)
        lastFix = f
        listener?.onFix(f)
        Logx.i("已手动设置当前位置：${Geo.formatLatLng(lat, lng)}")
    }

    private val callback = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            accept(location, sourceOf(location))
        }

        @Deprecated("Android 29 起不再回调，保留是为了兼容旧系统")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {
            Logx.i("定位通道已启用：${label(provider)}")
        }

        override fun onProviderDisabled(provider: String) {
            Logx.w("定位通道被关闭：${label(provider)}（可在系统设置里打开）")
        }
    }

    private val hintRunnable = Runnable {
        // A cached fix accepted during start already counts, so the hint stays silent in that
        // case.
        if (running && lastFix == null) {
            val gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val netOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            listener?.onProblem(
                "还没有拿到位置（GPS ${if (gpsOn) "已开" else "未开"}，" +
                    "网络定位 ${if (netOn) "已开" else "未开"}）。" +
                    "室内请到窗边，或直接点地图任意位置手动设置当前位置"
            )
        }
    }

    // 与上一个点相比：精度没有明显变好、距离不超过 20 米、且相隔不到 15 秒，就不重复上报；
    // 手动设置的点总会被新的定位结果替换
    private fun accept(l: Location, source: String) {
        val f = Fix(l.latitude, l.longitude, l.accuracy.toDouble(), source)
        val prev = lastFix
        // Example: with a previous accuracy of 30 m, a new accuracy of 28 m is not below 25, so a
        // point 10 m away and 10 s later is dropped. A new accuracy of 20 m gets reported.
        val isDuplicate = prev != null && !prev.isManual && !(f.accuracy < prev.accuracy - 5) &&
            Geo.distanceM(prev.lat, prev.lng, f.lat, f.lng) <= 20 &&
            f.at - prev.at <= 15_000L
        if (isDuplicate) return
        lastFix = f
        handler.removeCallbacks(hintRunnable)
        // Posted instead of called directly, so the listener always receives fixes on the main
        // thread, even those accepted from start.
        handler.post { listener?.onFix(f) }
        Logx.d("定位更新：${Geo.formatLatLng(f.lat, f.lng)} 精度 ${f.accuracy.toInt()} 米（$source）")
    }

    /** 按 provider 名字判断这个点是怎么来的 */
    private fun sourceOf(l: Location): String = when {
        l.provider == LocationManager.GPS_PROVIDER -> LocationSource.GPS
        l.provider == LocationManager.NETWORK_PROVIDER -> LocationSource.NET
        l.provider == LocationManager.PASSIVE_PROVIDER -> LocationSource.PASSIVE
        else -> {
            Logx.d("未知定位 provider：${l.provider}")
            LocationSource.UNKNOWN
        }
    }

    /**
     * Used only for status and log text; names other than GPS and network pass through unchanged.
     */
    private fun label(p: String) = when (p) {
        LocationManager.GPS_PROVIDER -> "GPS"
        LocationManager.NETWORK_PROVIDER -> "网络定位"
        else -> p
    }
}
