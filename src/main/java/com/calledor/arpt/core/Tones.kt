/*
 * Holds the fixed CTCSS frequency table and DCS code table that the editor spinners and the radio
 * drivers index into. It also provides helpers that print a DCS code as three digits, snap any
 * frequency to the nearest table entry, and build a list label for a stored tone. describe builds
 * a TxTone and asks it for its text, so the label in lists matches what is sent to the radio.
 */
package com.calledor.arpt.core

import com.calledor.arpt.radio.TxTone
import kotlin.math.abs

/** 亚音码表：50 个标准 CTCSS 频率与 104 个标准 DCS 码。 */
object Tones {

    /** 标准 CTCSS 频率（Hz），升序。 */
    val CTCSS: List<Double> = listOf(
        67.0, 69.3, 71.9, 74.4, 77.0, 79.7, 82.5, 85.4, 88.5, 91.5, 94.8, 97.4, 100.0, 103.5,
        107.2, 110.9, 114.8, 118.8, 123.0, 127.3, 131.8, 136.5, 141.3, 146.2, 151.4, 156.7,
        159.8, 162.2, 165.5, 167.9, 171.3, 173.8, 177.3, 179.9, 183.5, 186.2, 189.9, 192.8,
        196.6, 199.5, 203.5, 206.5, 210.7, 218.1, 225.7, 229.1, 233.6, 241.8, 250.3, 254.1,
    )

    /** 标准 DCS 码，升序；八进制数字按十进制写（023 记作 23）。 */
    val DCS: List<Int> = listOf(
        23, 25, 26, 31, 32, 36, 43, 47, 51, 53, 54, 65, 71, 72, 73, 74, 114, 115, 116, 122, 125,
        131, 132, 134, 143, 145, 152, 155, 156, 162, 165, 172, 174, 205, 212, 223, 225, 226, 243,
        244, 245, 246, 251, 252, 255, 261, 263, 265, 266, 271, 274, 306, 311, 315, 325, 331, 332,
        343, 346, 351, 356, 364, 365, 371, 411, 412, 413, 423, 431, 432, 445, 446, 452, 454, 455,
        462, 464, 465, 466, 503, 506, 516, 523, 526, 532, 546, 565, 606, 612, 624, 627, 631, 632,
        654, 662, 664, 703, 712, 723, 731, 732, 734, 743, 754,
    )

    /** DCS 码的三位文本，如 23 → "023"。 */
    fun dcsText(code: Int): String = code.toString().padStart(3, '0')

    /** 最接近 [hz] 的 CTCSS 频率在 [CTCSS] 里的位置。 */
    fun toneIndex(hz: Double): Int = CTCSS.indices.minByOrNull { abs(CTCSS[it] - hz) } ?: 0

    /** 列表里的亚音文本，与 Radio.txTone / TxTone.text() 同一规则；没有亚音时为「无亚音」（按界面语言译出）。 */
    fun describe(toneType: String, tone: Double, dTone: Int, dToneRev: Boolean): String = when {
        // A "dcs" type with a zero or negative code gives null and falls through to the no-tone
        // label. It never falls back to the CTCSS branch, which is reached only when the type is
        // not "dcs" and the frequency is positive.
        toneType == "dcs" -> if (dTone > 0) TxTone("dcs", 0.0, dTone, dToneRev) else null
        tone > 0 -> TxTone("ctcss", tone)
        else -> null
    }?.text() ?: I18n.t("无亚音")
}
