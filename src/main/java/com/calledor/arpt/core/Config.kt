package com.calledor.arpt.core

/**
 * 应用级常量：
 *   - SERVER_BASE：中继数据的服务器根地址；
 *   - PATH_REPEATERS：服务器上中继数据的相对路径；
 *   - 两个用户贡献端点：contrib.php / report.php；
 *   - 「检查更新」的版本码 / APK 地址挂在同一站点根下。
 */
object Config {
    const val SERVER_BASE = "https://repeater-server.example/arpt"
    const val PATH_REPEATERS = "data/repeaters.json"
    const val PATH_CONTRIB = "contrib.php"
    const val PATH_REPORT = "report.php"

    // 「检查更新」用的版本码文件 / APK 包地址——都在 SERVER_BASE 所在站点根下的 download/ 目录里。
    val UPDATE_CODE_URL: String
    val UPDATE_APK_URL: String

    init {
        // 站点根：协议 + 主机部分，去掉 SERVER_BASE 的路径
        val siteRoot = run {
            val i = SERVER_BASE.indexOf("://").let { if (it < 0) 0 else it + 3 }
            val j = SERVER_BASE.indexOf('/', i)
            if (j < 0) SERVER_BASE else SERVER_BASE.substring(0, j)
        }
        UPDATE_CODE_URL = "$siteRoot/download/ver_arpt.txt"
        UPDATE_APK_URL = "$siteRoot/download/ARPT.apk"
    }
}
