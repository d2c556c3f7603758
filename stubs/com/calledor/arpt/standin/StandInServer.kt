package com.calledor.arpt.standin

import com.calledor.arpt.core.Geo
import com.calledor.arpt.data.Repeater
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本机替身服务器：一台 JDK HttpServer（127.0.0.1:随机端口），按路径第一段区分主机，顶替：
 *  - repeater-host.example/arpt（ArptApi）：data/repeaters.json（GET / HEAD）、contrib.php、
 *    report.php（POST 投票 / GET 状态）、search.php；repeater-server.example/arpt 下同样可用；
 *  - repeaters.example（ShardStore）：data/catalog-repeaters.json 与 data/shards/<id>.jsonl；
 *  - repeater-server.example/download（AppUpdater）：ver_arpt.txt 与 ARPT.apk（aapt 现做）；
 *  - 天地图 t0..t7 瓦片与 api 地点检索（见 [StandInTianditu]）。
 * 所有回答都由下面的状态现算：测试或启动脚本设 [repeaters]、[adminKey]、[refusedKeys] 等。
 * 凡客户端用 "" 读的键，这里也写在 "" 下（见各处注释）。
 */
object StandInServer {
    /** 有效票达到此数才判定可用、维护「已核实」。 */
    const val MIN_VOTES = 3

    enum class Apk { OWN, FOREIGN, SMALL }

    private var server: HttpServer? = null
    private val lock = Any()
    private val list = ArrayList<Repeater>()
    private var version = 1
    private var changedAt = System.currentTimeMillis()
    private var seq = 1000

    private class Vote(val ok: Boolean, val at: String)
    /** id → (客户端地址 → 票)：同一地址对同一台站只算一票。 */
    private val votes = HashMap<String, LinkedHashMap<String, Vote>>()

    @Volatile var adminKey = "admin-key"
    /** 天地图拒绝（403）的密钥；空白密钥也拒绝。 */
    val refusedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** 为 true 时 catalog 回 500，App 退回全量 repeaters.json。 */
    @Volatile var failCatalog = false
    @Volatile var apkVersion = 10
    /** ver_arpt.txt 的原文；null 时就是 [apkVersion]。 */
    @Volatile var versionText: String? = null
    /** ARPT.apk 给什么：本应用的包 / 别的包名 / 不足 512 KiB 的半截包。 */
    @Volatile var apk = Apk.OWN
    /** 收到的请求，"/主机/路径?查询"（原样），按到达顺序。 */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    fun count(prefix: String): Int = requests.count { it.startsWith(prefix) }

    /** 仓库里的中继台；设置即换新版本（ETag / Last-Modified / catalog rev 随之变）。 */
    var repeaters: List<Repeater>
        get() = synchronized(lock) { list.toList() }
        set(v) = synchronized(lock) { list.clear(); list.addAll(v); touch() }

    @Synchronized fun start(): HttpServer {
        server?.let { return it }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        s.start()
        StandInUrls.install()
        StandInUrls.routeTo(s.address.port)
        server = s
        return s
    }

    @Synchronized fun stop() {
        server?.let { StandInUrls.unroute(it.address.port); it.stop(0) }
        server = null
    }

    /** 回到初始状态：空仓库、无票、默认密钥与开关、清空请求记录。 */
    fun reset() {
        synchronized(lock) { list.clear(); votes.clear(); touch() }
        adminKey = "admin-key"; refusedKeys.clear(); failCatalog = false
        apkVersion = 10; versionText = null; apk = Apk.OWN; requests.clear()
        StandInTianditu.places = StandInTianditu.DEFAULT_PLACES
    }

