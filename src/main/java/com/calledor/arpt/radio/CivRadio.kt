/*
 * Talks to a radio over a CI-V style serial link and programs a repeater channel into it. Incoming
 * bytes go through onData, which cuts them into FE FE … FD frames, and then to dispatch, which
 * hands each frame to the single pending request if that request's matcher claims it. Every
 * command goes through sendAndExpect. It registers the wait in waitFor before sending, retries
 * once on an alternate address when nothing at all was received, and turns timeouts into
 * CivTimeout with a diagnostic hint. Only one request may be outstanding at a time, so identify
 * and programRepeater start with an address probe and then issue their commands one after another.
 * Per-model behaviour comes from Caps: band commands, silent or confirmed writes, split
 * programming, and whether failed steps are tolerated and summarized at the end.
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
import kotlin.math.roundToLong

/** Icom CI-V 写频。 */
class CivRadio(transport: Transport, settings: Settings, def: RadioDef) : Radio(transport, settings, def) {

    /**
     * The single outstanding request. Its matcher returns nonzero to claim a frame, and future
     * then receives that frame.
     */
    private class Pending(val label: String, val matcher: (ByteArray) -> Int, val future: Future<ByteArray>)

    /** 写频步骤超时：区分一个字节都没收到（地址/协议/链路问题）与收到无关帧两种不同诊断。 */
    class CivTimeout(message: String, val rxBytes: Int, val hint: String = "") : IOException(message)

    /** 电台明确拒绝（FA），或回显与发送内容不一致。 */
    class CivRejected(message: String) : IOException(message)

    /**
     * Capabilities are chosen by def.id. Any id not listed gets the defaults with band commands 7
     * 0 and 7 1. The second listed id turns on every tolerant and silent option and sets a 1500 ms
     * minimum wait.
     */
    private val caps: Caps = when (def.id) {
        "icom-id52" -> Caps(bandA = 7 to 208, bandB = 7 to 209, bandSplitHz = 400_000_000L)
        "tyt-uvl15w" -> Caps(
            bandA = 7 to 0, bandB = 7 to 1,
            tolerantProgramming = true,
            splitProgramming = true,
            silentFrequencyWrite = true,
            vfoAddressing = true, fmModeCmd = 0x26,
            skipRxToneOff = true,
            silentDcsCode = true, dcsClearToneFirst = true, silentToneSquelch = true,
            linkLatencyMs = 1500
        )
        else -> Caps(bandA = 7 to 0, bandB = 7 to 1)
    }
    /**
     * The defaults describe a radio that confirms each write and takes a 5-byte frequency, a
     * 3-byte offset counted in 100 Hz units, a 2-byte tone and a 2-byte DCS code.
     */
    private data class Caps(
        val bandA: Pair<Int, Int>, val bandB: Pair<Int, Int>,
        val frequencyBytes: Int = 5, val offsetBytes: Int = 3, val offsetUnitHz: Long = 100,
        val toneBytes: Int = 2, val dcsCodeBytes: Int = 2,
        /** 非空=双波段机型按频率选波段（≥此值=B 波段，否则 A）。 */
        val bandSplitHz: Long? = null,
        /** 协议不完整机型的容错写频：可容忍的步骤失败不中断，写完汇总报告。 */
        val tolerantProgramming: Boolean = false,
        /** 收发异频时按 VFO 写法：VFO A 收 / VFO B 发，并开启 Split。 */
        val splitProgramming: Boolean = false,
        /** 开启 Split 所用的 0x0F 子命令。 */
        val splitOnSub: Int = 0x01,
        /** 频率/模式写入用静默写：超时按已写入处理。 */
        val silentFrequencyWrite: Boolean = false,
        /** 频率写用 VFO 寻址命令 0x25（sub 0=接收 / 1=发射），否则用 0x05。 */
        val vfoAddressing: Boolean = false,
        /** 写完频率后写 FM 模式的命令字，0=不写。 */
        val fmModeCmd: Int = 0,
        /** 不发「关闭接收亚音」命令。 */
        val skipRxToneOff: Boolean = false,
        /** DCS 码值用静默写入。 */
        val silentDcsCode: Boolean = false,
        /** 写 DCS 前先关闭旧亚音。 */
        val dcsClearToneFirst: Boolean = false,
        /** 亚音开关用静默写入。 */
        val silentToneSquelch: Boolean = false,
        /** 链路往返延迟（ms）：等待应答的超时至少取此值。 */
        val linkLatencyMs: Int = 0,
    )

