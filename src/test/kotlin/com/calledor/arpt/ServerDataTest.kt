/*
 * Runs the update, contribute and vote jobs through the list header's buttons and the repeater
 * drawer against StandInServer. StandInServer keeps repeaters, request logs and votes in static
 * state that clean() resets before each test. header() and card() rebuild rows 0 and 1 from the
 * adapter on each call, so text checks see the current state. tap() clicks by text in the header
 * and then idles the main looper.
 */
package com.calledor.arpt

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.calledor.arpt.TestSupport.await
import com.calledor.arpt.TestSupport.byText
import com.calledor.arpt.TestSupport.launch
import com.calledor.arpt.TestSupport.views
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.standin.StandInServer
import com.calledor.arpt.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 作业 7–9：更新数据、贡献数据、社区投票，经 MainActivity 的按钮与抽屉走到替身服务器。 */
@RunWith(RobolectricTestRunner::class)
class ServerDataTest {
    private val store get() = ArptApp.store

    @Before fun clean() { StandInServer.reset(); StandInServer.apkVersion = 9 }   // 不弹「发现新版本」

    @Test fun updateFromServer() {
        StandInServer.repeaters = listOf(rp("r1", 439.1), rp("r2", 439.2))
        val a = launch()
        // The HEAD check after launch sets dataUpdateAvailable and shows the "有更新" badge.
        await("HEAD") { a.dataUpdateAvailable }
        assertEquals(View.VISIBLE, byText(header(a), "有更新").visibility)
        tap(a, "↓ 更新数据")
        await("分片") { store.size == 2 }
        assertTrue(StandInServer.count("/repeaters.example/data/shards/") > 0)
        // After updating, the saved tag matches the server's current HEAD tag, and the badge
        // hides.
        assertEquals(ArptApp.api.repeatersHead().tag, ArptApp.settings.serverDataTag)
        assertFalse(a.dataUpdateAvailable)
        assertEquals(View.GONE, byText(header(a), "有更新").visibility)
        // 本机停用 r1；catalog 坏了走全量，超过 3 秒再点：保留本机标记
        store.update(store.byId("r1")!!.copy(disabled = true))
        // A broken catalog forces the full repeaters.json download. later() moves the clock past
        // the 3-second window, so the local disabled flag on r1 survives.
        StandInServer.failCatalog = true
        StandInServer.repeaters += rp("r3", 439.3)
        later()
        tap(a, "↓ 更新数据")
        await("全量") { store.size == 3 }
        assertTrue(StandInServer.requests.any { it.startsWith("/repeater-host.example/arpt/data/repeaters.json?") })
        assertTrue(store.byId("r1")!!.disabled)
        // 3 秒内再点：服务器的标记说了算
        tap(a, "↓ 更新数据")
        await("服务器标记") { !store.byId("r1")!!.disabled }
        // 本机改了 r2 的业务字段、删了 r3：先弹预览确认
        store.update(store.byId("r2")!!.copy(city = "别市"))
        store.remove("r3")
        tap(a, "↓ 更新数据")
        await("预览") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("更新会恢复本机删除的 1 条、覆盖本机修改的 1 条，继续吗？", shadowOf(d).message.toString())
        // Nothing changes until the preview is confirmed. Afterwards r3 comes back and r2's city
        // reverts to the server value "市".
        assertEquals(2, store.size)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(3, store.size)
        assertEquals("市", store.byId("r2")!!.city)
    }

