/*
 * Wraps the HTTP calls to the repeater backend and the Tianditu place search, turning their JSON
 * replies into Kotlin data classes. Every backend address goes through url(), and GET requests for
 * changing data go through noCache. Replies are read with org.json opt getters, so missing fields
 * become defaults. fetchRepeaters, contribute, report and searchPlaces signal failure with
 * ApiException, while fetchStatuses returns null and searchRepeatersRemote returns an empty list.
 * report and fetchStatuses share parseStatuses, and the Settings instance is read only for the map
 * key in searchPlaces.
 */
package com.calledor.arpt.net

import com.calledor.arpt.core.Config
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.RepeaterStore
import com.calledor.arpt.data.Settings
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 调用云端接口：
 *   data/repeaters.json —— 仓库主文件（获取全量）
 *   contrib.php —— 回写新增 + 删除
 *   search.php  —— 远程仓库搜索
 *   report.php  —— 提交使用反馈，并拉取服务器端状态
 *   天地图       —— 地点检索
 */
class ArptApi(private val settings: Settings) {

  /** 服务基址（去掉末尾斜杠）。 */
  private fun base() = "https://repeater-host.example/arpt".trimEnd('/')

  /** 绝对地址原样，相对地址拼到 [base] 下。 */
  private fun url(s: String) =
    if (s.startsWith("http://") || s.startsWith("https://")) s else "${base()}/${s.trimStart('/')}"

  /** 给 GET 地址加时间戳参数，避免读到缓存里的旧数据。 */
  private fun noCache(url: String): String {
    // The separator depends on whether a query string already exists: "a/b" gets "?" and "a/b?x=1"
    // gets "&". The current millisecond time then makes each request URL distinct.
    val sep = if ('?' in url) '&' else '?'
    return url + sep + "" + System.currentTimeMillis()
  }

  /** 拉取云端仓库主文件，返回转发器列表。 */
  fun fetchRepeaters(): List<Repeater> {
    // Uses a 20-second timeout for the full repository download.
    val resp = Http.get(noCache(url(Config.PATH_REPEATERS)), timeoutMs = 20000)
    // Accepts two shapes: an object holding a "repeaters" array, or a bare top-level array. If the
    // object parse fails or lacks the key, the whole reply is parsed again as an array.
    val root = runCatching { JSONObject(resp) }.getOrNull()
    val arr = root?.optJSONArray("repeaters")
      ?: runCatching { JSONArray(resp) }.getOrNull()
    // An empty array is rejected in the same way as an unparseable reply, so callers never receive
    // an empty list from this method.
    if (arr == null || arr.length() == 0) {
      throw ApiException("服务器数据为空或格式不正确")
    }
    val out = ArrayList<Repeater>()
    for (i in 0 until arr.length()) {
      // Entries that are not JSON objects are skipped, and the output keeps the server's array
      // order.
      arr.optJSONObject(i)?.let { Repeater.fromJson(it) }?.let { out += it }
    }
    return out
  }

  /** 取仓库主文件的响应头（HEAD）。 */
  fun repeatersHead(): Http.Head = Http.head(url(Config.PATH_REPEATERS))

  /**
   * 把本地变更回写到云端（走 contrib.php）。
   *  - [sent] 上传的转发器；[deletedIds] 待删除 id（非空时才上传）；
   *  - [adminKey] 管理员密钥，非空白时才上传。
   */
  fun contribute(
    sent: List<Repeater>,
    deletedIds: List<String>,
    adminKey: String,
  ): JSONObject {
    val payload = JSONObject()
    val repArr = JSONArray()
    for (r in sent) repArr.put(r.toJson())
    // "repeaters" is always sent, even as an empty array. "deleted" and "adminKey" are left out
    // entirely when empty or blank.
    payload.put("repeaters", repArr)
    if (deletedIds.isNotEmpty()) {
      val delArr = JSONArray()
      for (id in deletedIds) delArr.put(id)
      payload.put("deleted", delArr)
    }
    if (adminKey.isNotBlank()) payload.put("adminKey", adminKey)

    val resp = Http.postJson(url(Config.PATH_CONTRIB), payload.toString())
    // A reply that is not JSON becomes an ApiException quoting its first 40 characters, which
    // helps spot raw script text or an HTML error page.
    return runCatching { JSONObject(resp) }
      .getOrElse { throw ApiException("服务器未返回 JSON（contrib.php 可能没有被 PHP 执行）：${resp.take(40)}") }
  }

