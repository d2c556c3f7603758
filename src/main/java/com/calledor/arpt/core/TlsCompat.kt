/*
 * On API 24 and lower, this builds a trust store from the device's CA certificates plus one
 * bundled root. It wraps that store in a TLS context and installs its socket factory as the
 * process-wide HttpsURLConnection default.
 */
package com.calledor.arpt.core

import android.content.Context
import android.os.Build
import com.calledor.arpt.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * 在 API 24 及以下为默认 HTTPS 连接补充内置的 ISRG Root X1 根证书：
 * 将系统可信证书（AndroidCAStore）与 res/raw 中的 ISRG Root X1 合并为新的信任库，
 * 并设为 HttpsURLConnection 的默认 SSLSocketFactory。
 *
 * 新系统保持原样。全程兜底：补充失败只记录警告，保持系统默认。
 */
object TlsCompat {

    fun install(context: Context) {
        // API 25 and above return untouched, while API 24 continues.
        if (Build.VERSION.SDK_INT >= 25) return
        runCatching {
            val cf = CertificateFactory.getInstance("X.509")
            val isrgRoot = context.resources.openRawResource(R.raw.isrg_root_x1).use {
                cf.generateCertificate(it)
            }

            // 从空的密钥库开始，合并系统可信证书（AndroidCAStore）+ ISRG Root X1
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            val sysStore = KeyStore.getInstance("AndroidCAStore").apply { load(null, null) }
            var sysCount = 0
            val aliases = sysStore.aliases()
            while (aliases.hasMoreElements()) {
                (sysStore.getCertificate(aliases.nextElement()) as? X509Certificate)?.let {
                    // Counter-based aliases sys-0, sys-1 and so on keep entries from overwriting
                    // each other; non-X.509 entries are skipped and not counted.
                    ks.setCertificateEntry("sys-$sysCount", it); sysCount++
                }
            }
            // Added last under its own alias, so it never replaces a system entry.
            ks.setCertificateEntry("isrg-root-x1", isrgRoot)

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(ks)

            val sc = SSLContext.getInstance("TLS")
            sc.init(null, tmf.trustManagers, null)
            // Only HttpsURLConnection instances created after this call pick up the new factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
            Logx.i("已为 Android ${Build.VERSION.RELEASE} 补充 ISRG Root X1（系统 CA 并入 $sysCount 张）")
        }.onFailure {
            // Any exception from the steps above ends here, leaving the default factory as it was.
            Logx.w("补充根证书失败，保持系统默认（老系统上服务器功能会验签失败）：${it.message}")
        }
    }
}