    private fun touch() {
        version++
        // Last-Modified 只到秒：每次变化至少推后一秒，保证头一定变
        changedAt = maxOf(System.currentTimeMillis(), changedAt + 1000)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        requests += path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        val host = path.substringAfter('/').substringBefore('/')
        val rest = path.removePrefix("/$host")
        val post = ex.requestMethod == "POST"
        try {
            val arpt = (host == "repeater-host.example" || host == "repeater-server.example") && rest.startsWith("/arpt/")
            when {
                arpt && rest == "/arpt/data/repeaters.json" -> listFile(ex)
                arpt && rest == "/arpt/contrib.php" && post -> json(ex, contrib(JSONObject(body(ex))))
                arpt && rest == "/arpt/report.php" && post -> json(ex, report(JSONObject(body(ex)), addr(ex)))
                arpt && rest == "/arpt/report.php" -> json(ex, JSONObject().put("statuses", synchronized(lock) { statuses() }))
                arpt && rest.startsWith("/arpt/search.php") -> json(ex, search(rest.substringAfter("search.php")))
                host == "repeaters.example" && rest == "/data/catalog-repeaters.json" ->
                    if (failCatalog) send(ex, 500, "catalog 暂不可用".toByteArray()) else json(ex, catalog())
                host == "repeaters.example" && rest.startsWith("/data/shards/") -> shard(ex, rest.removePrefix("/data/"))
                host == "repeater-server.example" && rest == "/download/ver_arpt.txt" ->
                    send(ex, 200, (versionText ?: "$apkVersion").toByteArray(), "text/plain; charset=utf-8")
                host == "repeater-server.example" && rest == "/download/ARPT.apk" -> send(ex, 200, apkBytes(), "application/vnd.android.package-archive")
                host.endsWith("tianditu.gov.cn") -> StandInTianditu.handle(ex, host, rest)
                else -> send(ex, 404, "not found".toByteArray())
            }
        } catch (e: Exception) {
            send(ex, 500, "${e.javaClass.simpleName}: ${e.message}".toByteArray())
        }
    }

    // ---------------- 小工具 ----------------