    // ── 收包流：帧分割 → dispatch（transceive 计数 / 应答匹配）──
    private val lock = Any()
    /**
     * Set only in waitFor. It is cleared by dispatch on a match, by the timeout callback, or by
     * sendAndExpect when sending fails. Each clear first checks under the lock that it is still
     * the same request, so a late clear cannot drop a newer one.
     */
    @Volatile private var pending: Pending? = null
    /**
     * Touched only under lock. It holds an unfinished frame between onData calls.
     */
    private val rxBuffer = ArrayList<Byte>(256)
    /**
     * Incremented in dispatch and never reset in this class, so it counts unsolicited frames for
     * the whole life of the object.
     */
    @Volatile private var transceive = 0
    /**
     * Zero means no override. When nonzero it takes precedence in radioAddress. It is written by
     * the probe and by the alternate-address retry.
     */
    @Volatile private var addrOverride = 0
    /**
     * Once set, altAddress returns 0, so the alternate-address retry happens at most once per
     * instance.
     */
    @Volatile private var altTried = false
    /**
     * probeAddress moves it to running and then to ok or fail. probeTryOne can reset it to empty
     * so that a later call probes again.
     */
    @Volatile private var probeState = "" // "" 未探测 / running / ok / fail
    /**
     * Filled by tolerantStep during one programRepeater run. It is cleared at the start of the run
     * and again after the summary is built.
     */
    private val programFailures = ArrayList<String>()

    /** 最后一次「识别」返回的电台型号 ID。 */
    var lastIdentify: String? = null
        /**
         * Assigned only by identify.
         */
        private set

    /**
     * Precedence is the override, then the settings value if it parses to nonzero, then the
     * definition's factory address.
     */
    private fun radioAddress(): Int {
        if (addrOverride != 0) return addrOverride
        Num.parseHex(settings.civAddress).takeIf { it != 0 }?.let { return it }
        return def.address
    }
    /**
     * Falls back to 0xE0 when the settings value parses to 0.
     */
    private fun controllerAddress(): Int =
        Num.parseHex(settings.civController).takeIf { it != 0 } ?: 0xE0

    /**
     * Counts bytes for the current command only. waitFor and probeTryOne reset it before each
     * wait.
     */
    @Volatile private var rxBytes = 0
    /**
     * Unlike rxBytes, it is never reset. A value of zero is also one of the conditions that allow
     * the alternate-address retry.
     */
    @Volatile private var rxTotal = 0 // 连接累计 RX：超时诊断分清「这一条没到」/「线路本就不通」
    @Volatile private var rxLast = "" // 最近收到的原始字节（超时诊断用）
    private val rxSeen = ArrayList<Int>() // 本轮收到的帧源地址（去重）：对端地址≠本机=设置不对

    /**
     * The addresses are read when the frame is built. With radio address R and the default
     * controller E0, frame(0x19, 0x00) gives FE FE R E0 19 00 FD, seven bytes. This is why the
     * retry must patch byte 2 of an already built frame.
     */
    private fun frame(cmd: Int, sub: Int?, data: ByteArray = byteArrayOf()): ByteArray {
        val body = ArrayList<Byte>(8).apply {
            add(cmd.toByte())
            if (sub != null) add(sub.toByte())
            for (b in data) add(b)
        }
        val out = ArrayList<Byte>(body.size + 5).apply {
            add(0xFE.toByte()); add(0xFE.toByte())
            add(radioAddress().toByte()); add(controllerAddress().toByte())
            addAll(body)
            add(0xFD.toByte())
        }
        return out.toByteArray()
    }

    /**
     * The counters and the diagnostic tail are updated before parsing. Only the buffer work runs
     * under the lock, and dispatch runs after the lock is released, so matchers and future
     * callbacks never run while holding it.
     */
    override fun onData(bytes: ByteArray) {
        Logx.i("[${def.name}] RX ← ${Num.toHex(bytes)}")
        rxBytes += bytes.size
        rxTotal += bytes.size
        // Keeps only the last 96 characters of hex so the timeout message stays short.
        rxLast = (if (rxLast.isBlank()) "" else "$rxLast ") + Num.toHex(bytes)
        if (rxLast.length > 96) rxLast = rxLast.takeLast(96)
        val frames = ArrayList<ByteArray>()
        synchronized(lock) {
            bytes.forEach { rxBuffer += it }
            var i = 0
            while (i < rxBuffer.size) {
                // A lone FE at the end may be the first half of the next preamble, so it waits too.
                if (rxBuffer[i] == 0xFE.toByte() && i + 1 == rxBuffer.size) break
                // A frame starts only at two consecutive FE bytes. Any other byte is skipped and
                // removed by the trim below.
                if (rxBuffer[i] == 0xFE.toByte() && i + 1 < rxBuffer.size && rxBuffer[i + 1] == 0xFE.toByte()) {
                    var end = i + 2
                    // The frame ends at the first FD after the preamble. With no FD yet, parsing
                    // stops and the partial frame stays in the buffer.
                    while (end < rxBuffer.size && rxBuffer[end] != 0xFD.toByte()) end++
                    if (end >= rxBuffer.size) break
                    frames += rxBuffer.subList(i, end + 1).toByteArray()
                    i = end + 1
                } else i++
            }
            // Drops consumed frames and any junk before an unfinished frame. For example, a buffer
            // of 00 FE FE xx loses only the leading 00 and keeps FE FE xx for the next read, and
            // 00 FE keeps its FE.
            if (i > 0) rxBuffer.subList(0, i).clear()
        }
        for (f in frames) dispatch(f)
    }

