/*
 * Keeps the repeater list in memory behind one lock, with id sets that record each entry's origin
 * (server baseline, local addition, local deletion) and a map of local edits to server entries,
 * and mirrors all of it to a JSON snapshot file. load() fills the collections first, either from
 * the snapshot or from the bundled asset. Each mutating method changes the collections under the
 * lock, then calls save() and notifyChanged() after releasing it. applyServerList merges a fresh
 * server list while keeping local additions and locally changed flags. contributions() and
 * deletions() build the upload, and settleContributed() and settleDeleted() clear whatever the
 * server accepted.
 */
package com.calledor.arpt.data

import android.content.Context
import com.calledor.arpt.core.Geo
import com.calledor.arpt.core.Logx
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地中继台数据库，状态落盘到应用私有目录的 repeaters_state.json。
 *
 * 三个来源：
 *   1. assets/repeaters.json（没有可用的本地状态时作为基线）
 *   2. 服务器数据（applyServerList 覆盖）
 *   3. 本机用户手动添加/修改/删除
 *
 * 关键集合：
 *   - localIds：本机新增的中继台 id 集合。applyServerList 时保留。
 *   - deleted：本机删除的服务器条目 id 集合，等待贡献结清。
 *   - overrides：本机对服务器条目的修改覆盖层（持久化）。
 */
