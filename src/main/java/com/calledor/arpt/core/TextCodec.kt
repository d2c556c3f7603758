/*
 * Turns outgoing text into bytes one code point at a time under a byte cap, using GBK or UTF-8.
 * normalize maps any name to "utf8" or "gbk", and both label and encode go through it, so unknown
 * or null names act as GBK. encode returns the bytes, the encoding actually used, whether the cap
 * cut the text, and which characters GBK could not map.
 */
package com.calledor.arpt.core

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * 发送文本→字节 的统一编码。
 * - utf8：按 Unicode 逐码点编码。
 * - gbk：优先 GBK；GBK 表不含的字符（如 emoji）替换为 `?` 并计数。
 * 另设字节上限（默认 64）：超出则截断，只保留能放下的前缀。
 *
 * 按码点逐个编码，使混合串（中文+emoji）的字节与逐字符计量一致。
 */
object TextCodec {

    /** 归一化编码名（供持久化与比较）：utf8/unicode → "utf8"，其余 → "gbk"。 */
    fun normalize(enc: String?): String {
        // Case, spaces, hyphens and underscores are ignored, so " UTF_8 " becomes "utf8".
        val c = enc?.trim()?.lowercase().orEmpty().replace("-", "").replace("_", "").replace(" ", "")
        return when (c) {
            "gbk" -> "gbk"
            "utf8", "unicode" -> "utf8"
            else -> "gbk"
        }
    }

    /** 对用户的编码显示标签：GBK / UTF-8。 */
    fun label(enc: String?): String = if (normalize(enc) == "utf8") "UTF-8" else "GBK"

    /**
     * 编码结果。[encoding] 为实际生效编码（"utf8"/"gbk"）；[truncated] 为是否因字节上限截断
     * （[bytes] 仅前缀）；[missing]/[missingCount] 为被替换为 `?` 的字符去重列表与总数（UTF-8 下恒空）。
     */
    data class Encoded(
        val bytes: ByteArray,
        val encoding: String,
        val truncated: Boolean,
        val missing: List<String>,
        val missingCount: Int
    )

    fun encode(text: String, enc: String?, maxBytes: Int = 64): Encoded {
        val n = normalize(enc)
        /**
         * If the GBK charset cannot be loaded, cs is null and the text goes through the UTF-8
         * branch.
         */
        val cs: Charset? = if (n == "gbk") runCatching { Charset.forName("GBK") }.getOrNull() else null
        val out = ByteArrayOutputStream()
        /**
         * The linked set lists each unmappable character once in first-seen order, while
         * missingCount counts every occurrence.
         */
        val missing = linkedSetOf<String>()
        var missingCount = 0
        var i = 0
        var truncated = false
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val seg = String(Character.toChars(cp))
            // Advances by 2 for a surrogate pair, so an emoji is encoded whole.
            i += Character.charCount(cp)
            val b: ByteArray = when {
                // ASCII is written as-is in both encodings without consulting the encoder.
                cp < 0x80 -> byteArrayOf(cp.toByte())               // ASCII：单字节
                cs != null ->
                    if (cs.newEncoder().canEncode(seg)) seg.toByteArray(cs)
                    else { missing.add(seg); missingCount++; byteArrayOf('?'.code.toByte()) }  // GBK 表缺：计数→?
                else -> seg.toByteArray(Charsets.UTF_8)              // UTF-8（不计数）
            }
            // 码点为原子单元：放不下即截断并停止，仅保留前缀。
            if (maxBytes > 0 && out.size() + b.size > maxBytes) { truncated = true; break }
            // With maxBytes 4 in UTF-8, "中中" keeps only the first 3 bytes and sets truncated; a
            // maxBytes of 0 or less means no cap.
            out.write(b)
        }
        // encoding 为实际使用的编码：GBK 不可用时回落 utf8。
        val effective = if (cs != null) "gbk" else "utf8"
        return Encoded(out.toByteArray(), effective, truncated, missing.toList(), missingCount)
    }
}
