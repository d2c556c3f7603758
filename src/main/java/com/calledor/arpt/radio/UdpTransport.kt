/*
 * Exchanges datagrams with one peer through a connected DatagramSocket and exposes it as a
 * Transport. connect() runs on the shared worker, resolves the host and binds the socket to that
 * peer. A daemon reader thread then delivers each datagram as one chunk. UDP has no end of stream,
 * so the loop ends only through an exception or a cleared isOpen.
 */
package com.calledor.arpt.radio

import com.calledor.arpt.core.Future
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * UDP：串口服务器 / 桥接板的 UDP 模式。
 * **有连接**（connect() 内部 connect 到 host:port）—— 这样只会收该对端发到本机的包。字节无损传。
 */
class UdpTransport(private val host: String, private val port: Int) : Transport() {
    private var socket: DatagramSocket? = null
    @Volatile private var reader: Thread? = null
    override val label get() = "UDP $host:$port"

    override fun connect(): Future<Unit> = async {
        if (host.isBlank()) throw IOException("没有填 UDP 地址（串口服务器/桥接板的 IP）")
        // Binds to any free local port.
        val s = DatagramSocket()
        s.soTimeout = 0          // 阻塞读（一直挂着收）
        // 单对端：只收它的，发也只发给它；解析或连接失败时关掉这个 socket
        runCatching { s.connect(InetAddress.getByName(host), port) }.onFailure { s.close() }.getOrThrow()
        socket = s
        isOpen = true
        val th = Thread({ readLoop(s) }, "udp-reader").apply { isDaemon = true }
        th.start()
        reader = th
    }

    private fun readLoop(s: DatagramSocket) {
        // Any datagram longer than 2048 bytes is cut to the buffer size by receive.
        val buf = ByteArray(2048)
        try {
            while (isOpen) {
                // A fresh packet each time resets its length to the full buffer, so p.length is
                // the size of this datagram only.
                val p = DatagramPacket(buf, buf.size)
                s.receive(p)                       // 阻塞；close() 关 socket 时抛出退出
                deliver(p.data.copyOf(p.length))
            }
        } catch (e: Exception) {
            // The exception caused by close() arrives with isOpen already false, so no close
            // reason is emitted.
            if (isOpen) notifyClosed("UDP 接收中断：${e.message}")
        }
    }

    override fun write(bytes: ByteArray): Future<Unit> = async {
        val s = socket ?: throw IOException("UDP 未连接")
        // The packet carries no address; the connected socket sends it to host:port. Each send is
        // one whole datagram, so no lock is taken.
        s.send(DatagramPacket(bytes, bytes.size))
    }

    override fun close() {
        isOpen = false
        runCatching { socket?.close() }   // 解除 receive 的阻塞
        socket = null
        reader?.interrupt(); reader = null
    }
}
