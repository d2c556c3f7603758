/*
 * Checks a remote version code against the installed one and, on request, downloads, validates and
 * hands the update package to the system installer. check fetches the version text on a Background
 * worker, turns it into a number with parseRemoteCode, and delivers a State on the main thread,
 * caching it for throttled automatic calls. downloadAndInstall streams the package to
 * UpdateFileProvider.apkFile, rejects truncated, undersized, non-zip or foreign-package files,
 * then records the attempt in the arpt.upd preferences before calling install. A later check
 * compares that record with the remote and local codes to flag an install that did not take
 * effect.
 */
package com.calledor.arpt.net

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.calledor.arpt.BuildConfig
import com.calledor.arpt.core.Config
import com.calledor.arpt.core.Logx
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 版本检查 + 站内下载安装
 * - 远端版本号取文本中第一个数字的整数部分，与本机版本号 BuildConfig.VERSION_CODE 比较
 */
object AppUpdater {

    /**
     * Result of a check; installFailed is true when a recorded install attempt for this same
     * remote code was made at the current local code, while the failure-path State carries only
     * hasUpdate=false with the zero and empty defaults.
     */
    data class State(
        val hasUpdate: Boolean,
        val remoteCode: Int = 0,
        val remoteText: String = "",
        val installFailed: Boolean = false,
    )

    /**
     * Ten minutes: 10 × 60 × 1000 = 600,000 ms during which automatic checks may reuse the cached
     * State.
     */
    const val CHECK_THROTTLE_MS = 10 * 60 * 1000L
    private var lastCheckAt = 0L
    private var cached: State? = null
    /**
     * Guards only automatic checks against overlapping requests; manual checks neither test nor
     * set it.
     */
    private var inFlight = false

    /**
     * Takes the first dotted number and keeps the part before its first dot, e.g. "v12.3.4 build"
     * → "12.3.4" → 12; text with no digits, or a leading number too large for Int, yields 0, which
     * check never treats as an update.
     */
    fun parseRemoteCode(text: String): Int =
        Regex("(\\d+(?:\\.\\d+)*)").find(text)
            ?.groupValues?.get(1)?.substringBefore('.')?.toIntOrNull() ?: 0

    private const val APK_MIN_BYTES = 512 * 1024  // 合法 APK 远大于此，防 404 页保存被安装

    /**
     * Record of the last launched install: remote code, local code at that moment, timestamp, and
     * whether its failure was already logged.
     */
    private data class UpdTry(val code: Int, val local: Int, val at: Long, val warned: Boolean)

    private fun readUpdTry(ctx: Context): UpdTry? {
        val sp = ctx.getSharedPreferences("arpt.upd", Context.MODE_PRIVATE)
        val code = sp.getInt("code", -1)
        /**
         * A missing record reads as -1, so any negative code means no attempt is recorded.
         */
        if (code < 0) return null
        return UpdTry(code, sp.getInt("local", 0), sp.getLong("at", 0),
            sp.getBoolean("warned", false))
    }

    private fun writeUpdTry(ctx: Context, code: Int, local: Int, warned: Boolean = false) =
        ctx.getSharedPreferences("arpt.upd", Context.MODE_PRIVATE)
            .edit()
            .putInt("code", code).putInt("local", local)
            .putLong("at", System.currentTimeMillis())
            .putBoolean("warned", warned).apply()

    private fun clearUpdTry(ctx: Context) =
        ctx.getSharedPreferences("arpt.upd", Context.MODE_PRIVATE).edit().clear().apply()

    /** 检查更新；manual=false 时受节流与去重约束，失败不回调 */
    fun check(ctx: Context, manual: Boolean, onResult: (State) -> Unit) {
        val now = System.currentTimeMillis()
        // The cached result is reused only for automatic calls inside the window; manual calls
        // always fetch.
        if (!manual && cached != null && now - lastCheckAt < CHECK_THROTTLE_MS) {
            Background.ui { onResult(cached!!) }
            return
        }
        if (!manual) {
            if (inFlight) return
            inFlight = true
        }
        // Stamped before the fetch, so the window counts from when a check starts.
        lastCheckAt = now
        Background.run({
            val raw = Http.get(Config.UPDATE_CODE_URL, 15_000)
            val remote = parseRemoteCode(raw)
            // - sticky：记录的安装尝试对应同一远端版本且本机版本未变，说明上次安装没成功
            // - warned：该次失败已提示过，不再重复
            var t = readUpdTry(ctx)
            // An attempt recorded for this same remote code, made while the local code was the
            // current one, means the last install did not take effect.
            val sticky = t != null && t.code == remote && t.local == BuildConfig.VERSION_CODE
            val has = remote > BuildConfig.VERSION_CODE && remote > 0
            if (has) {
                Logx.i("版本更新：发现新版本（远端 #${remote}，当前 #${BuildConfig.VERSION_CODE}，原文「${raw.trim().take(16)}」）")
                // The warned flag is persisted so the install-failure message is logged once per
                // recorded attempt rather than on every check.
                if (sticky && !t!!.warned) {
                    writeUpdTry(ctx, t.code, t.local, warned = true)
                    Logx.e("版本更新：上次安装没装成功（远端 #${remote}、本机仍 #${BuildConfig.VERSION_CODE}）—— 系统提示「未安装应用」一般是【包比已装版本旧】或【签名证书不一致】，两种都得在发版这边解决，不是 App 的问题")
                }
            } else {
                // A remote code not above the local one makes any recorded attempt stale.
                if (t != null) clearUpdTry(ctx)
                Logx.i("版本更新：已是最新（#${BuildConfig.VERSION_CODE}）")
            }
            State(hasUpdate = has, remoteCode = remote, remoteText = raw.trim(),
                installFailed = sticky)
        }) { result ->
            if (!manual) inFlight = false
            // Runs on the main thread; inFlight is released before the outcome is handled, so a
            // later automatic check can start even after a failure.
            result.onSuccess { state ->
                cached = state
                onResult(state)
            }.onFailure {
                Logx.w("版本更新：检查失败 ${it.message}")
                // Automatic failures stay silent and leave the previous cached State in place.
                if (manual) onResult(State(hasUpdate = false))   // 手动时给反馈
            }
        }
    }

