/*
 * Wraps HttpURLConnection for single blocking text requests. open sets the method and uses one
 * timeout for both connect and read. check turns any status outside 200..299 into an IOException,
 * and read then takes the body as UTF-8 and disconnects. get and postJson both end in read, while
 * head reads only headers into a Head. The calls block, so they must run off Android's main
 * thread.
 */
package com.calledor.arpt.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 极简 HTTP：GET / POST JSON / HEAD；非 2xx 抛 IOException（消息含状态码）。 */
object Http {

    /** HEAD 的结果；[tag] 由 ETag、Last-Modified、长度拼成，用于判断服务器数据是否变了。 */
    data class Head(val code: Int, val etag: String, val lastModified: String, val length: Long) {
        /**
         * A missing header adds an empty part; for example, no ETag gives
         * "|<Last-Modified>|<length>". The length is −1 when the server sends no Content-Length.
         */
        val tag: String get() = "$etag|$lastModified|$length"
    }

    private fun open(url: String, method: String, timeoutMs: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = timeoutMs; readTimeout = timeoutMs
        }

    /** 读应答正文（UTF-8）；非 2xx 时抛错。 */
    private fun read(conn: HttpURLConnection): String = try {
        // The status is checked before the body is read, so an error status throws without
        // reading. disconnect runs on both paths.
        check(conn).inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } finally { conn.disconnect() }

    private fun check(conn: HttpURLConnection): HttpURLConnection {
        val code = conn.responseCode
        // Redirect and error statuses such as 304 or 404 all throw "HTTP <code>".
        if (code !in 200..299) throw IOException("HTTP $code")
        return conn
    }

    fun get(url: String, timeoutMs: Int = 15000): String = read(open(url, "GET", timeoutMs))

    fun postJson(url: String, body: String, timeoutMs: Int = 15000): String {
        val conn = open(url, "POST", timeoutMs)
        // doOutput must be set before the output stream is opened. Writing the body sends the
        // request, and read then collects the response.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        return read(conn)
    }

    fun head(url: String, timeoutMs: Int = 10000): Head {
        val conn = open(url, "HEAD", timeoutMs)
        try {
            check(conn)
            // responseCode was already read by check, so this call returns that same status
            // without another request.
            return Head(conn.responseCode, conn.getHeaderField("ETag") ?: "",
                conn.getHeaderField("Last-Modified") ?: "", conn.contentLengthLong)
        } finally { conn.disconnect() }
    }
}
