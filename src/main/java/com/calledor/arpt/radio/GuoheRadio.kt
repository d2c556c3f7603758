/*
 * Drives a radio over a serial Transport using binary frames: four 0xA5 bytes, a length byte, a
 * command, data and a CRC over everything from the length byte on. onData rebuilds frames from the
 * incoming bytes, checks their CRC and hands status replies to the single pending identify through
 * the shared awaiting Future. identify gives that Future a 1500 ms timeout. programRepeater sends
 * a fixed sequence of setting commands with delays in between, and setTone maps the wanted tone
 * onto the radio's own CTCSS index table.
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
import kotlin.math.abs

/**
 * 国赫（PMR-171 / Q900）串口控制协议：
 *
 *   A5 A5 A5 A5 <LEN> <CMD> <DATA> <CRC_H> <CRC_L>
 *
 * LEN = DATA 长度 + 3；CRC 为 CRC-16/CCITT-FALSE，覆盖 LEN 到 DATA 末字节，高字节在前。
 *   0x1B 选 VFO（0=A）   0x09 A、B 频率（各 4 字节 Hz）   0x0A A、B 模式（6=NFM）
 *   0x1C 异频（A 收 B 发）  0x26 亚音 [TX 序号][RX 序号]，0=关   0x0B 状态查询
 * 设置命令由电台原样回显；协议没有 DCS 命令。
 */
