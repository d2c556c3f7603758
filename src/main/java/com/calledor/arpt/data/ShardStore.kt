/*
 * Builds the full repeater list from a server-side catalog of shard files, keeping a local copy of
 * each shard and a manifest of their digests under the app's files directory. loadAll drives the
 * flow: fetchCatalog parses the nested country, region and shard lists, then readManifest supplies
 * the previously recorded digests. fetchShard reuses or downloads each shard, and parseJsonl turns
 * its bytes into Repeater objects. writeManifest records the catalog's digests only after every
 * shard succeeded and at least one repeater was parsed.
 */
package com.calledor.arpt.data

import android.content.Context
import com.calledor.arpt.core.Logx
import com.calledor.arpt.net.Http
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * 分片存储——从服务端的 catalog + shards 拉取中继数据，本地 SHA 校验。
 *
 * 服务端路径（相对 base）：
 *   /data/catalog-repeaters.json              目录索引（countries[].regions[].shards[]）
 *   /data/<shard.path>                        每个分片的 jsonl（路径相对 /data/）
 * 端上缓存：
 *   filesDir/<shard.clientPath>               分片本地镜像
 *   filesDir/shards/.manifest.json            已缓存的 {id→sha256} + catalog 顶层 rev
 *
 * loadAll() 策略：
 *   1) 拉 catalog 拿到 rev + shards 列表
 *   2) 对每个分片：本地有缓存且 sha 未变 → 直接用；否则下载
 *   3) 下载后 SHA 校验（一次重试），通过才覆盖落盘
 *   4) 拼接所有分片解析成 List<Repeater>，记录 manifest
 */
class ShardStore(private val context: Context) {

    /**
     * Shared prefix for both the catalog URL and every shard download URL.
     */
    private val base: String get() = "https://repeaters.example".trimEnd(*charArrayOf())

    private fun cacheDir(): File = File(context.filesDir, "shards")
    private fun manifestFile(): File = File(cacheDir(), ".manifest.json")
    /**
     * Backslashes become forward slashes, so a clientPath of "shards\cn\a.jsonl" resolves to
     * filesDir/shards/cn/a.jsonl; shard files need not sit inside cacheDir.
     */
    private fun localFile(clientPath: String): File =
        File(context.filesDir, clientPath.replace('\\', '/'))

    /**
     * Canonical paths resolve ".." segments before comparing. The appended separator means
     * filesDir itself, or a sibling such as filesDir plus "2", does not count as inside. Any I/O
     * error counts as outside.
     */
    private fun isWithinFilesDir(clientPath: String): Boolean = try {
        val baseDir = context.filesDir.canonicalFile
        val target = localFile(clientPath).canonicalFile
        target.path.startsWith(baseDir.path + File.separator)
    } catch (_: Exception) { false }

    /**
     * One shard entry from the catalog; sha256 is the digest both compared against downloads and
     * stored in the manifest.
     */
    private data class ShardRef(
        val id: String,
        val path: String,
        val clientPath: String,
        val sha256: String,
        val rev: String,
        val count: Int,
    )
    private data class Catalog(
        val rev: String,
        val total: Int,
        val shards: List<ShardRef>,
    )

    /** 读 manifest：返回 (rev, {id→sha256}) */
    private fun readManifest(): Pair<String, MutableMap<String, String>> {
        val mf = manifestFile()
        /**
         * With no manifest file, loadAll finds no recorded digests and downloads every shard.
         */
        if (!mf.isFile) return "" to HashMap()
        return try {
            val o = JSONObject(mf.readText())
            val map = HashMap<String, String>()
            o.optJSONObject("shards")?.let { sh ->
                sh.keys().forEach { k -> map[k] = sh.optString(k) }
            }
            (o.optString("")) to map
        } catch (_: Throwable) { "" to HashMap() }
    }

    private fun writeManifest(rev: String, map: Map<String, String>) {
        // Write errors are swallowed, so a failed manifest write costs only a re-download on the
        // next load.
        try {
            cacheDir().mkdirs()
            val shards = JSONObject(); map.forEach { (k, v) -> shards.put(k, v) }
            val o = JSONObject().put("", rev).put("shards", shards)
            manifestFile().writeText(o.toString())
        } catch (_: Throwable) {}
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "".format(it)
        }

