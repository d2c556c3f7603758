/*
 * Drives the radio over a framed byte protocol. Each command is a two-byte type plus a body;
 * buildPacket wraps it with a header, length, checksum and trailer, masks the middle bytes with
 * XOR, and hands it to send. Incoming bytes collect in rxBuffer, and onData cuts them into frames,
 * unmasks them and completes the one Future that awaitFrame left waiting. programRepeater runs its
 * steps through sequence: first ensureCmds, so identify can set newCmds from the firmware string,
 * then mode, frequencies, receive tone and transmit tone. Each step looks up its type bytes with
 * cmd in the table that newCmds selects.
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
 * 全昇（Quansheng）电台；按固件版本自适应命令集：
 *
 *   - ≥ v1.0.17（新固件）：新命令集，含「接收亚音」命令。
 *   - < v1.0.17（旧固件）：旧命令集，没有「接收亚音」命令；接收亚音需在电台菜单设为 OFF（R_CTCS / R_DCS）。
 *
 * 首次写频前先读一次固件版本、按版本选命令集。
 */
class QuanshengRadio(
    transport: Transport,
    settings: Settings,
    def: RadioDef
) : Radio(transport, settings, def) {

    companion object {
        /** 从此版本起的固件用新命令集。 */
        private const val FW_NEW_CMDS = "1.0.17"
        /**
         * Sent as the value for "no tone" by clearTxTone, setRxToneOff and toneCode when hz <= 0,
         * and by setDcs when a code cannot be mapped.
         */
        private const val TONE_OFF = 99

        /**
         * Used only as the body of the firmware-version request in identify.
         */
        private val SESS_TIMESTAMP = byteArrayOf(0x46, 0x9C.toByte(), 0x6F, 0x64)
        /**
         * Kept outside both command maps, so the version query uses the same type bytes whichever
         * command set is active.
         */
        private val CMD_GET_FW_VER = byteArrayOf(0x14, 0x05)

        /** 新固件命令（>= v1.0.17）。 */
        private val CMDS_NEW = mapOf(
            "rxFreq" to byteArrayOf(0x97.toByte(), 0x99.toByte()),
            "txFreq" to byteArrayOf(0x96.toByte(), 0x99.toByte()),
            "mode" to byteArrayOf(0x95.toByte(), 0x99.toByte()),
            "monitor" to byteArrayOf(0x93.toByte(), 0x99.toByte()),
            "txTone" to byteArrayOf(0x98.toByte(), 0x99.toByte()),
            "rxTone" to byteArrayOf(0x99.toByte(), 0x99.toByte())
        )

        /** 旧固件命令（< v1.0.17）。 */
        private val CMDS_LEGACY = mapOf(
            "rxFreq" to byteArrayOf(0x88.toByte(), 0x88.toByte()),
            "txFreq" to byteArrayOf(0x77.toByte(), 0x77.toByte()),
            "mode" to byteArrayOf(0x66.toByte(), 0x66.toByte()),
            "monitor" to byteArrayOf(0x55.toByte(), 0x55.toByte()),
            "txTone" to byteArrayOf(0x99.toByte(), 0x99.toByte())
        )

        /**
         * Applied cyclically from packet index 4 onward with key index (i - 4) % 16, in
         * buildPacket to mask and in onData to unmask.
         */
        private val XOR = intArrayOf(
            0x16, 0x6C, 0x14, 0xE6, 0x2E, 0x91, 0x0D, 0x40, 0x21, 0x35, 0xD5,
            0x40, 0x13, 0x03, 0xE9, 0x80
        )

        /** DCS 选项表（低 8 位）；下标 >= 64 的选项另加 0x100。 */
        private val DCS_OPTIONS_LOW = intArrayOf(
            0x13, 0x15, 0x16, 0x19, 0x1A, 0x1E, 0x23, 0x27, 0x29, 0x2B, 0x2C, 0x35, 0x39, 0x3A, 0x3B, 0x3C, 0x4C,
            0x4D, 0x4E, 0x52, 0x55, 0x59, 0x5A, 0x5C, 0x63, 0x65, 0x6A, 0x6D, 0x6E, 0x72, 0x75, 0x7A, 0x7C, 0x85,
            0x8A, 0x93, 0x95, 0x96, 0xA3, 0xA4, 0xA5, 0xA6, 0xA9, 0xAA, 0xAD, 0xB1, 0xB3, 0xB5, 0xB6, 0xB9, 0xBC,
            0xC6, 0xC9, 0xCD, 0xD5, 0xD9, 0xDA, 0xE3, 0xE6, 0xE9, 0xEE, 0xF4, 0xF5, 0xF9, 0x09, 0x0A, 0x0B, 0x13,
            0x19, 0x1A, 0x25, 0x26, 0x2A, 0x2C, 0x2D, 0x32, 0x34, 0x35, 0x36, 0x43, 0x46, 0x4E, 0x53, 0x56, 0x5A,
            0x66, 0x75, 0x86, 0x8A, 0x94, 0x97, 0x99, 0x9A, 0xAC, 0xB2, 0xB4, 0xC3, 0xCA, 0xD3, 0xD9, 0xDA, 0xDC,
            0xE3, 0xEC
        )
    }

    /**
     * Guards rxBuffer while onData appends bytes and cuts frames.
     */
    private val lock = Any()
    /**
     * Holds raw bytes not yet cut into a frame, so a frame split across several onData calls is
     * joined here.
     */
    private val rxBuffer = ArrayList<Byte>(256)
    /**
     * Only one wait can be pending; onData completes whatever Future is stored here and clears it.
     */
    private var awaitingFrame: Future<ByteArray>? = null

    /** 选命令集：固件 >= v1.0.17 为 true，早于则为 false；未知时默认为 true。 */
    @Volatile private var newCmds: Boolean = true

    /**
     * Set before the first automatic identify, so a failed or blank reply is not retried on every
     * programRepeater call.
     */
    @Volatile private var fwChecked: Boolean = false

    /** 最近一次从电台读到的非空固件版本。 */
    @Volatile private var fwVersion: String? = null

    /** 最近一次身份识别读到的固件串；未识别时为 null。 */
    var lastIdentify: String? = null
        private set

    /**
     * Example with a 4-byte body: inner is 8 bytes (type 2, length little-endian 2, body 4) and
     * out is 16 bytes: AB CD, inner size 8 little-endian, inner, checksum little-endian, DC BA.
     */
    private fun buildPacket(type: ByteArray, body: ByteArray): ByteArray {
        val inner = ByteArray(4 + body.size)
        type.copyInto(inner); inner[2] = (body.size and 0xFF).toByte()
        inner[3] = ((body.size shr 8) and 0xFF).toByte(); body.copyInto(inner, 4)
        // The checksum is taken over inner before masking.
        val crc = Num.crc16Xmodem(inner)
        val out = ByteArray(8 + body.size + 4)
        out[0] = 0xAB.toByte(); out[1] = 0xCD.toByte()
        out[2] = (inner.size and 0xFF).toByte(); out[3] = ((inner.size shr 8) and 0xFF).toByte()
        inner.copyInto(out, 4)
        out[4 + inner.size] = (crc and 0xFF).toByte(); out[5 + inner.size] = ((crc shr 8) and 0xFF).toByte()
        out[6 + inner.size] = 0xDC.toByte(); out[7 + inner.size] = 0xBA.toByte()
        // Masks out[4] through out[size - 3], which covers inner and the checksum; the first four
        // bytes and the DC BA trailer stay plain so onData can find frame edges in the raw stream.
        for (i in 4 until out.size - 2) out[i] = (out[i].toInt() xor XOR[(i - 4) % XOR.size]).toByte()
        return out
    }

    private fun sendCmd(type: ByteArray, body: ByteArray, label: String): Future<Unit> {
        val pkt = buildPacket(type, body)
        Logx.i("[${def.name}] $label  ${Num.toHex(pkt, "")}")
        return send(pkt)
    }

    /**
     * Appends the bytes, then repeatedly takes the span from the first AB CD through the next DC
     * BA as one frame. Completion happens after the lock is released.
     */
    override fun onData(bytes: ByteArray) {
        Logx.i("[${def.name}] RX ← ${Num.toHex(bytes, "")}")
        val completed = mutableListOf<ByteArray>()
        synchronized(lock) {
            for (b in bytes) rxBuffer.add(b)
            while (true) {
                var start = -1
                for (i in 0 until rxBuffer.size - 1) {
                    if (rxBuffer[i] == 0xAB.toByte() && rxBuffer[i + 1] == 0xCD.toByte()) {
                        start = i; break
                    }
                }
                if (start < 0) {
                    // 只保留尾部 1 字节（可能是包头前半），其余全部丢弃，防止死垃圾堆积
                    while (rxBuffer.size > 1) rxBuffer.removeAt(0)
                    break
                }
                var end = -1
                // Stopping at size - 2 keeps i + 1 in range. With too few bytes the loop is empty
                // and end stays -1.
                val searchTo = rxBuffer.size - 2
                // This scans forward, so the frame runs to the first DC BA after its header and a
                // second frame in the same chunk stays separate.
                for (i in start + 2..searchTo) {
                    if (rxBuffer[i] == 0xDC.toByte() && rxBuffer[i + 1] == 0xBA.toByte()) {
                        end = i + 2; break
                    }
                }
                // The frame is incomplete, so everything stays in rxBuffer, including any stray
                // bytes before start, until more data arrives.
                if (end < 0) break
                val pkt = rxBuffer.subList(start, end).toByteArray()
                val plain = pkt.copyOf()
                // Uses the same range and key as buildPacket, so plain[4..5] is the type,
                // plain[6..7] the body length and the body starts at index 8.
                for (i in 4 until pkt.size - 2) plain[i] = (pkt[i].toInt() xor XOR[(i - 4) % XOR.size]).toByte()
                completed.add(plain)
                // Clearing from 0 rather than from start also drops any stray bytes before the
                // header.
                rxBuffer.subList(0, end).clear()
            }
        }
        // When one chunk completes several frames, only the last one reaches the waiter; the
        // earlier ones are dropped.
        awaitingFrame?.let { if (completed.isNotEmpty()) { awaitingFrame = null; it.complete(completed.last()) } }
    }

    /**
     * After timeoutMs the Future fails with IOException, but only if it is still the registered
     * one; a frame that arrived earlier has already cleared it.
     */
    private fun awaitFrame(timeoutMs: Int): Future<ByteArray> {
        val f = Future<ByteArray>(); awaitingFrame = f
        Proto.delay(timeoutMs.toLong()).thenRun {
            if (awaitingFrame === f) {
                awaitingFrame = null
                f.completeExceptionally(IOException("等待电台应答超时（${timeoutMs}ms）"))
            }
        }
        return f
    }

    /**
     * A name missing from the active table yields an empty type array; "rxTone" exists only in
     * CMDS_NEW.
     */
    private fun cmd(name: String): ByteArray {
        val table = if (newCmds) CMDS_NEW else CMDS_LEGACY
        return table[name] ?: byteArrayOf()
    }

    /**
     * Compares the first three digit groups as numbers, treating missing groups as 0. Example:
     * "v1.0.9" against "1.0.17" gives 1 = 1, 0 = 0, 9 < 17, so false; "1.0.17" itself gives true.
     */
    private fun verAtLeast(ver: String?, min: String): Boolean {
        val a = Regex("\\d+").findAll(ver ?: "").map { it.value.toIntOrNull() ?: 0 }.toList()
        val b = Regex("\\d+").findAll(min).map { it.value.toIntOrNull() ?: 0 }.toList()
        if (a.isEmpty()) return true // 解析不了时保守：按新固件
        for (i in 0..2) {
            val x = if (i in a.indices) a[i] else 0
            val y = if (i in b.indices) b[i] else 0
            if (x != y) return x > y
        }
        return true
    }

    /** 查询固件版本（读 + 自适应命令集）。发送 CMD_GET_FW_VER 并等待响应。 */
    override fun identify(): Future<String?> {
        Logx.i("[${def.name}] 查询固件版本")
        // The wait is registered before the request is sent, so a reply that arrives quickly is
        // not lost.
        val wait = awaitFrame(1500)
        return sendCmd(CMD_GET_FW_VER, SESS_TIMESTAMP, "固件版本请求").thenCompose { wait }.thenApply { frame ->
            if (frame.size < 9) return@thenApply null
            val sb = StringBuilder()
            // Reads each byte from index 8 as one char until the first zero byte or the end of the
            // frame.
            for (idx in 8 until frame.size) { val ch = frame[idx].toInt() and 0xFF; if (ch == 0) break; sb.append(ch.toChar()) }
            val raw = sb.toString()
            lastIdentify = raw
            // A blank string leaves fwVersion and newCmds as they were, so the default new command
            // set stays.
            if (raw.isNotBlank()) {
                fwVersion = raw
                newCmds = verAtLeast(raw, FW_NEW_CMDS) // >= v1.0.17 用新命令
                Logx.i("[${def.name}] 固件版本：$raw" + (if (newCmds) "" else "（早于 v${FW_NEW_CMDS}：用旧命令集，接收亚音需在电台菜单手动关）"))
            }
            raw
        }
    }

    /** 首次写频前自动查一次固件版本（确保选对命令集）；已查过就直接放行。 */
    private fun ensureCmds(): Future<Unit> {
        // handle turns a failed or timed-out identify into success, so programming continues with
        // the current newCmds.
        if (fwVersion != null || fwChecked) return Future.completedFuture(Unit)
        fwChecked = true
        Logx.i("[${def.name}] 未查询过固件版本，先自动识别一次（决定用哪套命令）")
        return identify().handle { _, _ -> Unit }
    }

    /**
     * The label divides Hz by one million, for example 145500000 becomes "145.5000"; the frequency
     * body is the 8-byte result of Num.intLE.
     */
    private fun setDownFreq(hz: Long): Future<Unit> { val label = String.format(Locale.US, "%.4f", hz / 1_000_000.0); return sendCmd(cmd("rxFreq"), Num.intLE(hz, 8), "下行频率 $label MHz") }
    private fun setUpFreq(hz: Long): Future<Unit> { val label = String.format(Locale.US, "%.4f", hz / 1_000_000.0); return sendCmd(cmd("txFreq"), Num.intLE(hz, 8), "上行频率 $label MHz") }

    /**
     * Sends the char code as two bytes, low byte first; 'F' becomes 0x46 0x00.
     */
    private fun setMode(ch: Char): Future<Unit> { return sendCmd(cmd("mode"), byteArrayOf((ch.code and 0xFF).toByte(), ((ch.code shr 8) and 0xFF).toByte()), "模式 $ch") }

    /** 发射侧 CTCSS：按码表下标发送 4 字节。 */
    private fun setTone(hz: Double): Future<Unit> { val code = toneCode(hz); return sendCmd(cmd("txTone"), Num.intLE(code.toLong(), 4), "发射亚音 $hz Hz（码 $code）") }

    /** 关闭发射亚音：发送码表外的值 99。 */
    private fun clearTxTone(): Future<Unit> { return sendCmd(cmd("txTone"), Num.intLE(TONE_OFF.toLong(), 4), "关闭发射亚音（码 99）") }

    /** 关闭接收亚音：新固件发命令；旧固件无该命令，须在电台菜单设为 OFF。 */
    override fun setRxToneOff(): Future<Unit> {
        // Only CMDS_NEW has an "rxTone" entry, so the command is sent only when newCmds is true.
        if (newCmds) {
            return sendCmd(cmd("rxTone"), Num.intLE(TONE_OFF.toLong(), 4), "关闭接收亚音（码 99）")
        }
        // 旧固件的 0x9999 只管发射侧，不能用来关接收亚音
        Logx.w(
            "[${def.name}] 当前固件 ${fwVersion ?: "< v$FW_NEW_CMDS"} 没有「接收亚音」命令（0x9999 只管发射侧），"
                + "接收亚音需在电台菜单设为 OFF（R_CTCS / R_DCS）；升级到 v$FW_NEW_CMDS 及以上可由 App 自动关闭"
        )
        // Returns success so that sequence carries on to the transmit-tone step.
        return Future.completedFuture(Unit)
    }

    /**
     * Example: code 23 parses as octal to 19 (0x13). dcsOptionIndex finds index 0, and
     * dcsGolayCodeWord builds the word from that index.
     */
    private fun setDcs(t: TxTone): Future<Unit> {
        // code 是写成十进制的八进制样式数（如 23），本地按八进制转回数再查表
        val octalValue = dcsParseCode(t.code)
        // A code with digits 8 or 9, or 0 itself, parses to 0 and is sent as TONE_OFF.
        val code: Int = if (octalValue > 0) {
            val idx = dcsOptionIndex(octalValue)
            if (idx >= 0 && idx < DCS_OPTIONS_LOW.size) {
                // codeType 2 makes dcsGolayCodeWord flip the low 23 bits of the Golay word.
                val codeType = if (t.reverse) 2 else 0
                dcsGolayCodeWord(codeType, idx)
            } else {
                Logx.w("[${def.name}] DCS ${Tones.dcsText(t.code)} 不在固件支持列表，按关闭亚音处理")
                TONE_OFF
            }
        } else {
            TONE_OFF
        }
        return sendCmd(cmd("txTone"), Num.intLE(code.toLong(), 4), "数字亚音 DCS ${Tones.dcsText(t.code)}${if (t.reverse) "（反向）" else ""}")
    }

    /**
     * Rounds to one decimal and returns the index of an exact match, otherwise the nearest entry;
     * on a tie the lower index wins because the comparison is strict. With an empty table it
     * returns 0.
     */
    private fun toneCode(hz: Double): Int {
        if (hz <= 0) return TONE_OFF
        val r = Math.round(hz * 10) / 10.0
        for (i in Tones.CTCSS.indices) if (Tones.CTCSS[i] == r) return i
        var best = 0; var bd = Double.MAX_VALUE
        for (i in Tones.CTCSS.indices) { val d = abs(Tones.CTCSS[i] - r); if (d < bd) { bd = d; best = i } }
        return best
    }

    /**
     * Returns 0xFF for an out-of-range index; entries at index 64 and above get bit 8 set.
     */
    private fun dcsOption(opt: Int): Int { if (opt < 0 || opt >= DCS_OPTIONS_LOW.size) return 0xFF; val lowBits = DCS_OPTIONS_LOW[opt] ; val highBit = if (opt >= 64) 0x100 else 0; return lowBits or highBit }

    /**
     * Adds 0x800 to set bit 11, appends the check bits and masks the result to 24 bits; a 0xFF key
     * from dcsOption becomes TONE_OFF.
     */
    private fun dcsGolayCodeWord(codeType: Int, opt: Int): Int { val key = dcsOption(opt); if (key == 0xFF) return TONE_OFF; val word = key + 0x800; val golay = dcsGolay(word); return (if (codeType == 2) golay xor 0x7FFFFF else golay) and 0xFFFFFF }

    /** 在 12 位码字上拼出 Golay 校验位（放在第 11 位以上）。 */
    private fun dcsGolay(codeWord: Int): Int { var acc = codeWord; repeat(12) { acc = acc shl 1; if ((acc and 0x1000) != 0) acc = acc xor 0x8EA }; return codeWord or ((acc and 0xFFE) shl 11) }

    /** 把 DCS 的八进制样式数（如 23）按八进制转回普通整数。 */
    private fun dcsParseCode(dat: Int): Int = dat.toString().toIntOrNull(8) ?: 0
    /**
     * Linear search that returns the first index whose full option value equals code, or -1 if
     * none does.
     */
    private fun dcsOptionIndex(code: Int): Int { for (i in DCS_OPTIONS_LOW.indices) if (dcsOption(i) == code) return i; return -1 }

    /**
     * Each step is a lambda, so cmd(...) inside it reads newCmds when sequence invokes it, not
     * while the list is built. Because ensureCmds comes first, later steps see the command set
     * that identify chose.
     */
    override fun programRepeater(rp: Repeater): Future<Unit> {
        val rx = mhzToHz(rp.rxFreq)
        val tx = mhzToHz(rp.txFreq)
        val tone = txTone(rp)
        logProgram(rp, tone)
        val seq = mutableListOf<() -> Future<*>>()
        seq.add { ensureCmds() }
        seq.add { setMode('F') }
        seq.add { setDownFreq(rx) }
        seq.add { setUpFreq(tx) }
        // 接收把默认亚音关闭（半开静噪）
        seq.add { setRxToneOff() }
        if (tone != null) {
            // A tone whose type is "dcs" goes to setDcs; any other type is sent as CTCSS using its
            // hz.
            seq.add { if (tone.type == "dcs") setDcs(tone) else setTone(tone.hz) }
        } else {
            seq.add { clearTxTone() }
        }
        return sequence(seq)
    }
}
