/*
 * Opens a plain TCP socket to host:port and exposes it as a Transport. connect() runs on the
 * shared worker and has an 8-second timeout. A daemon reader thread then passes each received
 * chunk to deliver until the stream ends or fails, and reports the end through notifyClosed. write
 * serializes output on the instance monitor, and close clears isOpen before closing the socket so
 * the reader exits silently.
 */
package com.calledor.arpt.radio

import com.calledor.arpt.core.Future
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * TCP 直连：串口服务器 / 桥接板把串口转成 TCP。
 * 直接连 IP:端口，字节无损传。
 */
class TcpTransport(private val host: String, private val port: Int) : Transport() {
    private var socket: Socket? = null
    @Volatile private var reader: Thread? = null
    override val label get() = "TCP $host:$port"

    override fun connect(): Future<Unit> = async {
        if (host.isBlank()) throw IOException("没有填 TCP 地址（串口服务器/桥接板的 IP）")
        val s = Socket()
        // 8000 ms connect timeout. A timeout or refusal closes the socket, throws and fails the
        // Future.
        runCatching { s.connect(InetSocketAddress(host, port), 8000) }.onFailure { s.close() }.getOrThrow()
        // Turns off Nagle's algorithm so small command frames go out at once instead of being
        // batched.
        s.tcpNoDelay = true
        socket = s
        isOpen = true
        val th = Thread({ readLoop(s) }, "tcp-reader").apply { isDaemon = true }
        th.start()
        reader = th
    }

    /**
     * Reads up to 1024 bytes at a time and delivers a copy sized to n, because buf is reused on
     * the next read.
     */
    private fun readLoop(s: Socket) {
        val buf = ByteArray(1024)
        try {
            val input = s.getInputStream()
            while (isOpen) {
                val n = input.read(buf)
                if (n < 0) break                // peer closed
                deliver(buf.copyOf(n))
            }
            notifyClosed("TCP 连接已关闭（对端断开）")
        } catch (e: Exception) {
            // After close() has cleared isOpen, the socket exception is swallowed and onClosed is
            // not invoked.
            if (isOpen) notifyClosed("TCP 断链：${e.message}")
        }
    }

    override fun write(bytes: ByteArray): Future<Unit> = async {
        val s = socket ?: throw IOException("TCP 未连接")
        synchronized(this) {
            s.getOutputStream().write(bytes)
            s.getOutputStream().flush()
        }
    }

    override fun close() {
        // isOpen is cleared before the socket is closed so the reader's exception is not reported
        // as a drop.
        isOpen = false
        runCatching { socket?.close() }
        socket = null
        reader?.interrupt(); reader = null
    }
}
