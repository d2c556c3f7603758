package com.calledor.arpt.map

import android.content.Context
import android.content.SharedPreferences
import com.calledor.arpt.data.Settings
import org.json.JSONObject

/**
 * 反爬降级：死 key × presetIndex 表，持久化于 SharedPreferences；过 TTL 复活。
 * 池 = [用户 1 号备用] + [APK 内置]；直接读 Settings。
 */
class TiandituPool(
    private val context: Context,
    private val settings: Settings,
) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Slot(val key: String, val source: String, val presetIndex: Int, val keyIndex: Int)
    // source = "user" / "builtin"

    // 死表：values = 入死时刻 epochMillis（持久化；重启后 TTL 仍生效）；过 TTL 抛弃复活。
    private fun deadMap(): MutableMap<String, Long> {
        val raw = prefs.getString(KEY_DEAD, null) ?: return mutableMapOf()
        val now = System.currentTimeMillis()
        val m = mutableMapOf<String, Long>()
        var expired = false
        // Any parse failure drops the whole dead table, so every slot is live again.
        try {
            val o = JSONObject(raw)
            val keys = o.keys()
            while (keys.hasNext()) {
                val k = keys.next(); val t = o.optLong(k, 0L)
                // Drops entries with a non-positive time, a time in the future (clock moved back)
                // or one at least TTL old; any drop rewrites the stored table.
                if (t > 0 && now - t >= 0 && now - t < TTL_MS) m[k] = t else expired = true
            }
        } catch (_: Exception) { prefs.edit().remove(KEY_DEAD).apply(); return mutableMapOf() }
        if (expired) write(m)
        return m
    }

    private fun write(m: Map<String, Long>) {
        // An empty map removes the stored entry instead of saving an empty object.
        if (m.isEmpty()) { prefs.edit().remove(KEY_DEAD).apply(); return }
        val o = JSONObject(); for ((k, t) in m) o.put(k, t)
        prefs.edit().putString(KEY_DEAD, o.toString()).apply()
    }

    fun isDead(tk: String, presetIndex: Int): Boolean = deadMap().containsKey(slotId(tk, presetIndex))

    fun markDead(tk: String, presetIndex: Int) {
        // Marking a slot that is already dead resets its time, restarting the TTL.
        val m = deadMap(); m[slotId(tk, presetIndex)] = System.currentTimeMillis(); write(m)
    }

    fun revive(tk: String, presetIndex: Int) {
        val m = deadMap(); if (m.remove(slotId(tk, presetIndex)) != null) write(m)
    }

    fun clearAll() { prefs.edit().remove(KEY_DEAD).apply() }

    /** 同 key 切层：跳过死层取首活层；全死返回 null。不写 Settings。 */
    private fun firstFree(tk: String, source: String, keyIndex: Int, dead: Map<String, Long>): Slot? {
        // Indices follow PRESET_LAYERS, which must stay in the same order as
        // TiandituSource.PRESETS.
        for (i in PRESET_LAYERS.indices) {
            if (!dead.containsKey(slotId(tk, i))) return Slot(tk, source, i, keyIndex)
        }
        return null
    }

    /** 取首活 (key, presetIndex)：[用户 slot0] 优先 → [APK 内置 × 层]，全死返回 null。
     *  不写 Settings；持久 active 切换走 activate()。 */
    fun resolve(): Slot? {
        val dead = deadMap()
        // 有用户 key 时只用用户 1 号 key，不再回退 APK 内置
        val userKeys = settings.userTiandituKeys
        // With a user key, only its layers are tried; if all are dead, the result is null and
        // built-in keys are never used.
        if (userKeys.isNotEmpty()) return firstFree(userKeys[0], "user", 0, dead)
        // Built-in keys are tried in list order; the first key with any live layer wins.
        for ((i, tk) in settings.builtinTiandituKeys.withIndex()) firstFree(tk, "builtin", i, dead)?.let { return it }
        return null
    }

    /** resolve 成功则写回 settings.activeTiandituKey 再返 Slot。 */
    fun activate(): Slot? {
        val slot = resolve() ?: return null
        settings.activeTiandituKey = slot.key
        return slot
    }

    companion object {
        private const val PREFS = "arpt.tianditu.v1"
        private const val KEY_DEAD = "dead"
        const val TTL_MS = 30 * 60 * 1000L  // 死 key 30 min 后自动复活
        val PRESET_LAYERS = listOf("vec", "img", "ter")  // 标签层归属于底图，不各自成槽
        // slotId = keyFp(tk) + "|" + preset 底图层名；越界取第 0 层
        // keyFp：key 长度 + DJB2 式哈希（h*33 xor c）
        fun keyFp(tk: String): String {
            // Int arithmetic wraps, so toHexString may give eight digits. Example: "a" gives
            // 5381*33 xor 97 = 0x2B5C4, so "1-2b5c4".
            var h = 5381; for (c in tk) h = ((h shl 5) + h) xor c.code
            return tk.length.toString() + "-" + Integer.toHexString(h)
        }
        fun slotId(tk: String, presetIndex: Int): String =
            keyFp(tk) + "|" + PRESET_LAYERS.getOrElse(presetIndex) { PRESET_LAYERS[0] }
    }
}
