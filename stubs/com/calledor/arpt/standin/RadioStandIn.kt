package com.calledor.arpt.standin

import com.calledor.arpt.core.Num
import com.calledor.arpt.core.Tones
import com.calledor.arpt.radio.TxTone
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * 电台替身：代替一台经 TCP / UDP 串口桥（127.0.0.1，临时端口）接入的电台。
 *
 * 按 [protocol]（"calledor" / "quansheng" / "civ" / "kenwood" / "guohe"）拆帧、校验、解码各驱动发来的帧，
 * 把写进来的信道记成可读的 [channel]，收到的每帧记十六进制到 [frames]（CRC 不对或不认识的帧后缀「 ✗」）；
 * 只在驱动等回包的地方按真机的样子回话：
 *  - calledor：00 70 → 00 70 <型号 ASCII>；
 *  - quansheng：14 05 → 15 05 <固件版本 16 字节 + 20 字节 0>（同样加扰 + CRC）；
 *  - civ：发给本机地址的帧：03 → 03 <频率 BCD>，19 00 → 19 00 <地址>，认识的设置命令 → FB，其余 → FA；
 *    [civEcho] 时先把收到的每帧原样回显（总线回显）；
 *  - kenwood：不回话；
 *  - guohe：设置命令原样回显，0B → 32 字节状态帧，27 → 设备类型 1 字节。
 */
class RadioStandIn(@Volatile var protocol: String) {

    /** 电台里现在的信道。tone 为 [TxTone.text] 的写法，"" = 无亚音；name* 只有 calledor 的名称公告会填。 */
    data class Channel(
        val rxHz: Long = 0, val txHz: Long = 0, val mode: String = "", val tone: String = "",
        val rxToneOff: Boolean = false,
        val name: String = "", val nameHex: String = "", val nameGbk: String = "", val nameUtf8: String = "",
        val nameEncoding: String = "",   // utf8 / gbk / ascii：按字节能否严格解成 UTF-8 判断
    ) {
        val rxMHz get() = rxHz / 1e6
        val txMHz get() = txHz / 1e6
    }

    /** 电台身份：calledor 型号、quansheng 固件版本（≥ 1.0.17 用新命令集）、CI-V 地址、guohe 设备类型。 */
    @Volatile var model = "CalleDor Radio"
    @Volatile var firmware = "v1.0.17"
    @Volatile var civAddress = 0xA4
    @Volatile var civEcho = true
    @Volatile var guoheType = 0x01

    private val lock = Any()
    @Volatile var channel = Channel()
        private set
    private val log = ArrayList<String>()
    val frames: List<String> get() = synchronized(lock) { log.toList() }
    val count: Int get() = synchronized(lock) { log.size }

    // CI-V / 国赫的机内状态（在 lock 内读写）
    private var civTx = 0L; private var civDuplex = 0x10; private var civOffset = 0L; private var civSplit = false
    private var civToneHz = 0.0; private var civDcs = 0; private var civDcsRev = false; private var civSql = 0
    private var ghA = 0L; private var ghB = 0L; private var ghModeA = 6; private var ghModeB = 6
    private var ghSplit = false; private var ghVfo = 0
    // Kenwood 的 CT / TN / DT
    private var kwCt = 0; private var kwHz = 0.0; private var kwDcs = 0

    private var tcp: ServerSocket? = null
    private var udp: DatagramSocket? = null
    private val clients = CopyOnWriteArrayList<Socket>()

    /** 开 TCP 监听，返回端口。 */
    fun startTcp(): Int {
        val ss = ServerSocket(0, 8, LOOPBACK)
        tcp = ss
        thread(isDaemon = true, name = "radio-standin-tcp") {
            while (true) {
                val s = runCatching { ss.accept() }.getOrNull() ?: break
                s.tcpNoDelay = true
                clients += s
                thread(isDaemon = true, name = "radio-standin-link") { serve(s) }
            }
        }
        return ss.localPort
    }

    private fun serve(s: Socket) {
        val buf = ByteArray(1024)
        runCatching {
            val out = s.getOutputStream()
            val link = Link { out.write(it); out.flush() }
            val input = s.getInputStream()
            while (true) { val n = input.read(buf); if (n < 0) break; link.feed(buf.copyOf(n)) }
        }
        clients -= s
        runCatching { s.close() }
    }

