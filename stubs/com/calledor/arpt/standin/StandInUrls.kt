package com.calledor.arpt.standin

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory

/**
 * 替身路由：顶替 App 写死的 https 主机（中继仓库、分片、下载站、天地图）。
 * 整个 JVM 装一个 URLStreamHandlerFactory，把 https://<替身主机>/<路径>?<查询> 改发到
 * http://127.0.0.1:<端口>/<主机>/<路径>?<查询>；端口在连接时读 System 属性 [PORT]。
 * 其它 https 地址照旧走 JDK 自带的处理器。
 *
 * 端口放 System 属性而不放字段：每个 Robolectric 沙箱各自加载本类一份，而 java.net.URL
 * （连同只能设一次的工厂）和 System 是整个 JVM 共用的。先到的沙箱装上工厂，后来的只设属性。
 */
object StandInUrls {
    const val PORT = "arpt.standin.port"
    private const val INSTALLED = "arpt.standin.factory"
    val HOSTS = setOf(
        "repeater-host.example", "repeaters.example", "repeater-server.example",
        "api.tianditu.gov.cn") + (0..7).map { "t$it.tianditu.gov.cn" }

    /** 装工厂；跨沙箱 / 类加载器只装一次。 */
    fun install() {
        synchronized(System.getProperties()) {
            if (System.getProperty(INSTALLED) != null) return
            val jdkHttps = URL("https://jdk-handler.invalid/")   // 装工厂前先建：留住 JDK 的 https 处理器
            URL.setURLStreamHandlerFactory(URLStreamHandlerFactory { protocol ->
                if (protocol.equals("https", ignoreCase = true)) Handler(jdkHttps) else null  // null：JDK 默认
            })
            System.setProperty(INSTALLED, javaClass.classLoader.toString())
        }
    }

    /** 替身所在端口（StandInServer.start 调用）。没设时 https 照旧走 JDK。 */
    fun routeTo(port: Int) { System.setProperty(PORT, port.toString()) }
    fun unroute(port: Int) { synchronized(System.getProperties()) { if (System.getProperty(PORT) == "$port") System.clearProperty(PORT) } }

    private class Handler(private val jdkHttps: URL) : URLStreamHandler() {
        override fun getDefaultPort() = 443
        override fun openConnection(u: URL): URLConnection = openConnection(u, null)
        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            val port = System.getProperty(PORT)
            if (port != null && u.host.lowercase() in HOSTS) {
                // u.file = 路径 + "?" + 查询（App 写的原样）
                return URL("http", "127.0.0.1", port.toInt(), "/" + u.host.lowercase() + u.file).openConnection(Proxy.NO_PROXY)
            }
            val real = URL(jdkHttps, u.toExternalForm())      // 同协议：沿用 JDK 的处理器
            return if (p == null) real.openConnection() else real.openConnection(p)
        }
    }
}