    private fun dispatch(frame: ByteArray) {
        // Byte 2 is the destination, byte 3 the source and byte 4 the command.
        if (frame.size >= 4) {
            val src = frame[3].toInt() and 0xff
            // Our own echoed frames carry the controller address as source, so only foreign
            // sources are recorded.
            // rxSeen is shared with waitFor and the timeout timer, so it is changed under the lock.
            if (src != controllerAddress()) synchronized(lock) { if (src !in rxSeen) rxSeen += src }
        }
        // 电台主动上报（0x00 帧）计数：CI-V Transceive=ON 的迹象
        if (frame.size >= 5 && (frame[4].toInt() and 0xff) == 0x00 && (frame[3].toInt() and 0xff) == radioAddress()) transceive++
        val p = pending
        // A reply counts only when it is addressed to the controller from the current radio
        // address. A matcher that throws is treated as 0. A result of -1 is nonzero, so an FA
        // frame also completes the future as a normal value, and callers turn it into an error.
        if (p != null && frame.size >= 5) {
            val dst = frame[2].toInt() and 0xff
            val src = frame[3].toInt() and 0xff
            if (dst == controllerAddress() && src == radioAddress() && runCatching { p.matcher(frame) }.getOrDefault(0) != 0) {
                // Pending is cleared before completing, so a continuation that sends the next
                // command is not refused as overlapping.
                synchronized(lock) { if (pending === p) pending = null }
                p.future.complete(frame)
            }
        }
    }

    /**
     * 登记一条待应答命令，超时后以诊断信息失败。
     * @param matcher 1=是本条应答 0=忽略继续等 -1=NAK(FA)
     */
    private fun waitFor(label: String, matcher: (ByteArray) -> Int, timeoutMs: Int): Future<ByteArray> {
        // Returned to the caller. It is completed by dispatch, by the timer, or by a send failure.
        val future = Future<ByteArray>()
        // 等待窗口取 max(约定超时, 链路往返延迟)
        val effectiveTimeout = if (caps.linkLatencyMs > timeoutMs) caps.linkLatencyMs else timeoutMs
        val p: Pending
        synchronized(lock) {
            // A second wait while one is outstanding fails at once instead of replacing it.
            if (pending != null) {
                future.completeExceptionally(IOException("上一条命令（${pending?.label}）尚未完成"))
                return future
            }
            rxBytes = 0 // 超时诊断只统计本条命令期间的 RX
            rxSeen.clear()
            rxLast = ""
            p = Pending(label, matcher, future)
            pending = p
        }
        // When the delay expires, it does nothing if the request was already answered or replaced.
        // The error is built under the lock because it reads rxSeen.
        Proto.delay(effectiveTimeout.toLong()).thenRun {
            synchronized(lock) {
                if (pending === p) {
                    pending = null
                    future.completeExceptionally(timeoutError(label, effectiveTimeout))
                }
            }
        }
        return future
    }

    /** 发送并等应答：超时且一个字节都没收到时，换备用地址重试一次。 */
    private fun sendAndExpect(
        bytes: ByteArray, label: String, matcher: (ByteArray) -> Int, timeoutMs: Int = 800
    ): Future<ByteArray> {
        // 发送失败时撤下等待，并把错误交给等待方
        val attempt = { buf: ByteArray ->
            val future = waitFor(label, matcher, timeoutMs)
            send(buf).whenComplete { _, e ->
                if (e != null) {
                    // Pending is withdrawn only if it still belongs to this attempt.
                    synchronized(lock) { if (pending?.future === future) pending = null }
                    future.completeExceptionally(e)
                }
            }
            future
        }
        // handle followed by thenCompose below lets the retry return a new future while success
        // passes straight through.
        return attempt(bytes).handle { reply, ex ->
            if (ex == null) return@handle Future.completedFuture(reply!!)
            // The retry is considered only when this command and the whole connection have
            // received zero bytes, which points to a wrong address rather than a protocol
            // mismatch.
            val altAddr = if (ex is CivTimeout && ex.rxBytes == 0 && rxTotal == 0) altAddress() else 0
            if (altAddr == 0) {
                // Tolerant models do not log the hint here. Their failures are collected by
                // tolerantStep instead.
                if (!caps.tolerantProgramming) {
                    (ex as? CivTimeout)?.hint?.let { Logx.w(it) }
                }
                return@handle Future.failed<ByteArray>(ex)
            }
            // The override set here also redirects every later frame, because frame calls
            // radioAddress.
            altTried = true
            val primary = radioAddress()
            addrOverride = altAddr
            val redirect = bytes.copyOf().also { it[2] = altAddr.toByte() }
            Logx.w("[${def.name}] 按 0x${Num.toHex(primary)} 发「$label」一个字节都没收到，改用备用地址 0x${Num.toHex(altAddr)} 重试一次（ID-52 部分版本默认地址是 B4）")
            attempt(redirect)
                .whenComplete { _, e2 ->
                    val t2 = e2 as? CivTimeout
                    // If the alternate address is also silent, the override is dropped so later
                    // commands use the configured address again.
                    if (t2 != null && t2.rxBytes == 0) {
                        addrOverride = 0
                        Logx.w("[${def.name}] 备用地址 0x${Num.toHex(altAddr)} 也没有回包，已退回出厂地址 —— 问题不在地址上")
                    }
                    t2?.hint?.let { Logx.w(it) }
                }
        }
            .thenCompose { it }
    }

