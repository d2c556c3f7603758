/*
 * Drives a Kenwood-style radio with text PC commands that are logged and sent over the Transport.
 * programRepeater queues a frequency step, a tone-off step and an optional CTCSS or DCS step as
 * lambdas for sequence, so no command is sent until sequence calls each one.
 */
package com.calledor.arpt.radio

import com.calledor.arpt.core.Future
import com.calledor.arpt.core.Logx
import com.calledor.arpt.core.Num
import com.calledor.arpt.core.Tones
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.Settings
import java.io.IOException
import java.util.Locale

/**
 * 建伍 PC 命令驱动：
 *  · 频率   FA<11 位，单位 Hz>
 *  · 接收亚音 CT 0|1|2       （0 关 /1 亚音 /2 数字亚音）
 *  · 亚音值 TN <index>
 *  · 数字亚音：DT <3位编号>，编号为 DCS 码在 Tones.DCS 列表里的位置。
 * 每条命令以 \r\n 结尾。
 *
 * 差频方向 / 大小不经 PC 命令下发，需在电台菜单里设定，见 [programRepeater] 的警告行。
 */
class KenwoodRadio(
    transport: Transport,
    settings: Settings,
    def: RadioDef
) : Radio(transport, settings, def) {

    private fun cmd(text: String): Future<Unit> {
        Logx.i("[${def.name}] $text")
        return sendText("$text\r\n")
    }

    override fun identify(): Future<String?> {
        Logx.i("[${def.name}] 发送识别命令 ID")
        // No reply is read; the result is always the configured def.name, not an ID reported by
        // the radio.
        return cmd("ID").thenApply { def.name }
    }

    /** 频率（Hz）。 */
    private fun setFrequency(hz: Long): Future<Unit> {
        // Zero-padded to eleven digits, so 145500000 Hz becomes FA00145500000.
        val freq = String.format(Locale.US, "%011d", hz)
        Logx.i("[${def.name}] 设置频率 ${String.format(Locale.US, "%.4f", hz / 1_000_000.0)} MHz（FA$freq）")
        return cmd("FA$freq")
    }

    /** 关闭接收亚音：CT 0。 */
    override fun setRxToneOff(): Future<Unit> {
        Logx.i("[${def.name}] 关闭接收亚音（CT 0）")
        return cmd("CT 0")
    }

    /** 传统亚音：TN index，然后接收解码置 CT 1。 */
    private fun setTone(hz: Double): Future<Unit> {
        val idx = Tones.toneIndex(hz)
        Logx.i("[${def.name}] 设置亚音 $hz Hz（音调号 $idx）")
        // thenCompose sends CT 1 only after the TN send has completed, so decoding is switched on
        // after the tone is chosen.
        return cmd("TN $idx").thenCompose { cmd("CT 1") }
    }

    /**
     * 数字亚音：DT <3 位码表索引>，然后接收解码置 CT 2。
     * 该索引就是 DCS 码在 Tones.DCS 列表里的位置；码不在表内时返回失败。
     */
    private fun setDcs(tone: TxTone): Future<Unit> {
        val idx = Tones.DCS.indexOf(tone.code)
        if (idx < 0) {
            Logx.w("[${def.name}] 未知 DCS 码 ${Tones.dcsText(tone.code)}，无法下发")
            return failed(IOException("未知 DCS 码 ${Tones.dcsText(tone.code)}"))
        }
        // Three digits, so list position 7 becomes DT 007.
        val no = String.format(Locale.US, "%03d", idx)
        Logx.i("[${def.name}] 设置数字亚音 DCS ${Tones.dcsText(tone.code)}（编号 $no）")
        return cmd("DT $no").thenCompose { cmd("CT 2") }
    }

    override fun programRepeater(rp: Repeater): Future<Unit> {
        val tone = txTone(rp)
        logProgram(rp, tone)

        // 仅设频率与亚音；差频方向 / 大小需在电台菜单里手工设定。
        val list = mutableListOf<() -> Future<Unit>>()
        list += { setFrequency(mhzToHz(rp.rxFreq)) }
        // Sent before any tone step, so an earlier tone is cleared even when the repeater has
        // none.
        list += { setRxToneOff() }
        if (tone != null) {
            // Any type other than dcs is treated as a CTCSS tone in Hz.
            list += { if (tone.type == "dcs") setDcs(tone) else setTone(tone.hz) }
        }

        Logx.w("[${def.name}] 提示：差频方向/大小请在电台菜单里设定（本机型 PC 命令未覆盖）")

        return sequence(list)
    }

    private fun hex(bytes: ByteArray) = Num.toHex(bytes)
}
