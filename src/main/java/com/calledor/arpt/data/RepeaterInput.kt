/*
 * Checks a repeater form in a fixed order and returns only the first blocking message, with an
 * empty string meaning every check passed.
 */
package com.calledor.arpt.data

import com.calledor.arpt.core.Geo

/**
 * 中继台表单校验。
 * 返回首条阻断错误文案；空串 = 通过。
 */
object RepeaterInput {
    fun validate(rec: Repeater): String {
        if (rec.name.isBlank()) return "请填写中继台名称"
        // Writing the check as a negated comparison also rejects NaN, because NaN > 0 is false.
        if (!(rec.rxFreq > 0)) return "请填写有效的下行频率 RX（MHz）"
        if (!(rec.txFreq > 0)) return "请填写有效的上行频率 TX（MHz）"
        // A blank code also counts as China, so province and city are then required.
        val isChina = Repeater.countryCodeOf(rec) == "CN"
        if (isChina) {
            if (rec.province.isBlank()) return "请选择省份"
            if (rec.city.isBlank()) return "请选择地市"
        }
        // The NaN check runs before the range checks because NaN fails every comparison and would
        // otherwise pass them.
        if (rec.lat.isNaN() || rec.lng.isNaN()) return "请填写经纬度（手填，或点地图拾取 / 用当前位置）"
        if (rec.lat < -90 || rec.lat > 90) return "纬度要在 -90 ~ 90 之间"
        if (rec.lng < -180 || rec.lng > 180) return "经度要在 -180 ~ 180 之间"
        if (!Geo.isValid(rec.lat, rec.lng)) {
            return "坐标无效（0,0）：请手填，或点「地图拾取坐标」"
        }
        return ""
    }
}