    /**
     * 比较发送帧与回包的命令段：
     *  - 返回 2：完全相同（电台回显命令帧）
     *  - 返回 1：同为 0x0F 的两字节命令但内容不同
     *  - 返回 0：不是回显
     */
    private fun echoOf(sent: ByteArray, reply: ByteArray): Int {
        // The comparison covers the command byte through the byte before FD, and the addresses are
        // ignored. For example, sent FE FE R E0 0F 01 FD and reply FE FE E0 R 0F 00 FD give the
        // two-byte bodies 0F 01 and 0F 00. They differ, have length 2 and start with 0F, so the
        // result is 1.
        if (sent.size < 6 || reply.size < 6 || sent[4] != reply[4]) return 0
        val s = sent.copyOfRange(4, sent.size - 1)
        val r = reply.copyOfRange(4, reply.size - 1)
        if (s.contentEquals(r)) return 2
        if (s.size == 2 && r.size == 2 && (s[0].toInt() and 0xff) == 0x0F) return 1
        return 0
    }

    /**
     * Both 1 and 2 claim the frame so the wait ends. sendAndWait then turns the 1 case into an
     * error.
     */
    private fun echoMatch(sent: ByteArray, label: String, reply: ByteArray): Boolean = when (echoOf(sent, reply)) {
        2 -> { Logx.i("[${def.name}] $label：电台回显命令帧（该机型不回 FB），按已受理处理"); true }
        1 -> true
        else -> false
    }

    /** 带应答写入：FB=成功，FA=拒绝；容错机型接受回显命令帧。 */
    private fun sendAndWait(bytes: ByteArray, label: String, timeoutMs: Int = 800): Future<ByteArray> =
        sendAndExpect(bytes, label, { f ->
            when {
                // These checks scan every byte of the frame, not only the command position.
                f.any { it == 0xFB.toByte() } -> 1
                f.any { it == 0xFA.toByte() } -> -1
                caps.tolerantProgramming && echoMatch(bytes, label, f) -> 1
                else -> 0
            }
        }, timeoutMs).thenApply { r ->
            if (r.any { it == 0xFA.toByte() }) throw CivRejected("$label 被电台拒绝（返回 FA），请检查频率/模式是否合法")
            // This is reached only when the echo matched in length and command but differed in
            // content.
            if (caps.tolerantProgramming && echoOf(bytes, r) == 1) throw CivRejected("$label 未生效：电台回显 ${Num.toHex(r)}，与发送的 ${Num.toHex(bytes)} 不一致")
            r
        }

    /** 超时诊断：区分一个字节都没收到、收到其它地址的回包、收到字节但不成帧。 */
    private fun timeoutError(label: String, timeoutMs: Int): CivTimeout {
        // The counters read here cover only the failed command, because waitFor reset them.
        val dst = radioAddress()
        // Only sources other than the current address are kept, so a non-empty list means another
        // device answered.
        val seen = rxSeen.filter { it != dst }
        // There are three cases: silence, a reply from a different address, or bytes that never
        // formed an accepted reply.
        val msg = if (rxBytes == 0) {
            "$label 超时无响应（${timeoutMs}ms，一个字节都没收到" +
                (if (rxTotal > 0) "；本次连接累计收到 $rxTotal 字节，说明收方向通，是这一条没被理" else "；本次连接至今 0 字节") +
                "）"
        } else if (seen.isNotEmpty()) {
            "$label 超时：收到来自 0x${Num.toHex(seen[0])} 的回包，但本机正按 0x${Num.toHex(dst)} 在发 —— 把「ICOM CI-V 地址」改成 0x${Num.toHex(seen[0])}"
        } else "$label 超时：收到 $rxBytes 字节但没等到应答（${if (rxLast.isBlank()) "—" else rxLast}）"
        val hintCause = when {
            // When the probe has already failed, the hint lists the addresses tried instead of
            // suggesting an address change.
            rxBytes == 0 && probeState == "fail" ->
                "[${def.name}] CI-V 地址已自动试过 ${addressCandidates().joinToString(" / ") { "0x${Num.toHex(it)}" }}，全都没有应答 —— 不是地址问题，按这个顺序查：① 电台菜单 Serialport Function 必须是「CI-V (Echo Back OFF)」；② 电台要在模拟（FM/AM）模式，别停在 D-STAR/DR；③ 蓝牙要在 Data Device Set 那一档"
            rxBytes == 0 ->
                "[${def.name}] 一个字节都没收到 ≠ 写频参数有问题：① 电台菜单里的 CI-V Address 要和这里填的 0x${Num.toHex(dst)} 一致（ID-52A/E 默认 A6，ID-52E PLUS / 部分批次默认 B4）；② Serialport Function 设成「CI-V (Echo Back OFF)」，设成「DV Data」就一条 CI-V 都不回；③ 电台要在模拟模式"
            seen.isNotEmpty() ->
                "[${def.name}] 电台地址对不上（收到 0x${Num.toHex(seen[0])}，发的是 0x${Num.toHex(dst)}）"
            else ->
                "[${def.name}] 收到字节但不成帧：检查 Serialport Function 是否为 CI-V，以及是否有别的程序在抢这条链路"
        }
        // 期间有电台主动上报时追加 Transceive 提示
        val hintWithTransceive = if (transceive > 0)
            "$hintCause；⚠️ 期间收到 $transceive 条电台主动上报（0x00 帧）= CI-V Transceive 处于 ON，它会把状态推送插进「命令→应答」之间，请设成 OFF 再试"
        else hintCause
        // rxBytes goes into the exception so sendAndExpect can decide on the alternate-address
        // retry.
        return CivTimeout(msg, rxBytes, hintWithTransceive)
    }