class RepeaterStore(
    private val context: Context,
    private val settings: Settings,
) {

    /**
     * Per-id status value held in statuses; a default instance has zero counts, empty timestamps
     * and a null availability.
     */
    data class Status(
        val ok: Int = 0,
        val down: Int = 0,
        val total: Int = 0,
        val ratio: Double = 0.0,
        val available: Boolean? = null,
        val okAt: String = "",
        val downAt: String = "",
    )

    /**
     * Guards items, serverIds, localIds, deleted, overrides and baseFlags; every read and write of
     * those collections in this class takes it.
     */
    private val lock = Object()
    private val items = ArrayList<Repeater>()
    /**
     * Ids taken from the bundled baseline or the last server list, plus ids the server assigned
     * during settlement; the insertion order is what save() writes out.
     */
    private val serverIds = LinkedHashSet<String>()
    private val localIds = LinkedHashSet<String>()
    /**
     * Server-known ids removed on this device; applyServerList clears them, and the settle methods
     * clear them once the server has accepted them.
     */
    private val deleted = LinkedHashSet<String>()

    // 本机对「服务器贡献 / 服务器数据」的修改覆盖层（按 id 只保留最后一次修改的完整记录，持久化）。
    private val overrides = LinkedHashMap<String, Repeater>()

    // 数据库状态仅内存态：每次启动不沿用上次分析结果（不读不写）。
    @Volatile var statuses: Map<String, Status> = emptyMap()
        set(v) { field = v; notifyChanged() }
    /**
     * A copy-on-write list lets listeners be added or removed while notifyChanged() is iterating.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Each listener runs inside runCatching, so an exception in one is swallowed and the remaining
     * listeners still run.
     */
    private fun notifyChanged() { for (l in listeners) runCatching { l() } }

    // 服务器基线的「停用 / 已核实」标记：applyServerList 据此识别本机改过的标记并予以保留。
    data class FlagPair(val disabled: Boolean, val verified: Boolean)
    /**
     * Flags exactly as last received from the server or the bundled baseline; applyServerList
     * treats a local flag that differs from these as a local change.
     */
    private val baseFlags = LinkedHashMap<String, FlagPair>()

    // 本地数据库落盘到应用私有目录，重启不丢本机增删改。
    private val stateFile = File(context.filesDir, "repeaters_state.json")

    /**
     * The snapshot is used only if the file exists and readState returns true; a parse exception
     * is logged and treated as false, and then loadBundled overwrites the collections and saves
     * over the unreadable file.
     */
    fun load() {
        // 优先从本地状态文件恢复（保住本机增删改）；读不到或损坏再退回内置基线。
        if (stateFile.isFile && runCatching { readState(stateFile.readText()) }.getOrElse {
                Logx.w("本地中继台数据读取失败（${it.message}），回退到内置数据")
                false
            }) {
            Logx.i("已载入本地中继台数据：${items.size} 条（其中本机新增 ${localIds.size} 条）")
            return
        }
        loadBundled()
    }

    /** 从内置 assets/repeaters.json 重置基线数据库（清空本机增删改）。 */
    private fun loadBundled() {
        // If the asset cannot be read, the blank fallback makes parseList return an empty list, so
        // the store is reset to no entries and that empty state is saved.
        val raw = try {
            context.assets.open("repeaters.json").bufferedReader().use { it.readText() }
        } catch (e: Throwable) {
            Logx.e("内置中继台数据读取失败：${e.message}")
            ""
        }
        val list = parseList(raw)
        synchronized(lock) {
            items.clear(); items.addAll(list)
            serverIds.clear(); serverIds.addAll(list.map { it.id })
            localIds.clear(); deleted.clear(); overrides.clear()
            // Records the baseline flags so a later server merge can tell which disabled/verified
            // values were changed on this device.
            baseFlags.clear(); list.forEach { baseFlags[it.id] = FlagPair(it.disabled, it.verified) }
        }
        Logx.i("已载入内置中继台数据：${list.size} 条")
        save()
    }

    /**
     * Accepts either an object holding a "repeaters" array or a bare top-level array; elements
     * that are not objects, or that fromJson maps to null, are dropped.
     */
    private fun parseList(raw: String): List<Repeater> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            // Parsing an array string as JSONObject throws and falls through to the bare-array
            // attempt; an object without "repeaters" gives an empty list without trying that
            // attempt.
            val arr = JSONObject(raw).optJSONArray("repeaters") ?: JSONArray()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> Repeater.fromJson(o) } }
        }.getOrElse {
            runCatching {
                val arr = JSONArray(raw)
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> Repeater.fromJson(o) } }
            }.getOrElse { emptyList() }
        }
    }

    /** 解析本地状态文件并铺进集合。成功返回 true（至少要有 items 数组才算有效）。 */
    private fun readState(raw: String): Boolean {
        val root = JSONObject(raw)
        // A snapshot with no "items" array returns false, which sends load() to the bundled data.
        val itemsArr = root.optJSONArray("items") ?: return false
        val list = (0 until itemsArr.length()).mapNotNull { itemsArr.optJSONObject(it)?.let { o -> Repeater.fromJson(o) } }
        synchronized(lock) {
            items.clear(); items.addAll(list)
            serverIds.clear()
            root.optJSONArray("serverIds")?.let { a -> for (i in 0 until a.length()) serverIds.add(a.optString(i)) }
            localIds.clear()
            root.optJSONArray("localIds")?.let { a -> for (i in 0 until a.length()) localIds.add(a.optString(i)) }
            deleted.clear()
            root.optJSONArray("deleted")?.let { a -> for (i in 0 until a.length()) deleted.add(a.optString(i)) }
            overrides.clear()
            root.optJSONObject("overrides")?.let { o ->
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Override values that are not JSON objects are skipped rather than failing
                    // the whole load.
                    o.optJSONObject(k)?.let { ro -> overrides[k] = Repeater.fromJson(ro) }
                }
            }
            // baseFlags：优先用落盘的；文件里没有此字段时用当前 items 的标记顶上。
            baseFlags.clear()
            val bf = root.optJSONObject("baseFlags")
            if (bf != null) {
                val keys = bf.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val o = bf.optJSONObject(k) ?: continue
                    // The "d"/"v" keys match what save() writes; a missing key reads as false.
                    baseFlags[k] = FlagPair(o.optBoolean("d", false), o.optBoolean("v", false))
                }
            } else {
                // Without saved baseFlags, the current flags become the baseline, so any flag
                // edited earlier counts as unchanged at the next merge.
                list.forEach { baseFlags[it.id] = FlagPair(it.disabled, it.verified) }
            }
        }
        return true
    }

    /** 把当前集合写入本地状态文件（先写临时文件再改名）。任何改动后调用：重启不丢本机增删改。 */
    fun save(): Unit = synchronized(stateFile) {
        val root = JSONObject()
        // The JSON snapshot is built under the lock, and the file is written after the lock is
        // released. Saves take turns on stateFile, so the last snapshot taken is the one written.
        synchronized(lock) {
            root.put("version", 1)
            root.put("items", JSONArray().apply { items.forEach { put(it.toJson()) } })
            root.put("serverIds", JSONArray().apply { serverIds.forEach { put(it) } })
            root.put("localIds", JSONArray().apply { localIds.forEach { put(it) } })
            root.put("deleted", JSONArray().apply { deleted.forEach { put(it) } })
            root.put("overrides", JSONObject().apply { overrides.forEach { (k, v) -> put(k, v.toJson()) } })
            root.put("baseFlags", JSONObject().apply {
                baseFlags.forEach { (k, v) -> put(k, JSONObject().put("d", v.disabled).put("v", v.verified)) }
            })
        }
        runCatching {
            // The snapshot goes to a sibling ".tmp" file first; if renameTo fails, the JSON is
            // written straight to the state file and the temp file is deleted.
            val tmp = File(stateFile.parentFile, stateFile.name + ".tmp")
            tmp.writeText(root.toString())
            if (!tmp.renameTo(stateFile)) { stateFile.writeText(root.toString()); tmp.delete() }
        }.onFailure { Logx.w("中继台数据保存失败：${it.message}") }
    }

    /**
     * Returns a new list so callers can iterate without holding the lock; the Repeater objects
     * inside it are not copied.
     */
    fun all(): List<Repeater> = synchronized(lock) { items.toList() }
    fun byId(id: String): Repeater? = synchronized(lock) { items.firstOrNull { it.id == id } }
    val size: Int get() = synchronized(lock) { items.size }
    val usableCount: Int get() = synchronized(lock) { items.count { !it.disabled } }
    /** 本机新增（将要贡献）的中继台条数。 */
    val localCount: Int get() = synchronized(lock) { localIds.size }

    /** 给每条中继台回填最新的 distanceM（默认附近优先排序）。 */
    fun withDistances(anchorLat: Double, anchorLng: Double, sortByDistance: Boolean = true): List<Repeater> {
        val list = synchronized(lock) { items.map { it.withDistance(anchorLat, anchorLng) } }
        return if (sortByDistance) {
            // Orders enabled before disabled, then known distances before NaN, then nearest first;
            // for example enabled 5 km, enabled NaN and disabled 1 km sort in exactly that order.
            list.sortedWith(compareBy<Repeater> { it.disabled }
                .thenBy { it.distanceM.isNaN() }
                .thenBy { it.distanceM })
        } else list
    }

    /** 跳过已停用。 */
    fun nearest(anchorLat: Double, anchorLng: Double): Repeater? {
        // Returns null for an invalid anchor or when no enabled entry has valid coordinates; the
        // strict "<" keeps the earlier entry when two distances tie.
        if (!Geo.isValid(anchorLat, anchorLng)) return null
        val list = synchronized(lock) { items.toList() }
        var best: Repeater? = null
        var bestD = Double.MAX_VALUE
        for (r in list) {
            if (r.disabled) continue
            if (!Geo.isValid(r.lat, r.lng)) continue
            val d = Geo.distanceM(anchorLat, anchorLng, r.lat, r.lng)
            if (d < bestD) { best = r; bestD = d }
        }
        // The stored item is unchanged; only the returned copy carries the computed distance.
        return best?.copy(distanceM = bestD)
    }

    /** 模糊搜索：命中 名称 / 呼号 / 省 / 市 / 国家 / 区县 / 收发频。 */
    fun search(keyword: String, anchorLat: Double, anchorLng: Double, limit: Int = 10): List<Repeater> {
        // Lowercasing with Locale.ROOT keeps matching independent of the device language, and a
        // blank keyword returns nothing rather than every entry.
        val q = keyword.trim().lowercase(Locale.ROOT)
        if (q.isEmpty()) return emptyList()
        // Without a valid anchor, matches keep store order and are returned without recomputed
        // distances.
        val valid = Geo.isValid(anchorLat, anchorLng)
        val src = synchronized(lock) { items.toList() }
        return src.asSequence()
            .filter { r ->
                listOf(
                    r.name, r.callsign, r.province, r.city, r.country, r.district,
                    Geo.formatFreq(r.rxFreq), Geo.formatFreq(r.txFreq),
                ).any { it.lowercase(Locale.ROOT).contains(q) }
            }
            .map { if (valid) it.withDistance(anchorLat, anchorLng) else it }
            .let { seq ->
                if (valid) seq.sortedWith(compareBy<Repeater> { it.distanceM.isNaN() }.thenBy { it.distanceM })
                else seq
            }
            .take(limit)
            .toList()
    }

    // ---- 本机手动增删改 ----

    fun add(rec: Repeater): Repeater {
        // The "lp-" prefix plus base-36 milliseconds marks the id as local; any id on the incoming
        // record is ignored.
        val id = "lp-" + System.currentTimeMillis().toString(36)
        val newRec = rec.copy(id = id, updatedAt = nowIso())
        synchronized(lock) {
            items.add(newRec)
            localIds.add(id)
        }
        save()
        notifyChanged()
        Logx.i("已新增中继台：${newRec.name}（本地 id $id）")
        return newRec
    }

    /** 本机修改可以是基线 / 服务器数据（写到 overrides）或本机新增（原地改）。 */
    fun update(rec: Repeater): Repeater {
        // Local additions are edited in place and reach contributions() through localIds; an id
        // that is not found is simply appended to items.
        val newRec = rec.copy(updatedAt = nowIso())
        synchronized(lock) {
            val idx = items.indexOfFirst { it.id == rec.id }
            if (idx >= 0) {
                items[idx] = newRec
            } else {
                items.add(newRec)  // 防御性：列表里没找到当作新增
            }
            // Only server entries that are not local additions get an override, and it stores the
            // whole record, so the last edit wins.
            if (rec.id in serverIds && rec.id !in localIds) {
                overrides[rec.id] = newRec
            }
        }
        save()
        notifyChanged()
        Logx.i("已修改中继台：${newRec.name}")
        return newRec
    }

    /** 从列表中删除条目；基线 / 服务器上的条目另记入删除标记。 */
    fun remove(id: String) {
        // The override is dropped along with the item; a server id is queued in deleted for
        // upload, while a local addition just disappears.
        synchronized(lock) {
            val target = items.firstOrNull { it.id == id }
            items.removeAll { it.id == id }
            overrides.remove(id)
            if (id in serverIds) deleted.add(id)
            localIds.remove(id)
            Logx.i("已删除中继台：${target?.name ?: id}")
        }
        save()
        notifyChanged()
    }

    /** 一键更新（applyServerList / previewUpdate）的结果统计。 */
    data class UpdateResult(
        val total: Int,
        val restored: Int,      // 本机删除标记中又出现在服务器列表里的条数
        val discardedEdits: Int, // 本机对服务器条目的手动编辑被覆盖的条数
        val keptLocal: Int,
        val keptFlags: Int = 0,  // 「停用 / 已核实」仍按本机采用的条数
    )

    /**
     * 一键更新：用服务器给的最新列表替换，并保留本机新增的条目。
     * 同 id 以服务器版本为准；keepFlags 时，本机改过的「停用 / 已核实」标记仍按本机的值。
     */
    fun applyServerList(serverList: List<Repeater>, keepFlags: Boolean = true): UpdateResult {
        val keptFlagNames = ArrayList<String>()
        val result: UpdateResult
        synchronized(lock) {
            val current = LinkedHashMap<String, Repeater>().also { m -> items.forEach { m[it.id] = it } }
            // Counts locally deleted ids that the server still sends; they return because the
            // merge is built from serverList and deleted is cleared below.
            val restored = deleted.count { id -> serverList.any { it.id == id } }
            val merged = ArrayList<Repeater>(serverList.size + localIds.size)
            var discardedEdits = 0
            for (server in serverList) {
                var rec = server
                val local = current[server.id]
                if (local != null) {
                    // Counts any existing entry whose content differs from the server version, not
                    // only entries that have an override.
                    if (!local.sameContent(server)) discardedEdits++
                    if (keepFlags) {
                        val base = baseFlags[server.id]
                        // A flag is kept only when a baseline exists and the local value differs
                        // from it; for example, with baseline disabled=false, local true and
                        // server false, the merged entry stays disabled.
                        val keepDisabled = base != null && local.disabled != base.disabled
                        val keepVerified = base != null && local.verified != base.verified
                        if (keepDisabled || keepVerified) {
                            rec = server.copy(
                                disabled = if (keepDisabled) local.disabled else server.disabled,
                                verified = if (keepVerified) local.verified else server.verified,
                            )
                            // Collected only for the warning log; the id stands in for a blank
                            // name.
                            keptFlagNames.add(if (server.name.isBlank()) server.id else server.name)
                        }
                    }
                }
                merged.add(rec)
            }
            // Local additions follow all server entries in localIds order; ids that are no longer
            // in items are skipped.
            for (id in localIds) {
                current[id]?.let { merged.add(it) }
            }
            items.clear(); items.addAll(merged)
            serverIds.clear(); serverIds.addAll(serverList.map { it.id })
            deleted.clear()
            overrides.clear()
            // The baseline takes the server's values, not the merged ones, so a kept local flag
            // still differs from it and is kept again at the next merge.
            baseFlags.clear(); serverList.forEach { baseFlags[it.id] = FlagPair(it.disabled, it.verified) }
            // keptLocal counts localIds even if some of those ids were missing from items.
            result = UpdateResult(merged.size, restored, discardedEdits, localIds.size, keptFlagNames.size)
        }
        save()
        notifyChanged()
        Logx.i("已按服务器数据更新：共 ${result.total} 条" +
            (if (result.restored > 0) "，恢复本机删除 ${result.restored} 条" else "") +
            (if (result.discardedEdits > 0) "，覆盖本机改动 ${result.discardedEdits} 条" else ""))
        if (keptFlagNames.isNotEmpty()) {
            // Lists at most five names, then appends a trailing marker when there are more.
            Logx.w("另有 ${keptFlagNames.size} 条以本机「停用 / 已核实」标记为准（未采用服务器值）：" +
                keptFlagNames.take(5).joinToString("、") + (if (keptFlagNames.size > 5) " 等" else "") +
                "；想让服务器说了算：3 秒内再点一次「↓ 更新数据」")
        }
        return result
    }

    /**
     * 计算一次更新将产生的数据变化（仅展示，不修改数据）：
     * - restored：本机标记删除、但服务器仍下发的条目数。
     * - discardedEdits：本机修改（overrides）中与服务器最新数据业务不一致、将被覆盖的条目数。
     */
    fun previewUpdate(serverList: List<Repeater>): UpdateResult = synchronized(lock) {
        // Only reads under the lock: nothing is saved and no listener is notified.
        val current = LinkedHashMap<String, Repeater>().also { m -> items.forEach { m[it.id] = it } }
        val restored = deleted.count { id -> serverList.any { it.id == id } }
        var discardedEdits = 0
        // Counts only override records that differ from the server, while applyServerList counts
        // every differing entry, so the two figures can disagree.
        for ((id, edited) in overrides) {
            val server = serverList.firstOrNull { it.id == id }
            if (server != null && !edited.sameContent(server)) discardedEdits++
        }
        // total assumes every local id is still present in items; keptFlags keeps its default of
        // 0.
        UpdateResult(
            total = serverList.size + localIds.size,
            restored = restored,
            discardedEdits = discardedEdits,
            keptLocal = localIds.size,
        )
    }

    /** 待贡献的记录：本机新增的条目，加上本机对服务器条目的修改。 */
    fun contributions(admin: Boolean): List<Repeater> = synchronized(lock) {
        val out = ArrayList<Repeater>()
        // 本机新增：永远贡献（已成功提交就会在 settleContributed 中被结清）。
        for (id in localIds) {
            // Local additions are included whether or not they are verified.
            items.firstOrNull { it.id == id }?.let { out.add(it) }
        }
        // 本机对服务器条目的修改：普通用户不贡献已核实的条目。
        for (rec in overrides.values) {
            // Non-admin users skip verified overrides, matching the count given by
            // lockedContributionsCount().
            if (!admin && rec.verified) continue
            out.add(rec)
        }
        out
    }

    /** 待贡献的删除标记：被本机删除的服务器条目 id。 */
    fun deletions(): List<String> = synchronized(lock) { deleted.toList() }

    /** 已核实的本机修改条数（普通用户不会贡献它们）。 */
    fun lockedContributionsCount(): Int =
        synchronized(lock) { overrides.values.count { it.verified } }

    /**
     * 把服务器确认成功的贡献结清。
     *
     * idMap：本地 id(lp-…) → 服务器新分配的 id，命中的本机编号转为服务器编号并移出 localIds。
     * duplicateIds：服务器判为重复而丢弃的本地 id（直接删掉）。
     * admin：为 true 时清空全部删除标记；否则只结清本次随贡献提交的 id。
     */
    fun settleContributed(
        sent: List<Repeater>,
        result: JSONObject,
        admin: Boolean,
    ) {
        // Reads "duplicateIds" as an array of local ids and "idMap" as an object mapping each
        // local id to its server id.
        val dupIds = result.optJSONArray("duplicateIds")
        synchronized(lock) {
            // 1) 把服务器判为重复的本地副本直接删掉
            if (dupIds != null) {
                for (i in 0 until dupIds.length()) {
                    val oldId = dupIds.optString(i)
                    // A duplicate is removed from items and localIds only; it is not recorded in
                    // deleted, so no deletion is uploaded for it.
                    items.removeAll { it.id == oldId }
                    localIds.remove(oldId)
                }
            }
            // 2) 本地 id → 服务器 id
            val idMap = result.optJSONObject("idMap")
            if (idMap != null) {
                val keys = idMap.keys()
                while (keys.hasNext()) {
                    val oldId = keys.next()
                    val newId = idMap.optString(oldId)
                    val idx = items.indexOfFirst { it.id == oldId }
                    // A found item with a non-blank new id is renamed in place and moves from
                    // localIds to serverIds, so contributions() stops sending it as new and later
                    // edits go to overrides.
                    if (idx >= 0 && newId.isNotBlank()) {
                        items[idx] = items[idx].copy(id = newId)
                        localIds.remove(oldId)
                        serverIds.add(newId)
                    } else if (localIds.remove(oldId)) {
                        serverIds.add(newId)
                    }
                }
            }
            // 3) 管理员清空删除标记；普通用户只结清本次提交里出现的 id。
            if (admin) {
                deleted.clear()
            } else {
                // Only deletion marks whose id matches a record in sent are cleared; the rest stay
                // queued.
                deleted.removeAll { id -> sent.any { it.id == id } }
            }
        }
        save()
        notifyChanged()
    }

    /** 删除标记已结算（结清时调用）。 */
    fun settleDeleted(ids: List<String>) {
        synchronized(lock) {
            deleted.removeAll(ids.toSet())
        }
        save()
    }

    /**
     * A new formatter is created on each call because SimpleDateFormat is not thread-safe; XXX
     * renders the zone offset as, for example, "+08:00", or "Z" for UTC.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())
}