    /** 下载安装包并拉起安装；onProgress 0..100（-1=长度未知），onDone null=成功，否则为错误信息 */
    fun downloadAndInstall(ctx: Context, state: State, onProgress: (Int) -> Unit,
                           onDone: (error: String?) -> Unit) {
        Background.run({
            val target = UpdateFileProvider.apkFile(ctx)
            // Removes any earlier download so a leftover file is never mistaken for the new one.
            target.delete()
            val conn = (URL(Config.UPDATE_APK_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 300_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36")
                connect()
            }
            // contentLength is -1 when the server sends no length, which disables both the
            // percentage and the completeness check below.
            val total = conn.contentLength
            val input = conn.inputStream
            val output = target.outputStream()
            val buf = ByteArray(8192)
            var done = 0L
            var read: Int
            // The streams and the connection are closed whether the copy ends or throws.
            try {
                while (input.read(buf).also { read = it } > 0) {
                    output.write(buf, 0, read)
                    done += read
                    // Example: 500,000 of 2,000,000 bytes gives 25; an unknown length reports -1
                    // for every chunk.
                    val pct = if (total > 0) (done * 100 / total).toInt() else -1
                    Background.ui { onProgress(pct) }
                }
            } finally { output.close(); input.close(); conn.disconnect() }
            // 大小 + 头魔术校验：服务器端文件可能没传完整，防安装损坏的包
            if (total > 0 && done < total) {
                throw IOException("安装包下载不完整（${done} / ${total} 字节），请检查网络后重试")
            }
            if (target.length() < APK_MIN_BYTES) {
                throw IOException("下载到的文件只有 ${target.length()} 字节，不是安装包（服务器上那个文件可能没传完整）")
            }
            // Reads the first four bytes, where every APK carries the zip local-file header.
            val magic = ByteArray(4).also { FileInputStream(target).use { s -> s.read(it) } }
            if (!magic.contentEquals("PK\u0003\u0004".toByteArray())) {
                throw IOException("下载到的文件不是有效的安装包（开头不是 PK 头，服务器可能返回了错误页面而非 APK）")
            }
            // Asks the system to parse the archive; null means it is not a readable package.
            val archive = ctx.packageManager.getPackageArchiveInfo(target.absolutePath, 0)
                ?: throw IOException("安装包已损坏或下载不完整（系统无法解析），请重试")
            // 只接受本应用的包：同包名时系统安装器会再核对签名证书与已装版本一致
            if (archive.packageName != ctx.packageName) {
                // A valid package of another app is deleted so it cannot be picked up later.
                target.delete()
                throw IOException("下载到的安装包不是本应用（包名 ${archive.packageName}），已拒绝安装")
            }
            target
        }) { result ->
            result.onSuccess { file ->
                writeUpdTry(ctx, state.remoteCode, BuildConfig.VERSION_CODE)
                // The attempt is recorded just before launching, so the next check can tell from
                // the unchanged local code that the install never completed; an exception from
                // install is reported through onDone instead of escaping.
                try { install(ctx, file); onDone(null) }
                catch (e: Throwable) {
                    Logx.e("版本更新失败（拉起安装）：${e.message}")
                    onDone(e.message ?: "系统拒绝安装")
                }
            }.onFailure {
                val msg = it.message ?: "下载失败"
                Logx.e("版本更新失败：$msg")
                onDone(msg)
            }
        }
    }

    /**
     * Builds the install intent and throws if it cannot be launched; downloadAndInstall turns that
     * throw into an error message.
     */
    private fun install(ctx: Context, file: File) {
        val intent = if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 the package is exposed as a content URI under the app's own fileprovider
            // authority, since plain file URIs cannot be passed to other apps there.
            Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.parse("content://${ctx.packageName}.fileprovider/update"))
        } else {
            // Falls back to the cache directory when external storage is unavailable; a failed
            // copy throws, so the caller reports it instead of launching the installer.
            val dir = ctx.getExternalFilesDir(null) ?: ctx.cacheDir
            val p = File(dir, "arpt-update.apk")
            p.parentFile?.mkdirs(); file.copyTo(p, overwrite = true)
            Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.fromFile(p))
        }.apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)   // 从 Application ctx 起需要 NEW_TASK
        }
        // 8.0+ 需要「安装未知应用」授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
            // Checked after the intent is built, so nothing is launched without the permission.
            throw SecurityException("缺少「安装未知应用」权限")
        }
        ctx.startActivity(intent)
    }
}