    /** 开 UDP 监听，返回端口；回包发回来包的地址。 */
    fun startUdp(): Int {
        val ds = DatagramSocket(0, LOOPBACK)
        udp = ds
        val links = HashMap<SocketAddress, Link>()
        thread(isDaemon = true, name = "radio-standin-udp") {
            val buf = ByteArray(2048)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                if (runCatching { ds.receive(p) }.isFailure) break
                val from = p.socketAddress
                links.getOrPut(from) { Link { ds.send(DatagramPacket(it, it.size, from)) } }.feed(p.data.copyOf(p.length))
            }
        }
        return ds.localPort
    }

    /** 从电台一侧掐断所有 TCP 连接（监听照旧）。 */
    fun dropClients() {
        for (s in clients) runCatching { s.close() }
        clients.clear()
    }

    fun stop() {
        runCatching { tcp?.close() }; runCatching { udp?.close() }
        dropClients()
    }

    /** 一条链路：收字节 → 按协议拆帧 → [handle]。 */
    private inner class Link(val reply: (ByteArray) -> Unit) {
        private var buf = ByteArray(0)

        fun feed(bytes: ByteArray) {
            buf += bytes
            while (true) {
                val r = cut(buf) ?: break
                val frame = buf.copyOfRange(r.first, r.last + 1)
                buf = buf.copyOfRange(r.last + 1, buf.size)
                synchronized(lock) { handle(frame, reply) }
            }
        }
    }

    /** 在缓冲里找第一个完整帧（下标范围）；不完整时 null。 */
    private fun cut(b: ByteArray): IntRange? {
        fun find(pat: Int, n: Int, from: Int): Int {
            for (i in from..b.size - n) if ((0 until n).all { b[i + it].toInt() and 0xFF == pat }) return i
            return -1
        }
        fun range(s: Int, len: Int) = if (s < 0 || s + len > b.size) null else s until s + len
        return when (protocol) {
            "calledor" -> {
                val s = find(0xFD, 2, 0)
                val e = if (s < 0) -1 else find(0xFC, 2, s + 3)
                if (e < 0) null else s..e + 1
            }
            "quansheng" -> {
                var s = -1
                for (i in 0 until b.size - 1) if (b[i] == 0xAB.toByte() && b[i + 1] == 0xCD.toByte()) { s = i; break }
                if (s < 0 || s + 4 > b.size) null else range(s, 8 + Num.readLE(b, s + 2, 2).toInt())
            }
            "civ" -> {
                val s = find(0xFE, 2, 0)
                val e = if (s < 0) -1 else (s + 2 until b.size).firstOrNull { b[it] == 0xFD.toByte() } ?: -1
                if (e < 0) null else s..e
            }
            "kenwood" -> b.indexOf('\r'.code.toByte()).takeIf { it >= 0 }?.let { b.indexOfFirst { c -> c != '\n'.code.toByte() }..it }
            "guohe" -> {
                val s = find(0xA5, 4, 0)
                if (s < 0 || s + 5 > b.size) null else range(s, 5 + (b[s + 4].toInt() and 0xFF))
            }
            else -> null
        }
    }

    private fun handle(f: ByteArray, reply: (ByteArray) -> Unit) {
        val ok = when (protocol) {
            "calledor" -> calledor(f, reply)
            "quansheng" -> quansheng(f, reply)
            "civ" -> civ(f, reply)
            "kenwood" -> kenwood(String(f, Charsets.US_ASCII).trim())
            "guohe" -> guohe(f, reply)
            else -> true
        }
        log += Num.toHex(f, "") + if (ok) "" else " ✗"
    }

    private fun set(c: Channel) { channel = c }

    // ── calledor：FD FD <cmd> <data> FC FC ────────────────────────
    private fun calledor(f: ByteArray, reply: (ByteArray) -> Unit): Boolean {
        val cmd = f[2].toInt() and 0xFF
        val d = f.copyOfRange(3, f.size - 2)
        when {
            cmd == 0x00 && d.size == 1 && d[0] == 0x70.toByte() ->
                reply(byteArrayOf(0xFD.toByte(), 0xFD.toByte(), 0x00, 0x70) + model.toByteArray(Charsets.US_ASCII) +
                    byteArrayOf(0xFC.toByte(), 0xFC.toByte()))
            cmd == 0x00 -> {}
            cmd == 0x01 && d.size == 8 -> set(channel.copy(rxHz = be(d, 0, 4), txHz = be(d, 4, 4)))
            cmd == 0x02 && d.size == 2 -> set(channel.copy(mode = if (d[0].toInt() == 5) "FM" else "mode ${d[0]}"))
            cmd == 0x03 && d.size == 6 -> {
                val code = be(d, 4, 2).toInt()
                val tone = when (d[3].toInt()) {
                    0 -> if (code == 0) "" else TxTone("ctcss", code / 10.0).text()
                    1, 2 -> TxTone("dcs", 0.0, code, d[3].toInt() == 2).text()
                    else -> "?"
                }
                set(channel.copy(tone = tone, rxToneOff = d[0].toInt() == 0 && d[1].toInt() == 0 && d[2].toInt() == 0))
            }
            cmd == 0x09 && d.isNotEmpty() && d[0].toInt() == 0x02 -> setName(d.copyOfRange(1, d.size))
            else -> return false
        }
        return true
    }

    private fun setName(raw: ByteArray) {
        val utf8 = runCatching {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString()
        }.getOrNull()
        val gbk = String(raw, charset("GBK"))
        val enc = when { raw.all { it >= 0 } -> "ascii"; utf8 != null -> "utf8"; else -> "gbk" }
        set(channel.copy(name = utf8 ?: gbk, nameHex = Num.toHex(raw, ""), nameGbk = gbk,
            nameUtf8 = String(raw, Charsets.UTF_8), nameEncoding = enc))
    }

    // ── quansheng：AB CD <len LE> [加扰: type 2 + len 2 + body + CRC LE] DC BA ──
    private fun quansheng(pkt: ByteArray, reply: (ByteArray) -> Unit): Boolean {
        val p = qsXor(pkt)
        val n = Num.readLE(p, 2, 2).toInt()
        if (p[p.size - 2] != 0xDC.toByte() || p[p.size - 1] != 0xBA.toByte() || n < 4 ||
            Num.crc16Xmodem(p, 4, n).toLong() != Num.readLE(p, 4 + n, 2)) return false
        val type = Num.toHex(p.copyOfRange(4, 6), "")
        val body = p.copyOfRange(8, 8 + Num.readLE(p, 6, 2).toInt().coerceAtMost(n - 4))
        val v = Num.readLE(body, 0, 8)
        val newCmds = Regex("\\d+").findAll(firmware).map { it.value.toInt() }.toList()
            .let { a -> (0..2).map { a.getOrElse(it) { 0 } } }
            .let { (a, b, c) -> a * 1_000_000 + b * 1000 + c >= 1_000_017 }
        when (if (newCmds) type else LEGACY[type] ?: "-") {
            "1405" -> {
                val ver = firmware.toByteArray(Charsets.US_ASCII).copyOf(16) + ByteArray(20)
                val inner = byteArrayOf(0x15, 0x05) + Num.intLE(ver.size.toLong(), 2) + ver
                reply(qsXor(byteArrayOf(0xAB.toByte(), 0xCD.toByte()) + Num.intLE(inner.size.toLong(), 2) + inner +
                    Num.intLE(Num.crc16Xmodem(inner).toLong(), 2) + byteArrayOf(0xDC.toByte(), 0xBA.toByte())))
            }
            "9799" -> set(channel.copy(rxHz = v))
            "9699" -> set(channel.copy(txHz = v))
            "9599" -> set(channel.copy(mode = if (v == 'F'.code.toLong()) "FM" else v.toInt().toChar().toString()))
            "9899" -> set(channel.copy(tone = qsTone(v)))
            "9999" -> set(channel.copy(rxToneOff = v == 99L))
            "9399" -> {}
            else -> return false
        }
        return true
    }

    /** 发射亚音值：99 关；< 0x800 为 CTCSS 码表下标；否则 DCS Golay 码字（反相时整体异或 0x7FFFFF）。 */
    private fun qsTone(v: Long): String {
        if (v == 99L) return ""
        if (v < 0x800) return Tones.CTCSS.getOrNull(v.toInt())?.let { TxTone("ctcss", it).text() } ?: "?"
        val rev = v and 0x800 == 0L
        val w = (if (rev) v xor 0x7FFFFF else v).toInt()
        val key = w and 0x1FF
        var acc = key or 0x800
        repeat(12) { acc = acc shl 1; if (acc and 0x1000 != 0) acc = acc xor 0x8EA }
        if ((key or 0x800 or ((acc and 0xFFE) shl 11)) != w) return "?"
        return TxTone("dcs", 0.0, Integer.toOctalString(key).toInt(), rev).text()
    }

    private fun qsXor(b: ByteArray) = b.copyOf().also { for (i in 4 until it.size - 2) it[i] = (it[i].toInt() xor QS_XOR[(i - 4) % 16]).toByte() }

    // ── CI-V：FE FE <to> <from> <cmd> [sub] [data] FD ─────────────
    private fun civ(f: ByteArray, reply: (ByteArray) -> Unit): Boolean {
        if (civEcho) reply(f)
        if (f.size < 6 || f[2].toInt() and 0xFF != civAddress) return true   // 不是发给本机的：不理
        val from = f[3]
        val cmd = f[4].toInt() and 0xFF
        val sub = if (f.size > 6) f[5].toInt() and 0xFF else -1
        val d = if (f.size > 7) f.copyOfRange(6, f.size - 1) else ByteArray(0)
        fun answer(vararg body: Byte) = reply(byteArrayOf(0xFE.toByte(), 0xFE.toByte(), from, civAddress.toByte()) + body + 0xFD.toByte())
        val c = channel
        val good = when {
            cmd == 0x03 && f.size == 6 -> { answer(0x03, *Num.bcdLE(c.rxHz, 5)); return true }
            cmd == 0x19 && sub == 0x00 -> { answer(0x19, 0x00, civAddress.toByte()); return true }
            cmd == 0x07 -> true
            cmd == 0x05 && f.size == 11 -> civSet(c.copy(rxHz = bcdLE(f.copyOfRange(5, 10))))
            cmd == 0x25 && d.size == 5 && sub in 0..1 -> civSet(if (sub == 0) c.copy(rxHz = bcdLE(d)) else { civTx = bcdLE(d); c })
            cmd == 0x26 && d.isNotEmpty() -> { if (sub == 0) set(c.copy(mode = CIV_MODES.getOrElse(d[0].toInt()) { "mode ${d[0]}" })); true }
            cmd == 0x0F && sub in listOf(0x00, 0x01) -> { civSplit = sub == 1; civSet(c) }
            cmd == 0x0F && sub in 0x10..0x12 -> { civDuplex = sub; civSplit = false; civSet(c) }
            cmd == 0x0D && f.size == 9 -> { civOffset = bcdLE(f.copyOfRange(5, 8)) * 100; civSet(c) }
            cmd == 0x1B && sub == 0x00 && d.isNotEmpty() -> { civToneHz = bcdBE(d) / 10.0; civSet(c) }
            cmd == 0x1B && sub == 0x02 && d.size >= 2 -> {
                civDcsRev = d[0].toInt() and 0xF0 != 0; civDcs = bcdBE(d.copyOfRange(1, d.size)).toInt(); civSet(c)
            }
            cmd == 0x16 && sub == 0x5D && d.size == 1 -> { civSql = d[0].toInt(); civSet(c) }
            cmd == 0x16 && sub in listOf(0x43, 0x4B) && d.size == 1 -> { if (d[0].toInt() == 0) set(c.copy(rxToneOff = true)); true }
            else -> false
        }
        answer(if (good) 0xFB.toByte() else 0xFA.toByte())
        return good
    }

    /** 按机内状态算出发射频率与亚音。 */
    private fun civSet(c: Channel): Boolean {
        val tx = when {
            civSplit -> civTx
            civDuplex == 0x11 -> c.rxHz - civOffset
            civDuplex == 0x12 -> c.rxHz + civOffset
            else -> c.rxHz
        }
        val tone = when (civSql) {
            0 -> ""
            1, 2 -> TxTone("ctcss", civToneHz).text()
            3, 6, 7, 8, 9 -> TxTone("dcs", 0.0, civDcs, civDcsRev).text()
            else -> "?"
        }
        set(c.copy(txHz = tx, tone = tone))
        return true
    }

    // ── kenwood：<命令> <参数>\r\n，不回话 ───────────────────────
    private fun kenwood(line: String): Boolean {
        val cmd = line.take(2)
        val arg = line.drop(2).trim()
        val c = channel
        when {
            cmd == "ID" -> return true
            cmd == "FA" && arg.length == 11 -> return arg.toLongOrNull()?.let { set(c.copy(rxHz = it, txHz = it)) } != null
            cmd == "CT" && arg in listOf("0", "1", "2") -> kwCt = arg.toInt()
            cmd == "TN" -> kwHz = arg.toIntOrNull()?.let { Tones.CTCSS.getOrNull(it) } ?: return false
            cmd == "DT" -> kwDcs = arg.toIntOrNull()?.let { Tones.DCS.getOrNull(it) } ?: return false
            else -> return false
        }
        set(channel.copy(tone = when (kwCt) { 1 -> TxTone("ctcss", kwHz).text(); 2 -> TxTone("dcs", 0.0, kwDcs).text(); else -> "" },
            rxToneOff = kwCt == 0))
        return true
    }

    // ── guohe：A5 A5 A5 A5 <LEN> <CMD> <DATA> <CRC BE> ────────────
    private fun guohe(f: ByteArray, reply: (ByteArray) -> Unit): Boolean {
        val n = f[4].toInt() and 0xFF
        if (n < 3 || Num.crc16CcittFalse(f, 4, n - 1).toLong() != be(f, 3 + n, 2)) return false
        val cmd = f[5].toInt() and 0xFF
        val d = f.copyOfRange(6, 3 + n)
        fun frame(cmd: Int, data: ByteArray): ByteArray {
            val body = byteArrayOf((data.size + 3).toByte(), cmd.toByte()) + data
            return ByteArray(4) { 0xA5.toByte() } + body + Num.intBE(Num.crc16CcittFalse(body).toLong(), 2)
        }
        when {
            cmd == 0x0B -> {
                val s = ByteArray(24)
                s[1] = ghModeA.toByte(); s[2] = ghModeB.toByte(); s[11] = ghVfo.toByte()
                Num.intBE(ghA, 4).copyInto(s, 3); Num.intBE(ghB, 4).copyInto(s, 7)
                reply(frame(0x0B, s)); return true
            }
            cmd == 0x27 -> { reply(frame(0x27, byteArrayOf(guoheType.toByte()))); return true }
            cmd == 0x1B && d.size == 1 -> ghVfo = d[0].toInt()
            cmd == 0x09 && d.size == 8 -> { ghA = be(d, 0, 4); ghB = be(d, 4, 4) }
            cmd == 0x0A && d.size == 2 -> { ghModeA = d[0].toInt(); ghModeB = d[1].toInt() }
            cmd == 0x1C && d.size == 1 -> ghSplit = d[0].toInt() == 1
            cmd == 0x26 && d.isNotEmpty() -> {
                val tx = d[0].toInt() and 0xFF
                val tone = if (tx == 0) "" else GH_CTCSS.getOrNull(tx - 1)?.let { TxTone("ctcss", it).text() } ?: "?"
                set(channel.copy(tone = tone, rxToneOff = d.getOrElse(1) { 0 }.toInt() == 0))
            }
            else -> return false
        }
        reply(f)   // 设置命令：原样回显
        set(channel.copy(rxHz = ghA, txHz = if (ghSplit) ghB else ghA, mode = GH_MODES.getOrElse(ghModeA) { "mode $ghModeA" }))
        return true
    }

    private fun be(b: ByteArray, off: Int, n: Int): Long = (off until off + n).fold(0L) { v, i -> (v shl 8) or (b[i].toLong() and 0xFF) }
    private fun bcdBE(b: ByteArray): Long = b.fold(0L) { v, x -> v * 100 + (x.toInt() shr 4 and 0xF) * 10 + (x.toInt() and 0xF) }
    private fun bcdLE(b: ByteArray): Long = bcdBE(b.reversedArray())

    companion object {
        private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
        private val QS_XOR = intArrayOf(0x16, 0x6C, 0x14, 0xE6, 0x2E, 0x91, 0x0D, 0x40, 0x21, 0x35, 0xD5, 0x40, 0x13, 0x03, 0xE9, 0x80)
        /** 旧固件（< 1.0.17）命令 → 对应的新命令，14 05 两套相同。 */
        private val LEGACY = mapOf("1405" to "1405", "8888" to "9799", "7777" to "9699", "6666" to "9599", "5555" to "9399", "9999" to "9899")
        private val CIV_MODES = listOf("LSB", "USB", "AM", "CW", "RTTY", "FM", "WFM", "CW-R", "RTTY-R")
        private val GH_MODES = listOf("USB", "LSB", "CWR", "CWL", "AM", "WFM", "NFM", "DIGI", "PKT")
        private val GH_CTCSS = ("67.0 69.3 71.9 74.4 77.0 79.7 82.5 85.4 88.5 91.5 94.8 97.4 100.0 103.5 107.2 110.9 " +
            "114.8 118.8 123.0 127.3 131.8 136.5 141.3 146.2 150.0 151.4 156.7 159.8 162.2 165.5 167.9 171.3 173.8 " +
            "177.3 179.9 183.5 186.2 189.9 192.8 196.6 199.5 203.5 206.5 210.7 213.8 218.1 221.3 225.7 229.1 233.6 " +
            "237.1 241.8 245.5 250.3 254.1").split(" ").map { it.toDouble() }
    }
}