class GuoheRadio(
    transport: Transport,
    settings: Settings,
    def: RadioDef,
) : Radio(transport, settings, def) {

    /**
     * Guards rxBuffer during the append-and-parse loop in onData.
     */
    private val lock = Any()
    private val rxBuffer = ArrayList<Byte>(64)
    /**
     * Holds at most one pending status request; a new identify replaces it, and onData or the
     * timeout clears it.
     */
    @Volatile private var awaiting: Future<ByteArray>? = null

    private fun frame(cmd: Int, data: ByteArray): ByteArray {
        // Example: a status query with empty data gives LEN=3 and body [03, 0B]. The frame is A5
        // A5 A5 A5 03 0B CRC_H CRC_L, 8 bytes in all.
        val body = byteArrayOf((data.size + 3).toByte(), cmd.toByte()) + data
        return HEAD + body + Num.intBE(Num.crc16CcittFalse(body).toLong(), 2)
    }

    private fun sendCmd(cmd: Int, data: ByteArray, label: String): Future<Unit> {
        val f = frame(cmd, data)
        Logx.i("[${def.name}] $label  ${Num.toHex(f, "")}")
        return send(f)
    }

    // 帧缓冲：按 A5 A5 A5 A5 重新同步，CRC 不对的只丢一个字节再找；只交出状态应答。
    override fun onData(bytes: ByteArray) {
        Logx.i("[${def.name}] RX ← ${Num.toHex(bytes)}")
        val frames = ArrayList<ByteArray>()
        synchronized(lock) {
            for (b in bytes) rxBuffer.add(b)
            while (true) {
                // Finds the first index where four 0xA5 bytes start. The range is empty when fewer
                // than 4 bytes are buffered, so start is null.
                val start = (0..rxBuffer.size - 4).firstOrNull { i -> (0..3).all { rxBuffer[i + it] == A5 } }
                if (start == null) {
                    // 只留尾部 3 字节（可能是帧头的前半）
                    if (rxBuffer.size > 3) rxBuffer.subList(0, rxBuffer.size - 3).clear()
                    break
                }
                // Drops any noise before the frame head.
                rxBuffer.subList(0, start).clear()
                // The length byte at index 4 is needed before the frame size is known.
                if (rxBuffer.size < 5) break
                // 4 head bytes + 1 length byte + LEN; for example, LEN=3 gives total=8.
                val total = 5 + (rxBuffer[4].toInt() and 0xFF)
                if (rxBuffer.size < total) break
                val fr = rxBuffer.subList(0, total).toByteArray()
                // The CRC covers total−6 bytes from index 4, that is, from the length byte to the
                // last data byte. In an 8-byte frame those are the length and command bytes.
                val crc = Num.crc16CcittFalse(fr, 4, total - 6)
                // total ≥ 8 rejects frames with LEN below 3. On a mismatch only one byte is
                // dropped, so a real head inside a damaged frame is still found on the next pass.
                if (total >= 8 && crc == ((fr[total - 2].toInt() and 0xFF) shl 8 or (fr[total - 1].toInt() and 0xFF))) {
                    frames.add(fr); rxBuffer.subList(0, total).clear()
                } else rxBuffer.removeAt(0)
            }
        }
        for (fr in frames) {
            // Only status replies of at least 32 bytes are used; echoes of setting commands are
            // ignored.
            if (fr[5].toInt() != CMD_STATUS || fr.size < 32) continue
            // awaiting is cleared before completing, so a second status frame in the same burst
            // cannot complete the Future again.
            awaiting?.let { awaiting = null; it.complete(fr) }
        }
    }

    /** 状态查询 0x0B，回报「型号 · VFO A 频率 模式」。 */
    override fun identify(): Future<String?> {
        Logx.i("[${def.name}] 查询电台状态")
        // 先登记等待再发送，免得漏掉很快的应答。
        val wait = Future<ByteArray>(); awaiting = wait
        // The timer fails the wait only if it is still the pending one, so an old timer cannot
        // cancel a later identify.
        Proto.delay(1500).thenRun {
            if (awaiting === wait) {
                awaiting = null
                wait.completeExceptionally(IOException("等待电台状态应答超时（1500ms）"))
            }
        }
        // thenCompose waits for the reply only after the send finishes; the earlier registration
        // catches a reply that arrives before that.
        return sendCmd(CMD_STATUS, ByteArray(0), "状态查询").thenCompose { wait }.thenApply { f ->
            // DATA 从下标 6 起：1 模式 A，3..6 VFO A 频率（大端 Hz）
            val hz = (9..12).fold(0L) { a, i -> (a shl 8) or (f[i].toLong() and 0xFF) }
            // The mode byte indexes MODES (6 gives NFM); values outside the list show "?".
            val text = "${def.name} · VFO A ${mhz(hz)} MHz ${MODES.getOrElse(f[7].toInt()) { "?" }}"
            Logx.i("[${def.name}] 识别成功：$text")
            text
        }
    }

    /** 发射亚音：0x26 [TX 序号][RX 序号=0]；DCS 没有命令，只记警告、亚音关闭。 */
    private fun setTone(tone: TxTone?): Future<Unit> {
        if (tone?.type == "dcs")
            Logx.w("[${def.name}] 本机型控制协议没有 DCS 命令，DCS ${Tones.dcsText(tone.code)}" +
                "${if (tone.reverse) "I" else "N"} 未下发，请在电台菜单里设定；亚音先关闭")
        // Index 0 means off, for no tone or for DCS. Otherwise it is the 1-based position of the
        // nearest entry in the radio's 55-entry sorted table. Example: 88.5 Hz is entry 8 (all
        // five extra values are higher), so 9 is sent.
        val idx = if (tone == null || tone.type == "dcs") 0
            else CTCSS.indices.minByOrNull { abs(CTCSS[it] - tone.hz) }!! + 1
        // The second byte, 0, leaves the receive tone off.
        return sendCmd(CMD_TONE, byteArrayOf(idx.toByte(), 0),
            if (idx == 0) "亚音 关闭" else "发射亚音 ${CTCSS[idx - 1]} Hz（序号 $idx）/ 接收亚音 关闭")
    }

    // 选 A → 频率 A=RX、B=TX → 模式 NFM/NFM → 异频 → 亚音，步间隔 150ms，不等回显。
    override fun programRepeater(rp: Repeater): Future<Unit> {
        val rx = mhzToHz(rp.rxFreq)
        val tx = mhzToHz(rp.txFreq)
        val tone = txTone(rp)
        logProgram(rp, tone)
        // Compared in Hz after conversion; equal receive and transmit frequencies turn split mode
        // off.
        val split = rx != tx
        // Steps are stored as lambdas, so nothing is sent here; sequence calls them in order.
        val steps = ArrayList<() -> Future<*>>()
        steps += { sendCmd(CMD_VFO, byteArrayOf(0), "选择 VFO A") }
        steps += { delay(STEP_MS) }
        steps += { sendCmd(CMD_FREQ, Num.intBE(rx, 4) + Num.intBE(tx, 4), "频率 A(RX) ${mhz(rx)} / B(TX) ${mhz(tx)} MHz") }
        steps += { delay(STEP_MS) }
        steps += { sendCmd(CMD_MODE, byteArrayOf(MODE_NFM, MODE_NFM), "模式 NFM / NFM") }
        steps += { delay(STEP_MS) }
        // Split value 1 makes VFO A receive and VFO B transmit, matching the frequencies set
        // earlier.
        steps += { sendCmd(CMD_SPLIT, byteArrayOf(if (split) 1 else 0), if (split) "异频 开（A 收 / B 发）" else "异频 关") }
        steps += { delay(STEP_MS) }
        steps += { setTone(tone) }
        return sequence(steps)
    }

    /**
     * Locale.US keeps a dot in the log text; for example, 439460000 Hz becomes "439.4600".
     */
    private fun mhz(hz: Long) = String.format(Locale.US, "%.4f", hz / 1_000_000.0)

    companion object {
        private const val A5 = 0xA5.toByte()
        private val HEAD = byteArrayOf(A5, A5, A5, A5)
        private const val CMD_FREQ = 0x09
        private const val CMD_MODE = 0x0A
        private const val CMD_STATUS = 0x0B
        private const val CMD_VFO = 0x1B
        private const val CMD_SPLIT = 0x1C
        private const val CMD_TONE = 0x26
        private const val MODE_NFM: Byte = 6
        private const val STEP_MS = 150L
        // List position equals the mode byte the radio reports.
        private val MODES = listOf("USB", "LSB", "CWR", "CWL", "AM", "WFM", "NFM", "DIGI", "PKT")
        /** 电台的亚音序号表（1 起）：标准 50 个再加 150.0、213.8、221.3、237.1、245.5。 */
        private val CTCSS = (Tones.CTCSS + listOf(150.0, 213.8, 221.3, 237.1, 245.5)).sorted()
    }
}
