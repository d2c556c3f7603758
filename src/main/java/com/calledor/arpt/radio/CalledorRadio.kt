/*
 * Talks to a radio over a Transport using FD FD / FC FC framed commands, and turns a Repeater into
 * a chain of frames for handshake, frequency, FM mode, tone and name announce. Outgoing frames are
 * built by buildFrame and sent through sendCmd. Incoming bytes go through onData, which buffers
 * them, cuts out complete frames and hands each to the one pending request created by ask. Only
 * the model read in identify waits for a reply; the write steps send and move on. The lock guards
 * rxBuffer and every change to pending, and the rx counters feed the wording of timeout errors.
 */
package com.calledor.arpt.radio

import com.calledor.arpt.core.Future
import com.calledor.arpt.core.Logx
import com.calledor.arpt.core.Num
import com.calledor.arpt.core.TextCodec
import com.calledor.arpt.core.Tones
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.Settings
import java.io.IOException
import java.util.Locale

/**
 * CalleDor 开放协议：
 *
 *   FD FD <cmd> <data> FC FC
 *
 *   0x00 电量查询     DATA: 0x00 读电量 / 0x70 读型号
 *                     响应: 00 70 <型号 ASCII>
 *   0x01 频率写入     DATA: RX 4 字节 + TX 4 字节
 *   0x02 模式设置     DATA: RX 调制 1 + TX 调制 1   5=FM
 *   0x03 亚音写入     DATA: 6 字节，前 3 字节 RX（恒为关闭），后 3 字节 TX 模式 + 电码
 *   0x09 名称公告     DATA: 子功能 02 + 编码后的名称
 */
