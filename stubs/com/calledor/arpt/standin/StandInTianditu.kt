/*
 * Imitates Tianditu map tiles and place search for requests dispatched by StandInServer, refusing
 * a blank key or one in refusedKeys with 403 before any routing.
 */
package com.calledor.arpt.standin

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 天地图替身（由 [StandInServer] 分派）：
 *  - t0..t7.tianditu.gov.cn/{layer}_w/wmts?...&LAYER=..&tk=.. → 256×256 PNG，每层一种纯色
 *    （底图不透明，注记层半透明）；
 *  - api.tianditu.gov.cn/v2/search?postStr=<json>&type=query&tk=.. → 在自带的小地点表里检索，
 *    按 ArptApi.searchPlaces 读的格式回答。
 * 空白密钥或 StandInServer.refusedKeys 里的密钥一律 403。
 */
object StandInTianditu {
    data class Place(val name: String, val address: String, val lng: Double, val lat: Double,
                     val city: String, val type: String, val phone: String = "")

    /** 城市中心：关键字只对上城市时回 area。 */
    val CITIES = mapOf(
        "北京市" to (116.40717 to 39.90469), "上海市" to (121.47370 to 31.23037),
        "广州市" to (113.26436 to 23.12908), "杭州市" to (120.15507 to 30.27408),
        "深圳市" to (114.05787 to 22.54310),
    )

    val DEFAULT_PLACES = listOf(
        Place("天安门", "北京市东城区东长安街", 116.397477, 39.908692, "北京市", "景点"),
        Place("故宫博物院", "北京市东城区景山前街4号", 116.397029, 39.917839, "北京市", "景点", "010-85007938"),
        Place("广州塔", "广东省广州市海珠区阅江西路222号", 113.324520, 23.106414, "广州市", "景点", "020-89338222"),
        Place("外滩", "上海市黄浦区中山东一路", 121.490317, 31.241701, "上海市", "景点"),
        Place("东方明珠广播电视塔", "上海市浦东新区世纪大道1号", 121.499718, 31.239703, "上海市", "景点", "021-58791888"),
        Place("西湖", "浙江省杭州市西湖区", 120.141, 30.259, "杭州市", "景点"),
    )

    @Volatile var places: List<Place> = DEFAULT_PLACES

    private val COLORS = mapOf(
        "vec" to 0xFFE8EEF4L, "img" to 0xFF3A5F3AL, "ter" to 0xFFD8CBA8L,
        "cva" to 0x40203040L, "cia" to 0x40FFFFFFL, "cta" to 0x40503020L,
    )
    private val tiles = HashMap<String, ByteArray>()

    internal fun handle(ex: HttpExchange, host: String, rest: String) {
        val q = StandInServer.params(ex.requestURI.rawQuery)
        val tk = q["tk"].orEmpty()
        when {
            tk.isBlank() || tk in StandInServer.refusedKeys ->
                StandInServer.send(ex, 403, "{\"msg\":\"权限类型错误\",\"code\":1}".toByteArray(), "application/json; charset=utf-8")
            host == "api.tianditu.gov.cn" && rest == "/v2/search" -> StandInServer.json(ex, search(JSONObject(q["postStr"] ?: "{}")))
            host != "api.tianditu.gov.cn" && rest.endsWith("_w/wmts") -> {
                val layer = q["LAYER"] ?: rest.removePrefix("/").substringBefore("_w")
                // Unlike real Tianditu WMTS, which returns map imagery for the requested tile
                // matrix, row and column, this ignores those coordinates and serves each layer one
                // cached 256×256 solid-colour PNG, with a fallback colour for unknown layers.
                StandInServer.send(ex, 200, synchronized(tiles) { tiles.getOrPut(layer) { png(COLORS[layer] ?: 0xFFC8C8C8L) } }, "image/png")
            }
            else -> StandInServer.send(ex, 404, "not found".toByteArray())
        }
    }

    /**
     * 名称或类别含关键字的地点：在 mapBound（minLng,minLat,maxLng,maxLat）内的作为 pois；
     * 都在范围外时回 statistics.priorityCitys（按城市计数）；一个也没有而关键字对上城市时回 area。
     */
    private fun search(post: JSONObject): JSONObject {
        val kw = post.optString("keyWord").trim()
        val b = post.optString("mapBound").split(',').mapNotNull { it.trim().toDoubleOrNull() }
        val inBound = { p: Place -> b.size < 4 || (p.lng in b[0]..b[2] && p.lat in b[1]..b[3]) }
        // Unlike the real search API, which queries Tianditu's own place data, hits come only from
        // the places list, matched by name substring or exact type.
        val hits = places.filter { kw.isNotEmpty() && (it.name.contains(kw) || it.type == kw) }
        val pois = hits.filter(inBound).take(post.optInt("count", 20).coerceAtLeast(1))
        val out = JSONObject().put("status", JSONObject().put("infocode", 1000).put("cndesc", "服务正常"))
        when {
            pois.isNotEmpty() -> out.put("resultType", 1).put("count", pois.size).put("pois", JSONArray(pois.map {
                JSONObject().put("name", it.name).put("address", it.address).put("lonlat", "${it.lng},${it.lat}").put("phone", it.phone)
            }))
            hits.isNotEmpty() -> {
                val byCity = hits.groupBy { it.city }
                out.put("resultType", 2).put("count", hits.size)
                    .put("statistics", JSONObject().put("priorityCitys", JSONArray(byCity.map { (city, ps) ->
                        val c = CITIES[city] ?: (ps[0].lng to ps[0].lat)
                        JSONObject().put("adminName", city).put("count", ps.size).put("lonlat", "${c.first},${c.second}")
                    })))
                    .put("prompt", JSONArray().put(JSONObject().put("keyword", byCity.keys.first())))
            }
            else -> {
                val city = CITIES.entries.firstOrNull { kw.isNotEmpty() && (it.key.contains(kw) || kw.contains(it.key.removeSuffix("市"))) }
                if (city == null) out.put("resultType", 1).put("count", 0)
                else out.put("resultType", 3).put("count", 1)
                    .put("area", JSONObject().put("name", city.key).put("lonlat", "${city.value.first},${city.value.second}"))
                    .put("prompt", JSONArray().put(JSONObject().put("keyword", city.key)))
            }
        }
        return out
    }

    /** 一张 256×256 纯色 RGBA PNG（颜色 0xAARRGGBB）。 */
    private fun png(argb: Long): ByteArray {
        val px = byteArrayOf((argb shr 16).toByte(), (argb shr 8).toByte(), argb.toByte(), (argb shr 24).toByte())
        val row = ByteArray(1 + 256 * 4) { if (it == 0) 0 else px[(it - 1) % 4] }   // 行首 0：不滤波
        val idat = ByteArrayOutputStream().also { bo -> DeflaterOutputStream(bo).use { d -> repeat(256) { d.write(row) } } }
        val bos = ByteArrayOutputStream()
        val out = DataOutputStream(bos)
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            out.writeInt(data.size); out.write(type.toByteArray()); out.write(data)
            out.writeInt(CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(256); writeInt(256); write(byteArrayOf(8, 6, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return bos.toByteArray()
    }
}