    // ── 识别 / 地址探活 ────────────────────────────────────────────────
    /** 地址探活的候选（去重按序：当前、出厂、备用）。 */
    private fun addressCandidates(): List<Int> {
        // LinkedHashSet keeps insertion order and drops duplicates. If the current address equals
        // the factory address, only two candidates remain.
        val set = LinkedHashSet<Int>()
        set += radioAddress()
        if (def.address != 0) set += def.address
        if (def.altAddress != 0) set += def.altAddress
        return set.toList()
    }

    /** CI-V 地址自动探活：依次用候选地址读频率，有应答即本次连接改用该地址；结果为 ok/fail 后不再重探。 */
    private fun probeAddress(): Future<Unit> {
        // The probe runs at most once per connection once it reaches ok or fail.
        if (probeState == "ok" || probeState == "fail") return Future.completedFuture(Unit)
        // Concurrent callers share the running probe's future.
        if (probeState == "running") return probeFuture ?: Future.completedFuture(Unit)
        // The probe is skipped while a command is in flight. probeState stays unset, so a later
        // call probes again.
        if (pending != null) return Future.completedFuture(Unit)
        probeState = "running"
        val candidates = addressCandidates()
        val original = candidates[0]
        // The previous override is restored unless a candidate other than the first is the one
        // that answered.
        val savedOverride = addrOverride
        return probeTryOne(candidates, 0)
            .handle { found, _ ->
                val f = found ?: 0
                val cand = candidates.joinToString(" / ") { "0x${Num.toHex(it)}" }
                if (f == 0) {
                    // State is set to fail only if it is still running. probeTryOne may have reset
                    // it to empty after finding the link busy, and then a later call retries.
                    if (probeState == "running") probeState = "fail"
                    addrOverride = savedOverride
                    Logx.w("[${def.name}] CI-V 地址探活：$cand 都没有应答 —— 问题不在地址，去查电台菜单（Serialport Function / 模拟模式 / Transceive）")
                } else {
                    probeState = "ok"
                    if (f == original) {
                        addrOverride = savedOverride
                        Logx.i("[${def.name}] CI-V 地址探活：0x${Num.toHex(f)} 有应答，地址正确")
                    } else {
                        addrOverride = f
                        Logx.w("[${def.name}] CI-V 地址探活：设置里的 0x${Num.toHex(original)} 没应答，0x${Num.toHex(f)} 有应答 —— 本次连接已自动改用 0x${Num.toHex(f)}；建议把「CI-V 地址」也改成它")
                    }
                }
                Unit
            }.also { probeFuture = it }
    }

    /**
     * Assigned after the probe chain has been built. It is read only while the state is running.
     */
    @Volatile private var probeFuture: Future<Unit>? = null

    /** 逐个候选发读频率命令 0x03，收到应答即返回该地址，全部失败返回 0。 */
    private fun probeTryOne(candidates: List<Int>, i: Int): Future<Int> {
        // Tries the candidates one at a time and returns 0 once they are exhausted.
        if (i >= candidates.size) return Future.completedFuture(0)
        // Stops if another command is waiting and resets the state so probing can happen later.
        if (pending != null) { probeState = ""; return Future.completedFuture(0) }
        val dst = candidates[i]
        // The override is set before the frame is built so the read command goes to this
        // candidate.
        addrOverride = dst
        rxBytes = 0
        val future = waitFor("CI-V 地址探活",
            { f -> if (f.size >= 5 && ((f[4].toInt() and 0xff) == 0x03 || (f[4].toInt() and 0xff) == 0xFA)) 1 else 0 },
            timeoutMs = 600,
        )
        send(frame(0x03, null)).whenComplete { _, e -> if (e != null) future.completeExceptionally(e) }
        return future
            .handle { _, ex -> if (ex == null) dst else 0 }
            .thenCompose { if (it != 0) Future.completedFuture(it) else probeTryOne(candidates, i + 1) }
    }

    /** 备用地址重试的目标：仅在未探活、未改过地址、未试过且当前用出厂地址时返回备用地址，否则 0。 */
    private fun altAddress(): Int =
        if (probeState == "ok" || probeState == "fail" || def.altAddress == 0 || addrOverride != 0 || altTried) 0
        else if (radioAddress() != def.address) 0 else def.altAddress