    @Test fun contribute() {
        StandInServer.repeaters = listOf(rp("r1", 439.1), rp("r2", 439.2))
        val a = launch()
        // Syncing the store to the server first leaves nothing local, hence the "nothing to
        // contribute" toast.
        store.applyServerList(StandInServer.repeaters)
        tap(a, "↑ 贡献数据")
        assertEquals("没有需要贡献的数据", toast())
        val added = store.add(rp("x", 438.5))
        Thread.sleep(2)                               // 本地 id 取当前毫秒
        val dup = store.add(rp("y", 439.1))          // 与服务器上的 r1 同内容
        store.update(store.byId("r1")!!.copy(name = "改名"))
        store.remove("r2")
        tap(a, "↑ 贡献数据")
        await("贡献") { store.localCount == 0 }
        assertNull(store.byId(added.id))
        // The uploaded entry's local id is replaced by the server's id. The duplicate of r1 is
        // dropped instead of uploaded.
        assertEquals(StandInServer.repeaters.single { it.rxFreq == 438.5 }.id, store.all().single { it.rxFreq == 438.5 }.id)
        assertNull(store.byId(dup.id))
        assertEquals("改名", StandInServer.repeaters.single { it.id == "r1" }.name)
        // 没有管理员密钥：删除留着待结清
        assertEquals(listOf("r2"), store.deletions())
        assertNotNull(StandInServer.repeaters.find { it.id == "r2" })
        // 服务器不认的管理员密钥：什么也没删，删除标记留着
        ArptApp.settings.adminKey = "wrong-key"
        ShadowToast.reset()
        tap(a, "↑ 贡献数据")
        // With a rejected key the upload still finishes but reports zero deletions, so r2 stays
        // pending.
        await("密钥被拒") { toast().endsWith("删除 0 条") }
        assertEquals(listOf("r2"), store.deletions())
        ArptApp.settings.adminKey = StandInServer.adminKey
        tap(a, "↑ 贡献数据")
        await("删除") { store.deletions().isEmpty() }
        assertNull(StandInServer.repeaters.find { it.id == "r2" })
    }

    @Test fun voteAndCancel() {
        StandInServer.repeaters = listOf(rp("r1", 439.1))
        // Two prior votes from different addresses give a total of 2, which the card shows as
        // "票数不足".
        StandInServer.vote("r1", "ok", "10.0.0.2")
        StandInServer.vote("r1", "ok", "10.0.0.3")
        val a = launch()
        store.applyServerList(StandInServer.repeaters)
        await("状态") { store.statuses["r1"]?.total == 2 }
        assertTrue("社区:票数不足" in texts(card(a)))
        // Clearing statuses means the next await can only pass if opening the drawer fetches them
        // again.
        store.statuses = emptyMap()
        // Position 1 is the first repeater card, because row 0 is the header.
        list(a).performItemClick(card(a), 1, 0)
        await("抽屉刷新") { store.statuses["r1"] != null }
        val drawer = ShadowDialog.getLatestDialog().window!!.decorView
        // The label's grandparent is taken as the clickable vote row.
        val ok = byText(drawer, "可用").parent.parent as View
        ok.performClick()
        await("投票") { toast().startsWith("已提交（投票）；「台r1」") }
        assertEquals(3, store.statuses["r1"]!!.total)
        assertTrue(StandInServer.repeaters.single().verified)
        assertTrue("社区:可用" in texts(card(a)))
        assertTrue("3票 | 100.0%" in texts(drawer))
        // A long click withdraws the vote. The await waits for the total to go back to 2 and for
        // the card to update.
        ok.performLongClick()
        // 投票后抽屉还在刷新状态：等到撤销后的状态落定
        await("撤销") { toast() == "已提交（撤销投票）" && store.statuses["r1"]?.total == 2 && "社区:票数不足" in texts(card(a)) }
    }

    private fun rp(id: String, rx: Double) =
        Repeater(id, name = "台$id", callsign = "BR5AA", rxFreq = rx, txFreq = rx - 8, province = "浙江省", city = "市", lat = 30.0, lng = 120.0)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** 时钟前进 4 秒：越过更新的「3 秒内再点」。 */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    /**
     * Expects exactly one ListView in the activity.
     */
    private fun list(a: MainActivity) = views(a.window.decorView).filterIsInstance<ListView>().single()
    /** 列表头卡片（ListView 的头视图，按钮在这里）。 */
    private fun header(a: MainActivity): View = list(a).let { it.adapter.getView(0, null, it) }
    private fun card(a: MainActivity): View = list(a).let { it.adapter.getView(1, null, it) }
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun tap(a: MainActivity, text: String) { byText(header(a), text).performClick(); idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast() ?: ""

    companion object {
        @JvmStatic @BeforeClass fun server() = TestSupport.startServer()
    }
}
