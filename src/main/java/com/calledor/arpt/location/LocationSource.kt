package com.calledor.arpt.location

/**
 * 定位结果的来源标签，随每个 Fix 一起带出，用于状态显示与日志。
 */
object LocationSource {
    /** GPS 通道的定位结果 */
    const val GPS = "GPS 高精度"

    const val GPS_RETRY = "GPS 高精度（定时重试）"

    /** 网络通道（WiFi/基站）的定位结果 */
    const val NET = "网络定位（WiFi/基站）"

    const val NET_RELAX = "网络定位（放宽缓存）"

    /** 启动时复用系统缓存的上次位置 */
    const val CACHE = "上次缓存"

    /** 用户在地图上点选，或手动输入经纬度 */
    const val MANUAL = "手动设置"

    /** IP 定位；有城市名时附在括号里 */
    fun ipOf(city: String?) = "IP 定位（服务器${if (!city.isNullOrBlank()) "·$city" else ""}）"

    /** passive 通道的定位结果 */
    const val PASSIVE = "系统被动定位"

    /** 未知 provider 时的来源名，不冒充 GPS */
    const val UNKNOWN = "已定位"

    /** 默认通道 */
    const val DEFAULT = "默认通道"

    /**
     * All labels are Chinese display text; sourceOf in LocationTracker picks GPS, NET, PASSIVE or
     * UNKNOWN from the provider name.
     */
    const val WATCH = "持续跟踪"
}