    /**
     * Probing runs first so the identify command uses whichever address answered.
     */
    override fun identify(): Future<String?> = probeAddress().thenCompose {
        // 识别命令 0x19 0x00：只认本电台地址发来的 0x19 应答或 FB
        Logx.i("[${def.name}] 发送识别命令 0x19 0x00（地址 0x${Num.toHex(radioAddress())}）")
        sendAndExpect(frame(0x19, 0x00), "识别", {
            when {
                // Requires at least six bytes, the current radio as source and 0x19 as the
                // command.
                it.size >= 6 && (it[3].toInt() and 0xff) == radioAddress() && (it[4].toInt() and 0xff) == 0x19 -> 1
                it.any { b -> b == 0xFB.toByte() } -> 1
                else -> 0
            }
        }, timeoutMs = 1500)
    }.thenApply {
        // 应答不含型号数据（如只回 FB）时型号 ID 为空
        val modelId = if (it.size > 7) Num.toHex(it.copyOfRange(6, it.size - 1), "") else ""
        lastIdentify = modelId
        Logx.i("[${def.name}] 识别成功，型号 ID：$modelId")
        modelId
    }

    private fun selectBand(hz: Long): Future<Unit> {
        // 双波段机型按频率选 A/B；单波段机型固定选 A
        val bandSplit = caps.bandSplitHz
        // For example, with bandSplitHz 400 MHz, 438.5 MHz selects bandB and 145.0 MHz selects
        // bandA. Without bandSplitHz, bandA is always used.
        val band = if (bandSplit != null) { if (hz >= bandSplit) caps.bandB else caps.bandA } else caps.bandA
        val label = if (band == caps.bandB) "选择 B 波段" else "选择 A 波段"
        Logx.i("[${def.name}] $label（0x${Num.toHex(band.first)} 0x${Num.toHex(band.second)}）")
        // 带应答写入，未确认只记日志，继续写频流程
        return sendAndWait(frame(band.first, band.second), label).thenApply { }
            .exceptionally { Logx.w("[${def.name}] $label 未确认：${it.message}（继续尝试写频）"); Unit }
    }

    private fun setFrequency(hz: Long, label: String = "设置频率", vfo: String? = null): Future<Unit> {
        // The VFO command is used only when a VFO is named and the model supports it. Otherwise
        // 0x05 is sent, even if a VFO was given.
        val vfoMode = vfo != null && caps.vfoAddressing
        val cmd: Int; val sub: Int?
        if (vfoMode) { cmd = 0x25; sub = if (vfo == "tx") 0x01 else 0x00 } else { cmd = 0x05; sub = null }
        Logx.i("[${def.name}] $label ${String.format(Locale.US, "%.4f", hz / 1e6)} MHz${if (vfoMode) "（0x${Num.toHex(cmd)} 0x${Num.toHex(sub!!)}，按 VFO 直写）" else ""}")
        // The frequency in Hz is encoded with Num.bcdLE into caps.frequencyBytes bytes.
        val f = frame(cmd, sub, Num.bcdLE(hz, caps.frequencyBytes))
        // 静默写：超时按已写入处理
        return if (caps.silentFrequencyWrite) writeSilently(f, label).thenApply { }
        else sendAndWait(f, label, timeoutMs = 3000).thenApply { }
    }

    /** 静默写：FB 或完整回显=成功，FA=失败，超时按已写入处理。 */
    private fun writeSilently(bytes: ByteArray, label: String, waitMs: Int = 300): Future<ByteArray> =
        sendAndExpect(bytes, label, { f ->
            when {
                // On tolerant models only an exact echo counts as acceptance here.
                f.any { it == 0xFB.toByte() } -> 1
                f.any { it == 0xFA.toByte() } -> -1 // NAK
                caps.tolerantProgramming && echoOf(bytes, f) == 2 -> 1
                else -> 0
            }
        }, waitMs).handle { r, ex ->
            when {
                ex == null -> Future.completedFuture(r!!)
                // Only a timeout is treated as success, and the sent bytes stand in as the result.
                // An FA or a send error still fails.
                ex is CivTimeout -> {
                    Logx.i("[${def.name}] $label：该机型不回这条命令的应答（静默生效），按已写入处理")
                    Future.completedFuture(bytes)
                }
                else -> Future.failed<ByteArray>(ex)
            }
        }.thenCompose { it }

    /** 写 FM 模式命令（sub 0=接收 VFO / 1=发射 VFO）。 */
    private fun setMode(vfo: String, label: String): Future<Unit> {
        // Models without an FM mode command skip this step.
        if (caps.fmModeCmd == 0) return Future.completedFuture(Unit)
        val sub = if (vfo == "tx") 0x01 else 0x00
        Logx.i("[${def.name}] $label（0x${Num.toHex(caps.fmModeCmd)} 0x${Num.toHex(sub)}，mode=FM）")
        val f = frame(caps.fmModeCmd, sub, byteArrayOf(5, 0, 1))
        return if (caps.silentFrequencyWrite) writeSilently(f, label).thenApply { }
        else sendAndWait(f, label).thenApply { }
    }

