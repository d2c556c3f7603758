package com.calledor.arpt.data

/**
 * 中继器归属所在的展示文本
 *   - CN  省 + 市：省=市时只显示一次（"北京"），其它"省 市"（"广东 汕尾"）
 *   - 非 CN  国家 + 省 + 市 + 区（去重，缺字段自动跳过）："泰国 芭提雅"、"美国 加州"
 */
object RegionText {
    fun formatRegion(rp: Repeater?): String {
        if (rp == null) return ""
        val cc = Repeater.countryCodeOf(rp)
        val prov = rp.province.trim()
        val city = rp.city.trim()
        if (cc == "CN") {
            if (prov.isEmpty()) return city
            if (city.isEmpty()) return prov
            return if (prov == city) prov else "$prov $city"
        }
        val parts = listOf(Repeater.countryOf(rp), prov, city, rp.district.trim())
            .filter { it.isNotEmpty() }.distinct()
        return parts.joinToString(separator = " ")
    }
}