    internal fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String = "text/plain; charset=utf-8") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    internal fun json(ex: HttpExchange, o: JSONObject) =
        send(ex, 200, o.toString().toByteArray(), "application/json; charset=utf-8")

    internal fun params(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    private fun addr(ex: HttpExchange) = ex.remoteAddress.address.hostAddress

    private fun nowIso() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())

    // ---------------- data/repeaters.json ----------------

    /** GET 给全量；HEAD 只给 ETag（内容摘要）、Last-Modified、Content-Length。 */
    private fun listFile(ex: HttpExchange) {
        val (bytes, at) = synchronized(lock) {
            JSONObject().put("repeaters", JSONArray(list.map { it.toJson() })).toString().toByteArray() to changedAt
        }
        val h = ex.responseHeaders
        h.set("ETag", "\"" + MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) } + "\"")
        h.set("Last-Modified", SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(at)))
        if (ex.requestMethod == "HEAD") {
            h.set("Content-Length", bytes.size.toString())   // HEAD 的长度只能走头
            ex.sendResponseHeaders(200, -1)
            ex.close()
        } else send(ex, 200, bytes, "application/json; charset=utf-8")
    }

    // ---------------- contrib.php ----------------

    /**
     * 新记录（本地 lp-… 或未知 id）：与已有记录同内容（sameContent）→ duplicateIds，不收；
     * 否则发新 id（idMap）。已知 id → 按上传内容改。deleted 只在 adminKey 对上时执行。
     */
    private fun contrib(req: JSONObject): JSONObject = synchronized(lock) {
        val idMap = JSONObject(); val dups = JSONArray()
        var added = 0; var updated = 0; val deleted = JSONArray()
        val arr = req.optJSONArray("repeaters") ?: JSONArray()
        val now = nowIso()
        for (i in 0 until arr.length()) {
            val rec = Repeater.fromJson(arr.optJSONObject(i) ?: continue)
            val idx = list.indexOfFirst { it.id == rec.id }
            if (idx >= 0) {
                if (list[idx].copy(updatedAt = "") != rec.copy(updatedAt = "")) { list[idx] = rec.copy(updatedAt = now); updated++ }
            } else if (list.any { it.sameContent(rec) }) {
                dups.put(rec.id)
            } else {
                var id: String
                do { id = "r${seq++}" } while (list.any { it.id == id })
                list += rec.copy(id = id, updatedAt = now)
                idMap.put(rec.id, id); added++
            }
        }
        val del = req.optJSONArray("deleted") ?: JSONArray()
        val admin = req.optString("adminKey").let { it.isNotEmpty() && it == adminKey }
        if (admin) for (i in 0 until del.length()) {
            val id = del.optString(i)
            if (list.removeAll { it.id == id }) { votes.remove(id); deleted.put(id) }
        }
        if (added + updated + deleted.length() > 0) touch()
        JSONObject().put("ok", true).put("added", added).put("updated", updated).put("deletedIds", deleted)
            .put("duplicates", dups.length()).put("deleteRejected", if (admin) 0 else del.length())
            .put("idMap", idMap).put("duplicateIds", dups)
    }

    // ---------------- report.php ----------------

    /** 每条 {"": id, "state": ok|down|cancel}（id 在 "" 下）；回 accepted（在 "" 下）等。 */
    private fun report(req: JSONObject, addr: String): JSONObject = synchronized(lock) {
        var acc = 0; var rej = 0; var ign = 0
        val flips = JSONArray()
        val arr = req.optJSONArray("reports") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: JSONObject()
            val id = o.optString("")
            when (cast(id, o.optString("state"), addr)) { 1 -> acc++; 0 -> ign++; else -> rej++ }
            flip(id)?.let { flips.put(it) }
        }
        JSONObject().put("", acc).put("rejected", rej).put("ignored", ign).put("flips", flips).put("statuses", statuses())
    }

    /** 测试用：从别的客户端地址投一票（同 report.php）；回 1 接受、0 忽略、-1 拒绝。 */
    fun vote(id: String, state: String, addr: String): Int = synchronized(lock) { cast(id, state, addr).also { flip(id) } }

    private fun cast(id: String, state: String, addr: String): Int {
        if (list.none { it.id == id } || state !in setOf("ok", "down", "cancel")) return -1
        val m = votes.getOrPut(id) { LinkedHashMap() }
        if (state == "cancel") return if (m.remove(addr) != null) 1 else 0
        if (m[addr]?.ok == (state == "ok")) return 0
        m[addr] = Vote(state == "ok", nowIso())
        return 1
    }

    /** 有效票达标时：可用占比 > 50% → 已核实，否则取消；标记真变了才算一次翻转。 */
    private fun flip(id: String): JSONObject? {
        val s = status(id)
        val total = s.optInt("total")
        val idx = list.indexOfFirst { it.id == id }
        if (total < MIN_VOTES || idx < 0) return null
        val to = s.optDouble("ratio") > 0.5
        val r = list[idx]
        if (r.verified == to) return null
        list[idx] = r.copy(verified = to, updatedAt = nowIso())
        touch()
        // 客户端的 id、to、ok 都读 ""：这里放 id
        return JSONObject().put("", id).put("name", r.name).put("from", r.verified)
            .put("down", s.optInt("down")).put("total", total)
    }

    private fun status(id: String): JSONObject {
        val v = votes[id]?.values ?: emptyList<Vote>()
        val ok = v.count { it.ok }; val total = v.size
        val ratio = if (total > 0) ok.toDouble() / total else 0.0
        // 客户端的 ok 与 okAt 都读 ""：这里放 ok 票数；okAt 另按原名写
        return JSONObject().put("", ok).put("down", total - ok).put("total", total).put("ratio", ratio)
            .put("available", if (total < MIN_VOTES) JSONObject.NULL else ratio > 0.5)
            .put("okAt", v.filter { it.ok }.maxOfOrNull { it.at } ?: "")
            .put("downAt", v.filter { !it.ok }.maxOfOrNull { it.at } ?: "")
    }

    private fun statuses(): JSONObject = JSONObject().also { o ->
        votes.forEach { (id, m) -> if (m.isNotEmpty()) o.put(id, status(id)) }
    }

    // ---------------- search.php ----------------

    /** [tail] 是路径里 search.php 之后的部分：<编码的关键字>&limit=..&lat=..&lng=..。 */
    private fun search(tail: String): JSONObject {
        val kw = URLDecoder.decode(tail.substringBefore('&'), "UTF-8").trim().lowercase(Locale.ROOT)
        val p = params(tail.substringAfter('&', ""))
        val limit = (p["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 50)
        val lat = p["lat"]?.toDoubleOrNull(); val lng = p["lng"]?.toDoubleOrNull()
        val hits = repeaters.filter { r ->
            kw.isNotEmpty() && listOf(r.name, r.callsign, r.province, r.city, r.country, r.district,
                Geo.formatFreq(r.rxFreq), Geo.formatFreq(r.txFreq)).any { it.lowercase(Locale.ROOT).contains(kw) }
        }.map { r ->
            r to if (lat != null && lng != null && Geo.isValid(r.lat, r.lng)) Geo.distanceM(lat, lng, r.lat, r.lng) else null
        }.let { l -> if (lat != null) l.sortedBy { it.second ?: Double.MAX_VALUE } else l }.take(limit)
        val results = JSONArray()
        for ((r, d) in hits) results.put(JSONObject()
            .put("", r.id)   // id 读 ""
            .put("name", r.name).put("sub", listOf(r.callsign, r.province + r.city, Geo.formatFreq(r.rxFreq) + " MHz")
                .filter { it.isNotBlank() }.joinToString(" · "))
            .put("lat", r.lat).put("lng", r.lng).put("distance", d ?: JSONObject.NULL).put("disabled", r.disabled))
        return JSONObject().put("", true).put("count", results.length()).put("results", results)   // 成功标志读 ""
    }

    // ---------------- 分片（repeaters.example） ----------------

    /** 国家代码 → 按省分的组；分片 id 为 "<国家>-<序号>"，文件 shards/<id>.jsonl。 */
    private fun groups(): Map<String, List<List<Repeater>>> = synchronized(lock) {
        list.groupBy { Repeater.countryCodeOf(it) }.mapValues { (_, rs) -> rs.groupBy { it.province }.values.toList() }
    }

    private fun catalog(): JSONObject {
        val countries = JSONArray()
        for ((cc, parts) in groups()) {
            val regions = JSONArray()
            parts.forEachIndexed { i, part ->
                val path = "shards/$cc-$i.jsonl"
                // 分片 id 与分片 rev 都读 ""：这里放 id；sha256 留空（客户端的摘要文本为空）
                regions.put(JSONObject().put("name", part[0].province).put("shards", JSONArray().put(JSONObject()
                    .put("", "$cc-$i").put("path", path).put("clientPath", path).put("sha256", "").put("count", part.size))))
            }
            countries.put(JSONObject().put("code", cc).put("regions", regions))
        }
        val (rev, total) = synchronized(lock) { "$version" to list.size }
        return JSONObject().put("", rev).put("total", total).put("countries", countries)   // rev 读 ""
    }

    private fun shard(ex: HttpExchange, path: String) {
        val id = path.removePrefix("shards/").removeSuffix(".jsonl")
        val part = groups()[id.substringBeforeLast('-')]?.getOrNull(id.substringAfterLast('-').toIntOrNull() ?: -1)
        if (part == null) send(ex, 404, "no shard".toByteArray())
        else send(ex, 200, part.joinToString("") { it.toJson().toString() + "\n" }.toByteArray(), "application/x-ndjson; charset=utf-8")
    }

    // ---------------- 安装包（aapt 现做，按包名 / 版本缓存） ----------------

    private val apks = HashMap<String, ByteArray>()

    private fun apkBytes(): ByteArray = when (apk) {
        Apk.OWN -> build("com.calledor.arpt", apkVersion)
        Apk.FOREIGN -> build("com.example.other", apkVersion)
        Apk.SMALL -> build("com.calledor.arpt", apkVersion).copyOf(4096)   // 有 PK 头，但不足 512 KiB
    }

    /** 最小清单 + 600 KiB 随机字节 asset（不压缩），保证超过 512 KiB 且能被解析。 */
    private fun build(pkg: String, code: Int): ByteArray = synchronized(apks) {
        apks.getOrPut("$pkg/$code") {
            val dir = Files.createTempDirectory("stand-in-apk").toFile()
            try {
                File(dir, "AndroidManifest.xml").writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"" +
                    " package=\"$pkg\" android:versionCode=\"$code\" android:versionName=\"1.0.$code\">" +
                    "<uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"29\"/><application/></manifest>")
                File(dir, "assets").mkdirs()
                File(dir, "assets/pad.bin").writeBytes(Random(code).nextBytes(600 * 1024))
                val out = File(dir, "out.apk")
                val p = ProcessBuilder("aapt", "package", "-M", "$dir/AndroidManifest.xml",
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-A", "$dir/assets", "-0", "", "-F", out.path)
                    .redirectErrorStream(true).start()
                val log = p.inputStream.readBytes().toString(Charsets.UTF_8)
                p.waitFor()
                check(out.isFile) { "aapt 没有生成安装包：$log" }   // aapt 写不出 -F 时也返回 0
                out.readBytes()
            } finally { dir.deleteRecursively() }
        }
    }
}
