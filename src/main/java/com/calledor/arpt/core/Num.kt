/*
 * Converts numbers to fixed-width byte arrays in little- or big-endian binary and packed BCD,
 * reads little-endian values back, formats bytes as hex and computes two CRC16 variants. The
 * big-endian BCD helper reverses the little-endian output. The XMODEM CRC uses a 256-entry table
 * built once at object init. CCITT-False works bit by bit with the same polynomial.
 */
package com.calledor.arpt.core

import java.util.Locale

/**
 * 进制与数值转换原语：十六进制、端序、BCD、CRC16。
 * 纯计算，无 I/O，可在后台协程直接调用。
 */
object Num {

    /** 字节数组→大写十六进制串，[sep] 为分隔符（默认空格）。 */
    fun toHex(bytes: ByteArray, sep: String = " "): String =
        bytes.joinToString(sep) { "%02X".format(Locale.US, it.toInt() and 0xFF) }

    /** 单字节→两位大写十六进制。 */
    fun toHex(v: Int): String = "%02X".format(Locale.US, v and 0xFF)

    /** 十六进制串→整数，失败返回 0。 */
    fun parseHex(text: String?): Int {
        val t = (text ?: "").trim().removePrefix("0x").removePrefix("0X")
        // Null, blank or invalid text returns 0, and so does text beyond Int range such as
        // "FFFFFFFF"; a leading "-" is accepted.
        return t.toIntOrNull(16) ?: 0
    }

    /** 非负整数→[size] 字节小端序。 */
    fun intLE(value: Long, size: Int): ByteArray {
        val out = ByteArray(size)
        var v = value
        // Low byte first, e.g. 0x1234 with size 2 gives 34 12; bytes that do not fit in size are
        // dropped.
        for (i in 0 until size) { out[i] = (v and 0xFF).toByte(); v = v ushr 8 }
        return out
    }

    /** 非负整数→[size] 字节大端序。 */
    fun intBE(value: Long, size: Int): ByteArray {
        val out = ByteArray(size)
        var v = value
        // Fills from the last index, e.g. 0x1234 with size 3 gives 00 12 34.
        for (i in (size - 1) downTo 0) { out[i] = (v and 0xFF).toByte(); v = v ushr 8 }
        return out
    }

    /** 十进制数值→[size] 字节压缩 BCD（小端：低位在前）。 */
    fun bcdLE(value: Long, size: Int): ByteArray {
        // Negative values are clamped to 0.
        var v = if (value < 0) 0L else value
        val out = ByteArray(size)
        for (i in 0 until size) {
            val twoDigits = (v % 100).toInt()   // 取两位十进制
            // Two decimal digits per byte, e.g. 1234 with size 2 gives 0x34 0x12; digits beyond
            // 2*size are dropped.
            out[i] = (((twoDigits / 10 shl 4) or (twoDigits % 10))).toByte()  // 压缩 BCD
            v /= 100
        }
        return out
    }

    /** 十进制数值→[size] 字节压缩 BCD（大端）。 */
    fun bcdBE(value: Long, size: Int): ByteArray {
        // Reversing gives 1234 as 12 34.
        return bcdLE(value, size).reversedArray()
    }

    /** 字节数组→小端无符号整数（最多 8 字节）。 */
    fun readLE(bytes: ByteArray, offset: Int, size: Int): Long {
        var r = 0L
        // Walks from the most significant byte down; out-of-range indices are skipped, so bytes
        // [01 02] read with size 4 give 0x0201.
        for (i in (size - 1) downTo 0) {
            val idx = offset + i
            if (idx < 0 || idx >= bytes.size) continue
            r = (r shl 8) or (bytes[idx].toLong() and 0xFF)
        }
        return r
    }

    /** CRC16 XMODEM（poly 0x1021, init 0x0000）。 */
    fun crc16Xmodem(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): Int {
        var crc = 0x0000
        for (k in offset until offset + length) {
            // The crc's high byte XORed with the input byte picks a table entry; an empty range
            // returns 0.
            crc = ((crc shl 8) xor CRC_TABLE[((crc ushr 8) xor (bytes[k].toInt() and 0xFF)) and 0xFF]) and 0xFFFF
        }
        return crc
    }

    /** CRC16 CCITT-False（poly 0x1021, init 0xFFFF）。 */
    fun crc16CcittFalse(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): Int {
        var crc = 0xFFFF
        for (k in offset until offset + length) {
            // With an empty range the result is the initial value 0xFFFF.
            crc = crc xor ((bytes[k].toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) and 0xFFFF
                else (crc shl 1) and 0xFFFF
            }
        }
        return crc and 0xFFFF
    }

    /**
     * Entry i is the CRC state after shifting i, placed in the high byte, through eight bit steps.
     */
    private val CRC_TABLE: IntArray = IntArray(256) { i ->
        var crc = i shl 8
        repeat(8) {
            crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
        }
        crc and 0xFFFF
    }
}
