package com.calledor.arpt

import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.RepeaterStore
import com.calledor.arpt.data.RepeaterStore.UpdateResult
import com.calledor.arpt.data.ShardStore
import com.calledor.arpt.standin.StandInServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 更新、贡献所依的规则：RepeaterStore 的落盘回退、合并计数、贡献与结清；ShardStore 的路径检查。 */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val a = rp("A", 1.0); private val b = rp("B", 2.0); private val c = rp("C", 3.0); private val d = rp("D", 4.0)

    @Test fun badStateFileFallsBackToBundled() {
        val f = File(app.filesDir, "repeaters_state.json")
        // One input is unparseable JSON and the other is valid JSON without "items"; both must
        // give an empty store.
        for (bad in listOf("{坏", """{"localIds":["lp-1"],"deleted":["A"]}""")) {
            f.writeText(bad)
            val s = store()
            assertEquals(0, s.size); assertEquals(0, s.localCount); assertEquals(emptyList<String>(), s.deletions())
            assertTrue(JSONObject(f.readText()).has("items"))   // 回退后重写成可用的状态文件
        }
    }

    @Test fun applyAndPreviewCounts() {
        val s = store()
        // This server baseline is what the later local edits and the D change are measured
        // against.
        s.applyServerList(listOf(a, b, c, d))
        s.update(a.copy(city = "别市"))          // 改业务字段
        s.update(b.copy(verified = true))         // 只改标记
        s.remove("C")
        s.add(rp("x", 5.0))
        val next = listOf(a, b, c, d.copy(rxFreq = 4.5))   // 服务器另改了 D
        // 预览只数 overrides：A；实际合并数所有不同的：A、D
        assertEquals(UpdateResult(5, 1, 1, 1), s.previewUpdate(next))
        // After the merge, B keeps its local verified flag, A's local city gives way to the
        // server's "市", and the removed C comes back with no pending deletion.
        assertEquals(UpdateResult(5, 1, 2, 1, 1), s.applyServerList(next))
        assertTrue(s.byId("B")!!.verified)
        assertEquals("市", s.byId("A")!!.city)
        assertNotNull(s.byId("C"))
        assertEquals(emptyList<String>(), s.deletions())
        // With keepFlags = false, local flags are dropped, so B loses verified.
        assertEquals(UpdateResult(5, 0, 0, 1, 0), s.applyServerList(next, keepFlags = false))
        assertFalse(s.byId("B")!!.verified)
    }

    @Test fun contributionsAndSettle() {
        val s = store()
        s.applyServerList(listOf(a, b, c))
        s.update(a.copy(name = "改"))
        s.update(b.copy(name = "核", verified = true))
        s.remove("C")
        val x = s.add(rp("x", 5.0))
           // 本地 id 按毫秒取
        val y = s.add(rp("y", 6.0))
        // Local additions come first in insertion order, then edited server entries. B, which was
        // also marked verified, appears only for the admin and counts as the one locked
        // contribution.
        assertEquals(listOf(x.id, y.id, "A"), s.contributions(admin = false).map { it.id })
        assertEquals(listOf(x.id, y.id, "A", "B"), s.contributions(admin = true).map { it.id })
        assertEquals(1, s.lockedContributionsCount())
        // x is mapped to the server id r9 and y is reported as a duplicate; settling must remove
        // both local entries.
        val res = JSONObject().put("idMap", JSONObject().put(x.id, "r9")).put("duplicateIds", JSONArray().put(y.id))
        s.settleContributed(s.contributions(false), res, admin = false)
        assertNull(s.byId(x.id)); assertNull(s.byId(y.id)); assertEquals(0, s.localCount)
        s.update(s.byId("r9")!!.copy(name = "新"))     // r9 已是服务器条目：改动进 overrides
        assertEquals(listOf("A", "r9"), s.contributions(false).map { it.id })
        assertEquals(listOf("C"), s.deletions())        // 非管理员：没随贡献提交的删除留着
        // An admin settle, even with nothing contributed, clears the pending deletions.
        s.settleContributed(emptyList(), JSONObject(), admin = true)
        assertEquals(emptyList<String>(), s.deletions())
    }

    @Test fun shardOutsideFilesDirIsSkipped() {
        StandInServer.reset()
        // 替身按国家代码出分片路径："../../X" → shards/../../X-0.jsonl，落在 filesDir 之外
        val out = rp("O", 7.0).copy(countryCode = "../../X")
        StandInServer.repeaters = listOf(out)
        // With only the escaping shard, loading yields null; with A added, only A loads, the
        // escaping shard is never requested, and no file appears above filesDir.
        assertNull(ShardStore(app).loadAll())
        StandInServer.repeaters = listOf(out, a)
        assertEquals(listOf("A"), ShardStore(app).loadAll()!!.map { it.id })
        assertFalse(StandInServer.requests.any { "X-0" in it })
        assertFalse(File(app.filesDir.parentFile, "X-0.jsonl").exists())
    }

    /**
     * load() is needed before use; the tests rely on it reading repeaters_state.json.
     */
    private fun store() = RepeaterStore(app, ArptApp.settings).apply { load() }
    private fun rp(id: String, rx: Double) = Repeater(id, name = id, rxFreq = rx, txFreq = rx, province = "浙江省", city = "市", lat = 30.0, lng = 120.0)

    companion object {
        @JvmStatic @BeforeClass fun server() = TestSupport.startServer()
    }
}