class CalledorRadio(
    transport: Transport,
    settings: Settings,
    def: RadioDef,
) : Radio(transport, settings, def) {

    /**
     * One request waiting for a reply: the first received frame its matcher accepts completes its
     * future.
     */
    private class Pending(
        val label: String,
        val matcher: (ByteArray) -> Boolean,
        val future: Future<ByteArray>,
    )

    /**
     * Guards rxBuffer and each set or clear of pending, so a reply, a send error and a timeout
     * cannot all settle the same request.
     */
    private val lock = Any()
    /**
     * Volatile because onData reads it outside the lock while dispatching frames.
     */
    @Volatile private var pending: Pending? = null
    private val rxBuffer = ArrayList<Byte>(256)

    /** 最近一次电台报出的型号 */
    var lastIdentify: String? = null
        private set

    /** 本条命令以来 / 本次连接收到的字节数与最近的原始字节：超时时区分「一个字节都没收到」和「收到了但不成帧」 */
    @Volatile private var rxBytes = 0
    @Volatile private var rxTotal = 0
    @Volatile private var rxLast = ""

    // ── 帧构造 ──────────────────────────────────────────────────
    // FD FD <cmd> <data> FC FC。
    private fun buildFrame(cmd: Int, data: ByteArray): ByteArray {
        // Two header bytes, the command byte, the data and two trailer bytes; for example cmd 0x00
        // with data 70 gives FD FD 00 70 FC FC, six bytes.
        val f = ByteArray(5 + data.size)
        f[0] = 0xFD.toByte(); f[1] = 0xFD.toByte(); f[2] = cmd.toByte()
        data.copyInto(f, 3)
        f[f.size - 2] = 0xFC.toByte(); f[f.size - 1] = 0xFC.toByte()
        return f
    }

    private fun sendCmd(cmd: Int, data: ByteArray, label: String): Future<Unit> {
        val f = buildFrame(cmd, data)
        Logx.i("[${def.name}] $label  ${Num.toHex(f, "")}")
        return send(f)
    }

    // ── 帧缓冲 + 匹配 ───────────────────────────────────────────
    override fun onData(bytes: ByteArray) {
        Logx.i("[${def.name}] RX ← ${Num.toHex(bytes)}")
        rxBytes += bytes.size
        rxTotal += bytes.size
        // Keeps a rolling hex trace of recent input, cut to its last 96 characters, for the
        // timeout message.
        rxLast = (if (rxLast.isBlank()) "" else "$rxLast ") + Num.toHex(bytes)
        if (rxLast.length > 96) rxLast = rxLast.takeLast(96)

        val frames = ArrayList<ByteArray>()
        synchronized(lock) {
            for (b in bytes) rxBuffer.add(b)
            // 扫帧：FD FD … FC FC（找第一个帧头，配对扰包尾）
            var i = 0
            // Any bytes before the first FD FD header are dropped when the scanned prefix is
            // cleared below.
            while (i + 1 < rxBuffer.size) {
                if (rxBuffer[i] == 0xFD.toByte() && rxBuffer[i + 1] == 0xFD.toByte()) {
                    // The trailer search starts at i+3 so the command byte is skipped and FD FD FC
                    // FC cannot end a frame.
                    var j = i + 3
                    while (j + 1 < rxBuffer.size) {
                        if (rxBuffer[j] == 0xFC.toByte() && rxBuffer[j + 1] == 0xFC.toByte()) break
                        j++
                    }
                    if (j + 1 < rxBuffer.size) {
                        // The frame kept runs from the header up to but not including FC FC, so
                        // index 2 is the command and index 3 the first data byte, which is what
                        // matchers test.
                        frames.add(rxBuffer.subList(i, j).toByteArray())
                        i = j + 2
                        continue
                    } else break  // 包尾还没到
                }
                i++
            }
            // Only consumed bytes are removed; when no header is found, the last byte is kept
            // because it may be the first FD of a header.
            if (i > 0) rxBuffer.subList(0, i).clear()
        }

        for (fr in frames) {
            // Frames that arrive while nothing is pending, or that no matcher accepts, are
            // discarded.
            val p = pending ?: continue
            // Matcher 来自调用方传入的谓词，抛异常按不匹配处理。
            val matched = runCatching { p.matcher(fr) }.getOrDefault(false)
            if (matched) {
                // The identity check keeps a newer request from being cleared if this one was
                // already settled elsewhere.
                synchronized(lock) { if (pending === p) pending = null }
                p.future.complete(fr)
            }
        }
    }

    /** 发指令并等匹配回包（同一时刻只允许 1 条在飞）。 */
    private fun ask(
        cmd: Int,
        data: ByteArray,
        matcher: (ByteArray) -> Boolean,
        timeoutMs: Int,
        label: String,
    ): Future<ByteArray> {
        val f = Future<ByteArray>()
        synchronized(lock) {
            if (pending != null) {
                f.completeExceptionally(IOException("上一条命令（${pending?.label}）尚未完成"))
                return f
            }
            // Per-command counters restart here, while rxTotal keeps counting, so timeoutError can
            // tell a silent link from a silent reply.
            rxBytes = 0; rxLast = ""
            val p = Pending(label, matcher, f)
            pending = p
            sendCmd(cmd, data, label).whenComplete { _, sendErr ->
                if (sendErr != null) {
                    // A failed write ends the request at once instead of waiting for the timeout.
                    synchronized(lock) { if (pending === p) pending = null }
                    f.completeExceptionally(sendErr)
                }
            }
            Proto.delay(timeoutMs.toLong()).thenRun {
                synchronized(lock) {
                    // Runs only if no reply or send error settled p first, so a late timer never
                    // touches a later request.
                    if (pending === p) {
                        pending = null
                        f.completeExceptionally(timeoutError(label, timeoutMs))
                    }
                }
            }
        }
        return f
    }

    private fun timeoutError(label: String, ms: Int): IOException {
        val msg: String
        val advice: String
        when {
            // No bytes at all since rxTotal started means the receive path itself is suspect, not
            // the command.
            rxBytes == 0 && rxTotal == 0 -> {
                msg = "$label 超时无响应（${ms}ms，一个字节都没收到）"
                advice = "[${def.name}] 一个字节都没收到 ≠ 写频参数有问题：" +
                    "① 走 BLE 要确认 Notify 已订阅（没订阅时发得出去、一个字节也回不来）；" +
                    "② 型号别选错（CalleDor Radio 只给真的跑 CalleDor 开放协议的机型）；" +
                    "③ 链路本身是否真的打开（日志里的 TX 只说明写出去了）"
            }
            // Some bytes arrived earlier but none for this command.
            rxBytes == 0 -> {
                msg = "$label 超时（${ms}ms，本条 0 字节；本次连接已收到 $rxTotal 字节，收方向是通的）"
                advice = "[${def.name}] 电台没理这条 0x70（读型号）：多半是固件低于协议 1.0.8" +
                    "（未知子功能会被忽略）。⛔ 写频 / 自动漫游不受影响 —— 它们不发这条命令、也不等回包"
            }
            else -> {
                // Bytes arrived for this command but never formed a matching frame, so the raw
                // tail is shown.
                msg = "$label 超时（收到 $rxBytes 字节但没等到应答：${rxLast.ifBlank { "—" }}）"
                advice = "[${def.name}] 收到字节但不成帧：检查 FD FD / FC FC 有没有被传输层拆散" +
                    "（BLE 分包时更常见）"
            }
        }
        Logx.w(advice)
        return IOException(msg)
    }

    // ── 认识这台电台（电量查询通道）────────────────────────────
    /**
     * 先发一次电量查询作认证握手，再读型号：00 70，电台报回 `00 70 <型号 ASCII>`。
     */
    override fun identify(): Future<String?> {
        Logx.i("[${def.name}] 发送电量查询（认证握手）")
        // The battery query is sent without waiting for a reply; only the 150 ms pause separates
        // it from the model request.
        return sendCmd(CMD_STATUS, byteArrayOf(STATUS_BATTERY.toByte()), "电量查询").thenCompose {
            Proto.delay(150L)
        }.thenCompose {
            // The match needs command 0x00 and sub-function 0x70 in the first two bytes after the
            // header.
            ask(CMD_STATUS, byteArrayOf(STATUS_MODEL.toByte()), { f ->
                f.size >= 4 && f[2].toInt() and 0xFF == CMD_STATUS &&
                    f[3].toInt() and 0xFF == STATUS_MODEL
            }, 1500, "识别电台型号")
        }.thenApply { f ->
            val bytes = if (f.size > 4) f.copyOfRange(4, f.size) else ByteArray(0)
            // For a frame FD FD 00 70 followed by ASCII bytes, everything from index 4 on is the
            // model text.
            val model = modelText(bytes)
            lastIdentify = model
            if (model.isBlank()) {
                Logx.w("[${def.name}] 电台回了型号应答，但型号名读不出来：${Num.toHex(bytes, "")}" +
                    "（协议规定是型号名的 ASCII 字节）")
            } else {
                Logx.i("[${def.name}] 识别成功：电台回报型号「$model」")
            }
            model
        }
    }

    /**
     * 把回包里的字节解释成可显示的型号名：逐字节读，`0x00` 跳过；
     * 出现非可打印字节就判为解析错误，返回空串。
     */
    private fun modelText(bytes: ByteArray): String {
        val out = StringBuilder()
        for (b in bytes) {
            val c = b.toInt() and 0xFF
            // Any byte outside 0x20..0x7E rejects the whole name, so the result is either readable
            // text or empty.
            if (c == 0) continue
            if (c in 0x20..0x7E) out.append(c.toChar()) else return ""
        }
        return out.toString().trim()
    }

    // ── 频率（0x01）──────────────────────────────────────────
    private fun setFreq(rxHz: Long, txHz: Long): Future<Unit> {
        // Each frequency is written as a 4-byte integer in Hz; for example 145.5 MHz is 145500000.
        val data = Num.intBE(rxHz, 4) + Num.intBE(txHz, 4)
        // Locale.US keeps a dot as the decimal mark in the log label whatever the device locale.
        return sendCmd(CMD_FREQ, data, "频率 RX ${"%.4f".format(Locale.US, rxHz / 1_000_000.0)}" +
                " / TX ${"%.4f".format(Locale.US, txHz / 1_000_000.0)}")
    }

    // ── 模式（0x02）──────────────────────────────────────────
    private fun setModeFm(): Future<Unit> {
        val data = byteArrayOf(MODE_FM.toByte(), MODE_FM.toByte())
        return sendCmd(CMD_MODE, data, "模式 FM")
    }

    // ── 亚音（0x03）：RX 固定关闭 + TX 按项目 ─────────────────
    private fun setTone(tone: TxTone): Future<Unit> {
        // CTCSS is sent in tenths of a hertz; for example 88.5 Hz becomes 885, sent as 03 75.
        val code = Num.intBE(Math.round(tone.hz * 10), 2)
        // Three zero bytes turn receive tone off, followed by the transmit mode byte and the two
        // code bytes, six bytes in all.
        val data = byteArrayOf(0, 0, 0, TONE_CTCSS.toByte()) + code
        return sendCmd(CMD_TONE, data, "接收亚音 关闭 / TX 亚音 ${tone.hz} Hz")
    }

    private fun setDcs(tone: TxTone): Future<Unit> {
        val mode = if (tone.reverse) TONE_DCS_REV else TONE_DCS
        // The DCS code is sent as given, with no scaling, and reverse polarity only changes the
        // mode byte.
        val code = Num.intBE(tone.code.toLong(), 2)
        val data = byteArrayOf(0, 0, 0, mode.toByte()) + code
        return sendCmd(CMD_TONE, data,
            "接收亚音 关闭 / TX 数字亚音 DCS ${Tones.dcsText(tone.code)}")
    }

    /**
     * Six zero bytes set receive off and transmit to CTCSS mode with code 0, so both directions
     * carry no tone.
     */
    override fun setRxToneOff(): Future<Unit> =
        sendCmd(CMD_TONE, ByteArray(6), "接收亚音 关闭 / 发射亚音 关闭")

    // ── 名称公告（0x09）──────────────────────────────────────
    // DATA = 子功能 02（名称）+ 按设置编码的文本，最多 64 字节。
    override fun announceName(name: String): Future<Unit> {
        val txt = name.trim()
        // A blank name sends nothing and reports success.
        if (txt.isEmpty()) return Future.completedFuture(Unit)
        val encoded = TextCodec.encode(txt, settings.announceEncoding, NAME_MAX_BYTES)
        if (encoded.truncated)
            Logx.w("[${def.name}] 名称公告内容过长，已截断到 $NAME_MAX_BYTES 字节 ${TextCodec.label(encoded.encoding)}：$txt")
        if (encoded.missing.isNotEmpty())
            Logx.w("[${def.name}] 名称公告：「$txt」里有 ${encoded.missingCount} 个字符无法用 " +
                "${TextCodec.label(encoded.encoding)} 表示，已用「?」代替（涉及：${encoded.missing.joinToString(" ")}）")
        Logx.i("[${def.name}] 名称公告：「$txt」→ ${TextCodec.label(encoded.encoding)} ${encoded.bytes.size} 字节 → " +
            "${Num.toHex(encoded.bytes, "")}${if (encoded.truncated) "（已截断）" else ""}")
        // The sub-function byte comes first, so DATA can reach 65 bytes when the text fills all
        // 64.
        val data = byteArrayOf(ANN_NAME.toByte()) + encoded.bytes
        return sendCmd(CMD_ANNOUNCE, data, "名称公告帧")
    }

    // ── 一站式写频 ───────────────────────────────────────────
    // 握手 → 频率 → 模式 → 亚音 → 名称公告，每步之间间隔 200ms。
    override fun programRepeater(rp: Repeater): Future<Unit> {
        val rxHz = mhzToHz(rp.rxFreq)
        val txHz = mhzToHz(rp.txFreq)
        val tone = txTone(rp)
        logProgram(rp, tone)

        // Each step is a lambda, so its frame is built and sent only when the step is invoked.
        val steps = ArrayList<() -> Future<*>>()

        steps += { sendCmd(CMD_STATUS, byteArrayOf(STATUS_BATTERY.toByte()), "认证握手") }
        steps += { delay(200) }
        steps += { setFreq(rxHz, txHz) }
        steps += { delay(200) }
        steps += { setModeFm() }
        steps += { delay(200) }
        if (tone != null) {
            // Only a type of "dcs" selects DCS; any other non-null tone is sent as CTCSS.
            steps += { if (tone.type == "dcs") setDcs(tone) else setTone(tone) }
            steps += { delay(200) }
        } else {
            // With no transmit tone, an all-zero tone frame is still sent so the radio does not
            // keep a tone from earlier.
            steps += { setRxToneOff() }
            steps += { delay(200) }
        }
        // A blank repeater name adds no step at all, not even the skipped-announce log.
        if (rp.name.isNotBlank()) {
            if (settings.announceName) {
                steps += { announceName(rp.name) }
                steps += { delay(200) }
            } else {
                steps += {
                    Logx.i("[${def.name}] 名称公告：已跳过「${rp.name}」（设置里未勾选「同步中继台名称到电台」）")
                    Future.completedFuture(Unit)
                }
            }
        }

        return sequence(steps)
    }

    /**
     * Command codes and sub-function bytes used to build DATA for the frames above.
     */
    companion object {
        // 读型号：00 70  响应：00 70 <型号 ASCII>
        private const val CMD_STATUS      = 0x00
        private const val STATUS_BATTERY  = 0x00
        private const val STATUS_MODEL    = 0x70
        private const val CMD_FREQ        = 0x01
        private const val CMD_MODE        = 0x02
        private const val CMD_TONE        = 0x03
        private const val CMD_ANNOUNCE    = 0x09
        private const val MODE_FM         = 5
        /**
         * Written as the transmit mode byte in the tone frame; the radio reads the two code bytes
         * that follow as tenths of a hertz.
         */
        private const val TONE_CTCSS      = 0x00
        private const val TONE_DCS        = 0x01
        private const val TONE_DCS_REV    = 0x02  // DCS 反相
        private const val ANN_NAME        = 0x02  // 名称公告子功能：名称
        private const val NAME_MAX_BYTES  = 64    // 名称公告文本最多 64 字节
    }
}
