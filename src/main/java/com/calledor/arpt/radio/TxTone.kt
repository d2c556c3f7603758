package com.calledor.arpt.radio

import com.calledor.arpt.core.Tones
import kotlin.math.floor

/** An asymmetric TX (发射亚音) tone independent of the RX (收信) one. */
data class TxTone(
    val type: String,        // "dcs"; anything else is CTCSS
    val hz: Double = 0.0,    // CTCSS, Hz (e.g. 88.5)
    val code: Int = 0,       // DCS 码
    val reverse: Boolean = false,
) {
    /** Tone 文本: "CTCSS 88.5 Hz" / "DCS …N" / "DCS …I". */
    fun text(): String = when (type) {
        "dcs" -> "DCS " + Tones.dcsText(code) + if (reverse) "I" else "N"
        else -> "CTCSS ${if (hz == floor(hz)) hz.toInt().toString() else hz.toString()} Hz"
    }
}