    /** 拉 catalog 索引；网络或解析失败返回 null */
    private fun fetchCatalog(): Catalog? {
        // 时间戳参数绕过缓存，保证读到最新 catalog
        val url = "$base/data/catalog-repeaters.json?_t=${System.currentTimeMillis()}"
        return try {
            val body = Http.get(url, 15000)
            val o = JSONObject(body)
            val rev = o.optString("")
            val total = o.optInt("total", 0)
            val shards = mutableListOf<ShardRef>()
            // countries[] → regions[] → shards[]
            val countriesArr = o.optJSONArray("countries") ?: JSONArray()
            for (i in 0 until countriesArr.length()) {
                // Missing or malformed levels are skipped rather than failing the whole catalog.
                val c = countriesArr.optJSONObject(i) ?: continue
                val regions = c.optJSONArray("regions") ?: continue
                for (j in 0 until regions.length()) {
                    val r = regions.optJSONObject(j) ?: continue
                    val sh = r.optJSONArray("shards") ?: continue
                    for (k in 0 until sh.length()) {
                        val s = sh.optJSONObject(k) ?: continue
                        val path = s.optString("path")
                        val clientPath = s.optString("clientPath")
                        // Entries lacking either path, or whose clientPath resolves outside
                        // filesDir, are dropped before any download.
                        if (path.isEmpty() || clientPath.isEmpty()) continue
                        if (!isWithinFilesDir(clientPath)) continue
                        shards.add(ShardRef(
                            id = s.optString(""),
                            path = path, clientPath = clientPath,
                            sha256 = s.optString("sha256"),
                            rev = s.optString("", rev),
                            count = s.optInt("count", 0),
                        ))
                    }
                }
            }
            // A catalog with no usable shards is reported as failure, which makes loadAll return
            // null.
            if (shards.isEmpty()) null else Catalog(rev, total, shards)
        } catch (e: Throwable) {
            Logx.e("${e.message}")
            null
        }
    }

    /** 拉单个分片：本地有缓存且 sha 命中 → 直接读；否则从网络拉 + sha 校验 + 落盘；失败返回 null */
    private fun fetchShard(s: ShardRef, cachedSha: String?): ByteArray? {
        val local = localFile(s.clientPath)
        // 1) 本地缓存命中
        if (local.isFile && cachedSha == s.sha256) {
            val cached = try { local.readBytes() } catch (_: Throwable) { null }
            if (cached != null && (s.sha256.isEmpty() || sha256(cached) == s.sha256)) return cached
        }
        // 2) 网络拉（最多 2 次）
        var lastBody: ByteArray? = null
        // A network error skips to the next attempt; a digest mismatch is logged with its attempt
        // number, 1 or 2.
        repeat(2) { attempt ->
            val body = try {
                val text = Http.get("$base/data/${s.path.trimStart(*charArrayOf())}", 20000)
                text.toByteArray(Charsets.UTF_8)
            } catch (_: Throwable) { null } ?: return@repeat
            lastBody = body
            if (s.sha256.isEmpty() || sha256(body) == s.sha256) {
                // If writing to disk fails, the verified bytes are still returned for this load.
                try { local.parentFile?.mkdirs(); local.writeBytes(body) } catch (_: Throwable) {}
                return body
            }
            Logx.e("${s.id}${attempt+1}")
        }
        // A null lastBody means both downloads failed, as opposed to downloads that failed
        // verification.
        Logx.e("${s.id}${if (lastBody == null) "（下载失败）" else ""}")
        return null
    }

    private fun parseJsonl(bytes: ByteArray): List<Repeater> {
        val out = ArrayList<Repeater>(64)
        // Blank lines and lines that are not valid JSON objects are skipped silently.
        for (line in String(bytes, Charsets.UTF_8).lineSequence()) {
            val ln = line.trim(); if (ln.isEmpty()) continue
            val o = try { JSONObject(ln) } catch (_: Throwable) { null } ?: continue
            out.add(Repeater.fromJson(o))
        }
        return out
    }

    /**
     * 聚拢所有分片 → 中继全集；记录本次 manifest。
     * 全部成功 → 返回；任一分片拉不到或结果为空 → 返回 null。
     */
    fun loadAll(): List<Repeater>? {
        val catalog = fetchCatalog() ?: return null
        val (oldRev, oldShards) = readManifest()
        // Capacity uses the catalog's total, with a floor of 64 when total is missing or small.
        val out = ArrayList<Repeater>(catalog.total.coerceAtLeast(64))
        val newShas = HashMap<String, String>()
        for (ref in catalog.shards) {
            // Recorded digests are trusted only when the manifest revision matches the catalog's
            // or is empty; otherwise every shard is downloaded again.
            val cachedSha = if (oldRev == catalog.rev || oldRev.isEmpty()) oldShards[ref.id] else null
            // One failed shard aborts the whole load and leaves the old manifest untouched.
            val body = fetchShard(ref, cachedSha) ?: return null
            out.addAll(parseJsonl(body))
            // The catalog's digest is recorded, not one computed from the bytes.
            newShas[ref.id] = ref.sha256
        }
        if (out.isEmpty()) return null
        writeManifest(catalog.rev, newShas)
        Logx.i("已从分片加载中继台：${out.size} 条（catalog rev ${catalog.rev}${catalog.shards.size}")
        return out
    }

    /** 清缓存 */
    fun clearCache() {
        try {
            // Removes everything under shards, including the manifest; shard files whose
            // clientPath lies elsewhere in filesDir remain.
            cacheDir().listFiles()?.forEach { it.deleteRecursively() }
        } catch (_: Throwable) {}
    }
}