  /** 提交一条使用反馈（report.php），返回服务端的处理结果。 */
  fun report(id: String, state: String): ReportResult {
    val payload = JSONObject()
      .put("reports", JSONArray().put(JSONObject().put("", id).put("state", state)))
    val resp = Http.postJson(url(Config.PATH_REPORT), payload.toString())
    val root = runCatching { JSONObject(resp) }
      .getOrElse { throw ApiException("服务器未返回 JSON（report.php 可能没有被 PHP 执行）：${resp.take(40)}") }
    // A missing "flips" array gives an empty list. Non-object entries are skipped, and absent
    // fields become 0, false or an empty string.
    val flips = ArrayList<Flip>()
    val arr = root.optJSONArray("flips")
    if (arr != null) {
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        flips += Flip(
          id = o.optString(""), name = o.optString("name"),
          from = o.optBoolean("from"), to = o.optBoolean(""),
          ok = o.optInt(""), down = o.optInt("down"), total = o.optInt("total"),
        )
      }
    }
    // Counts missing from the reply default to 0, and statuses reuse the same parser as
    // fetchStatuses.
    return ReportResult(
      accepted = root.optInt(""),
      rejected = root.optInt("rejected"),
      ignored = root.optInt("ignored"),
      flips = flips,
      statuses = parseStatuses(root),
    )
  }

  /** 一次上报的处理结果（服务端返回）。 */
  data class ReportResult(
    val accepted: Int,
    val rejected: Int,
    val ignored: Int,
    val flips: List<Flip>,
    val statuses: Map<String, RepeaterStore.Status>,
  )

  /**
   * One entry of the server's "flips" array, pairing a repeater id and name with two boolean
   * values and three counters.
   */
  data class Flip(
    val id: String, val name: String,
    val from: Boolean, val to: Boolean,
    val ok: Int, val down: Int, val total: Int,
  )

  /** 从服务端拉取最新状态；失败返回 null。 */
  fun fetchStatuses(): Map<String, RepeaterStore.Status>? = runCatching {
    /**
     * Reads the report path with GET and a 10-second timeout. Any network or parse exception is
     * caught by runCatching and turned into null.
     */
    val root = JSONObject(Http.get(noCache(url(Config.PATH_REPORT)), timeoutMs = 10000))
    parseStatuses(root)
  }.getOrNull()

  /**
   * A reply without a "statuses" object yields an empty map rather than null.
   */
  private fun parseStatuses(root: JSONObject): Map<String, RepeaterStore.Status> {
    val st = root.optJSONObject("statuses") ?: return emptyMap()
    // LinkedHashMap keeps the server's key order, and non-object values are skipped.
    val out = LinkedHashMap<String, RepeaterStore.Status>()
    for (id in st.keys()) {
      val s = st.optJSONObject(id) ?: continue
      // org.json isNull is true for both an absent key and an explicit null, so in either case
      // available becomes null rather than false. A missing ratio becomes 0.0.
      out[id] = RepeaterStore.Status(
        ok = s.optInt(""),
        down = s.optInt("down"),
        total = s.optInt("total"),
        ratio = s.optDouble("ratio", 0.0),
        available = if (s.isNull("available")) null else s.optBoolean("available"),
        okAt = s.optString(""),
        downAt = s.optString("downAt"),
      )
    }
    return out
  }

  // ======================= 远程仓库搜索（search.php） =======================

  /** 远程搜索命中的一处转发器。 */
  data class RemoteHit(
    val id: String,
    val name: String,
    val sub: String,
    val lat: Double,
    val lng: Double,
    val distance: Double,        // 服务端回传 null 时为 NaN
    val disabled: Boolean,
  )

  /**
   * 远程搜索仓库，最多返回 [limit] 条（限制在 1..50）；坐标有效（非 NaN、非 0）时一并带上查询点。
   * 任何失败（网络 / 非 JSON 等）都返回空列表。
   */
  fun searchRepeatersRemote(
    keyword: String,
    lat: Double,
    lng: Double,
    limit: Int = 10,
  ): List<RemoteHit> {
    /**
     * A blank keyword returns at once without a network request.
     */
    val kw = keyword.trim()
    if (kw.isEmpty()) return emptyList()
    /**
     * Clamps the limit, for example 0 becomes 1 and 80 becomes 50.
     */
    val lim = limit.coerceIn(1, 50)
    val reqUrl = buildString {
      append(url("search.php")).append("").append(enc(kw))
      append("&limit=").append(lim)
      // Coordinates are sent only when both are real numbers and neither is exactly 0.0. A point
      // lying exactly on the equator or prime meridian is therefore sent without a location.
      if (!lat.isNaN() && !lng.isNaN() && lat != 0.0 && lng != 0.0) {
        append("&lat=").append(lat).append("&lng=").append(lng)
      }
    }
    /**
     * The return statements inside runCatching leave the whole function, and any thrown exception
     * falls through to the empty list.
     */
    return runCatching {
      val root = JSONObject(Http.get(noCache(reqUrl), timeoutMs = 12000))
      if (!root.optBoolean("", false)) return emptyList()
      val arr = root.optJSONArray("results") ?: return emptyList()
      val out = ArrayList<RemoteHit>(arr.length())
      for (i in 0 until arr.length()) {
        // Stops at the clamped limit even if the server sends more results.
        if (out.size >= lim) break
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optString("")
        // Results without an id are dropped, and a blank name falls back to the id.
        if (id.isEmpty()) continue
        out += RemoteHit(
          id = id,
          name = o.optString("name").ifBlank { id },
          sub = o.optString("sub"),
          lat = o.optDouble("lat", 0.0),
          lng = o.optDouble("lng", 0.0),
          // null 视作 NaN（无距离）
          distance = if (o.isNull("distance")) Double.NaN else o.optDouble("distance", Double.NaN),
          disabled = o.optBoolean("disabled", false),
        )
      }
      out
    }.getOrElse { emptyList() }
  }

  // ======================= 天地图地点检索 =======================
  data class Place(
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
    val phone: String = "",
    // 真实地点（poi）为 false；由行政区中心凑出的选项为 true。
    val areaCenter: Boolean = false,
  )

  /** 天地图检索结果。[suggestion] 取自 prompt[0].keyword；[statsTotal] 仅在追加了
   *  行政区选项时取返回的 count，否则为 0。 */
  data class SearchResult(
    val places: List<Place>,
    val suggestion: String = "",
    val statsTotal: Int = 0,
  )

  /**
   * 天地图地点检索（queryType=1，level 限制在 1..18，count 限制在 1..100）。
   *
   * 天地图返回的 status 有时是对象 {infocode,cndesc}、有时是纯字符串，统一按 infocode 判错。
   * 没有 pois 时退回到 area 的行政区中心；仍为空且有 statistics.priorityCitys 时，
   * 把其中的行政区（最多 5 个）作为中心点选项追加。
   */
  fun searchPlaces(keyword: String, level: Int, mapBound: String, count: Int = 20): SearchResult {
    /**
     * Clamps the inputs, for example level 20 becomes 18 and count 0 becomes 1. Start is fixed at
     * 0, so only the first page is requested.
     */
    val postStr = JSONObject()
      .put("keyWord", keyword)
      .put("level", level.coerceIn(1, 18))
      .put("mapBound", mapBound)
      .put("queryType", 1)
      .put("start", 0)
      .put("count", count.coerceIn(1, 100))
      .toString()
    /**
     * Both the JSON query and the key are URL-encoded, because the query contains braces and
     * quotes.
     */
    val reqUrl = "https://api.tianditu.gov.cn/v2/search" +
      "?postStr=${enc(postStr)}&type=query&tk=${enc(settings.tiandituKey)}"

    val respStr = try {
      Http.get(reqUrl, timeoutMs = 12000)
    } catch (e: Exception) {
      // A 403 is recognised only by the text of the exception message. Any other exception is
      // rethrown unchanged.
      if ((e.message ?: "").contains("403")) {
        throw ApiException(
          "天地图拒绝请求（HTTP 403）：密钥是「浏览器端」但请求不像浏览器（301012），" +
            "或该密钥开了域名白名单（301007）。换一把自己的密钥试试，" +
            "或在控制台把白名单去掉"
        )
      }
      throw e
    }
    val root = JSONObject(respStr)

    val statusObj = root.optJSONObject("status")
    /**
     * Handles both status forms: an object's infocode, or a string parsed as a number. A missing
     * or non-numeric status counts as 1000, so "status":"1000" and no status both pass.
     */
    val infocode = statusObj?.optInt("infocode", 1000)
      ?: root.optString("status").toIntOrNull() ?: 1000
    if (infocode != 1000) {
      // Uses cndesc when present; otherwise the message shows the numeric infocode.
      val desc = statusObj?.optString("cndesc").orEmpty().ifBlank { "" }
      throw ApiException("天地图搜索失败：${desc.ifBlank { "infocode=$infocode" }}")
    }

    val suggestion = root.optJSONArray("prompt")?.optJSONObject(0)
      ?.optString("keyword").orEmpty()

    val places = ArrayList<Place>()
    val pois = root.optJSONArray("pois")
    if (pois != null) {
      for (i in 0 until pois.length()) {
        val o = pois.optJSONObject(i) ?: continue
        // lonlat is longitude first: "116.4,39.9" gives lng 116.4 and lat 39.9. Entries with
        // malformed coordinates are dropped.
        val ll = o.optString("lonlat").split(',')
        if (ll.size < 2) continue
        val lng = ll[0].toDoubleOrNull() ?: continue
        val lat = ll[1].toDoubleOrNull() ?: continue
        places += Place(
          name = o.optString("name"),
          address = o.optString("address"),
          lat = lat, lng = lng,
          phone = o.optString("phone"),
        )
      }
    }

    // 没有 POI 时，退回到行政区（area）中心点
    if (places.isEmpty()) {
      // This fallback adds at most one place. Its name comes from the area, or from the trimmed
      // keyword if the area name is blank.
      val area = root.optJSONObject("area")
      val ll = (area?.optString("lonlat") ?: "").split(',')
      if (ll.size >= 2) {
        val lng = ll[0].toDoubleOrNull()
        val lat = ll[1].toDoubleOrNull()
        if (lat != null && lng != null) {
          val name = area?.optString("name").orEmpty().ifBlank { keyword.trim() }
          places += Place(
            name = name,
            address = "行政区划中心",
            lat = lat, lng = lng,
            areaCenter = true,
          )
        }
      }
    }

    // 行政区命中统计：
    //   "statistics": { "priorityCitys": [ {adminCode,adminName,count,lonlat}, … ] }
    // 仅在仍无结果时，把前 5 个行政区中心作为选项追加。
    val statsObj = root.optJSONObject("statistics")
    val priCitys = statsObj?.optJSONArray("priorityCitys")
    val areaCenters = ArrayList<Place>()
    /**
     * Runs only if neither pois nor area produced a place, and takes at most the first five
     * cities.
     */
    if (places.isEmpty() && priCitys != null) {
      val maxAreas = minOf(priCitys.length(), 5)
      for (i in 0 until maxAreas) {
        val o = priCitys.optJSONObject(i) ?: continue
        val ll = o.optString("lonlat").split(',')
        if (ll.size < 2) continue
        val lng = ll[0].toDoubleOrNull() ?: continue
        val lat = ll[1].toDoubleOrNull() ?: continue
        areaCenters += Place(
          name = o.optString("adminName").ifBlank { "" },
          address = "${o.optInt("count", 0)} 条命中 · 行政区中心",
          lat = lat, lng = lng,
          areaCenter = true,
        )
      }
    }
    places.addAll(areaCenters)
    /**
     * statsTotal is the top-level count only when city centres were appended; in every other case
     * it is 0.
     */
    return SearchResult(
      places = places,
      suggestion = suggestion,
      statsTotal = if (areaCenters.isNotEmpty()) root.optInt("count", 0) else 0,
    )
  }

  /**
   * URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
   */
  private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

  /**
   * Carries a message meant to be shown to the user as it stands.
   */
  class ApiException(message: String) : Exception(message)
}