    /** 亚音开关命令（0x16 0x5D <mode>）。 */
    private fun writeToneSquelch(mode: Int, label: String): Future<Unit> {
        Logx.i("[${def.name}] $label（16 5D ${Num.toHex(mode)}）")
        val f = frame(0x16, 0x5D, byteArrayOf(mode.toByte()))
        return if (caps.silentToneSquelch) writeSilently(f, label).thenApply { }
        else sendAndWait(f, label).thenApply { }
    }

    /** 双工命令（0x0F：0x10 单工 / 0x11 负差 / 0x12 正差）。 */
    private fun setDuplex(mode: String): Future<Unit> {
        // Any mode other than minus or plus is sent as simplex 0x10.
        val sub = when (mode) { "minus" -> 0x11; "plus" -> 0x12; else -> 0x10 }
        Logx.i("[${def.name}] 设置双工 $mode（0x0F 0x${Num.toHex(sub)}）")
        return sendAndWait(frame(0x0F, sub), "设置双工").thenApply { }
    }

    private fun setOffset(hz: Long): Future<Unit> {
        // The sign is dropped because the direction comes from setDuplex. For example, -600000 Hz
        // with a 100 Hz unit gives 6000 units, encoded into 3 bytes. Remainders below one unit are
        // truncated.
        val units = abs(hz) / caps.offsetUnitHz
        Logx.i("[${def.name}] 设置差频 ${String.format(Locale.US, "%.4f", abs(hz) / 1e6)} MHz")
        return sendAndWait(frame(0x0D, null, Num.bcdLE(units, caps.offsetBytes)), "设置差频").thenApply { }
    }

    /** CTCSS：先写亚音频率（0x1B 0x00，BCD 大端，单位 0.1 Hz），再开启 TONE（16 5D 01）。 */
    private fun setTone(tone: TxTone): Future<Unit> {
        // Rounding keeps floating-point error from landing one tenth low. For example, 123.0 Hz
        // becomes 1230.
        val tenthsHz = (tone.hz * 10).roundToLong()
        Logx.i("[${def.name}] 设置亚音频率 ${tone.hz} Hz")
        // Each step is tolerated separately, so on tolerant models TONE is still switched on after
        // a failed frequency write.
        return tolerantStep("设置 CTCSS 频率") { sendAndWait(frame(0x1B, 0x00, Num.bcdBE(tenthsHz, caps.toneBytes)), "设置 CTCSS 频率") }
            .thenCompose { tolerantStep("开启模拟亚音 TONE") { writeToneSquelch(0x01, "开启模拟亚音 TONE") } }
    }

    /** DCS：载荷 [极性标志][BCD 码值]（0x1B 0x02），写完开启 DTCS（16 5D 06）。 */
    private fun setDcs(tone: TxTone): Future<Unit> {
        val code = Num.bcdBE(tone.code.toLong(), caps.dcsCodeBytes)
        // Reverse polarity sets flag 0x10 in the byte before the code.
        val flags = if (tone.reverse) 0x10 else 0x00
        val data = byteArrayOf(flags.toByte()) + code
        Logx.i("[${def.name}] 设置数字亚音 DCS ${Tones.dcsText(tone.code)}${if (tone.reverse) "I" else "N"}（flags=0x${Num.toHex(flags)}）")
        val codeFrame = frame(0x1B, 0x02, data)
        // 需要时先关闭旧亚音
        val clear = if (caps.dcsClearToneFirst) tolerantStep("关闭旧亚音（切 OFF）") { writeToneSquelch(0x00, "关闭旧亚音（切 OFF）") }
        else Future.completedFuture(Unit)
        // The three steps run in order: clear the old tone, write the code, switch DTCS on. Each
        // one is tolerant on its own.
        return clear
            .thenCompose { tolerantStep("设置 DCS 码值") { if (caps.silentDcsCode) writeSilently(codeFrame, "设置 DCS 码值", 300) else sendAndWait(codeFrame, "设置 DCS 码值") } }
            .thenCompose { tolerantStep("开启数字亚音 DTCS (T)") { writeToneSquelch(0x06, "开启数字亚音 DTCS (T)") } }
    }

    /** 超时与被拒绝在容错模式下可跳过，其余错误照常中止。 */
    private fun canContinueProgram(e: Throwable): Boolean = e is CivTimeout || e is CivRejected

    /** 容错写频步骤：可容忍的失败记入 programFailures 并继续，其余照常抛出。 */
    private fun tolerantStep(label: String, block: () -> Future<*>): Future<Unit> {
        // An exception thrown synchronously by block fails the step directly and bypasses
        // tolerance.
        val r = try { block() } catch (e: Throwable) { return Future.failed<Unit>(e) }
        return r.handle { _, ex ->
            if (ex != null) {
                // On non-tolerant models, and for other error types, the error is rethrown, so the
                // returned future fails.
                if (!caps.tolerantProgramming || !canContinueProgram(ex)) throw ex
                val text = ex.message ?: ex.toString()
                // Avoids a doubled label, since sendAndWait messages already start with it. For
                // example, "设置差频 被电台拒绝…" is stored unchanged.
                val prefix = if (text.startsWith(label)) "" else "$label："
                programFailures += prefix + text
                Logx.w("[${def.name}] $label 未完成：$text（该机型协议不完整，按 TYT 容错继续发下一步）")
            }
            Unit
        }
    }

    /** 关闭接收亚音：数字 0x16 0x4B 00（未确认只记日志），再模拟 0x16 0x43 00。 */
    override fun setRxToneOff(): Future<Unit> {
        // Failure of the digital command is always swallowed. Failure of the analog command is
        // tolerated only on tolerant models.
        Logx.i("[${def.name}] 关闭接收亚音：数字 16 4B 00 + 模拟 16 43 00")
        return sendAndWait(frame(0x16, 0x4B, byteArrayOf(0x00)), "关闭数字接收亚音", timeoutMs = 500)
            .exceptionally { Logx.w("[${def.name}] 关闭数字接收亚音未确认：${it.message}（该机型可能不支持 0x16 0x4B），继续"); byteArrayOf() }
            .thenCompose { tolerantStep("关闭模拟接收亚音") { sendAndWait(frame(0x16, 0x43, byteArrayOf(0x00)), "关闭模拟接收亚音", timeoutMs = 800) } }
    }

    // ── 写频 ──────────────────────────────────────────────────────────
    override fun programRepeater(rp: Repeater): Future<Unit> {
        // Both frequencies are converted with the inherited mhzToHz, and the duplex direction
        // comes from the sign of tx minus rx.
        val rxHz = mhzToHz(rp.rxFreq)
        val txHz = mhzToHz(rp.txFreq)
        val delta = txHz - rxHz
        val duplex = when { delta < 0 -> "minus"; delta > 0 -> "plus"; else -> "simplex" }
        val tone = txTone(rp)
        logProgram(rp, tone)
        // Failures from an earlier run must not leak into this summary.
        programFailures.clear()

        // The steps are stored as lambdas, so nothing is sent until sequence receives them after
        // the probe.
        val steps = ArrayList<() -> Future<*>>()
        // Split programming applies only to non-simplex channels on models that support it.
        // Everything else uses duplex plus offset.
        val split = duplex != "simplex" && caps.splitProgramming
        if (!split) {
            steps += { selectBand(rxHz) }
            steps += { tolerantStep("设置频率") { setFrequency(rxHz) } }
            if (caps.fmModeCmd != 0) steps += { tolerantStep("设置接收模式（FM）") { setMode("rx", "设置接收模式（FM）") } }
        }
        if (split) {
            // 异频写法：VFO A 写接收频率，开启 Split，VFO B 写发射频率
            steps += { tolerantStep("选择 VFO A") { sendAndWait(frame(caps.bandA.first, caps.bandA.second), "选择 VFO A", timeoutMs = 800) } }
            steps += { tolerantStep("写接收频率（VFO A）") { setFrequency(rxHz, "写接收频率（VFO A）", vfo = "rx") } }
            if (caps.fmModeCmd != 0) steps += { tolerantStep("设置接收模式（FM）") { setMode("rx", "设置接收模式（FM）") } }
            steps += {
                tolerantStep("开启异频 Split") {
                    Logx.i("[${def.name}] 开启异频 Split（0F ${Num.toHex(caps.splitOnSub)}）")
                    sendAndWait(frame(0x0F, caps.splitOnSub), "开启异频 Split", timeoutMs = 800)
                }
            }
            steps += { tolerantStep("写发射频率（VFO B）") { setFrequency(txHz, "写发射频率（VFO B）", vfo = "tx") } }
            if (caps.fmModeCmd != 0) steps += { tolerantStep("设置发射模式（FM）") { setMode("tx", "设置发射模式（FM）") } }
        } else if (duplex != "simplex") {
            steps += { tolerantStep("设置双工") { setDuplex(duplex) } }
            steps += { tolerantStep("设置差频") { setOffset(delta) } }
        } else {
            steps += { tolerantStep("设置双工") { setDuplex("simplex") } }
        }
        // setRxToneOff is not wrapped in tolerantStep because it tolerates its own failures.
        if (!caps.skipRxToneOff) steps += { setRxToneOff() }
        if (tone != null) {
            steps += { if (tone.type == "dcs") setDcs(tone) else setTone(tone) }
        } else {
            // When no transmit tone is set, any previous tone is switched off explicitly.
            steps += { tolerantStep("清除亚音") { writeToneSquelch(0x00, "清除亚音") } } // 无发射亚音时显式关闭
        }

        // The probe runs before the steps so every step uses the address that answered.
        return probeAddress().thenCompose { sequence(steps) }
            .thenCompose {
                // The failures are copied before clearing. If any exist, the whole run fails with
                // a message that counts and lists them.
                val failures = programFailures.toList().also { programFailures.clear() }
                if (failures.isEmpty()) Future.completedFuture(Unit)
                else Future.failed<Unit>(IOException("写频未全部完成（${failures.size} 步）：${failures.joinToString("；")}"))
            }
    }
}
