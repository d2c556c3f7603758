/*
 * End-to-end Robolectric tests of MainActivity's main screen: startup text and log files, map
 * tiles with key refusal and the restored viewport, GPS and manual fixes, repeater list order and
 * badges, and the log page. Each test seeds StandInServer, ArptApp.store or ArptApp.settings,
 * launches through TestSupport.launch, drives clicks and touches, then checks visible text and
 * engine state. Map work needs a measured window, so drawMap lays out first and draws into an
 * off-screen bitmap, which is what triggers tile requests. The server starts once per class and is
 * reset after each test.
 */
package com.calledor.arpt

import android.Manifest
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.calledor.arpt.TestSupport.await
import com.calledor.arpt.TestSupport.byText
import com.calledor.arpt.TestSupport.click
import com.calledor.arpt.TestSupport.launch
import com.calledor.arpt.TestSupport.views
import com.calledor.arpt.core.Geo
import com.calledor.arpt.core.Logx
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.location.LocationSource
import com.calledor.arpt.map.TiandituPool
import com.calledor.arpt.map.TiandituSource
import com.calledor.arpt.standin.StandInServer
import com.calledor.arpt.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** 主界面的工作：启动、地图、定位、中继台列表、日志。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * near is in Shanghai and far in Beijing. off is disabled but sits close to Shanghai.
     */
    private val near = Repeater("r1", "近台", rxFreq = 439.46, txFreq = 434.46, province = "上海市", city = "上海市", lat = 31.23, lng = 121.47)
    private val far = Repeater("r2", "远台", rxFreq = 438.5, txFreq = 433.5, province = "北京市", city = "北京市", lat = 39.9, lng = 116.4)
    private val off = Repeater("r3", "停台", rxFreq = 145.6, txFreq = 145.0, lat = 31.3, lng = 121.5, disabled = true)

    @After fun reset() = StandInServer.reset()

    @Test
    fun job1_startShowsTabsPillsAndLogFilePrunedByNumber() {
        val a = launch()
        val root = a.window.decorView
        for (t in listOf("地图", "中继台", "电台", "设置", "日志", "未定位", "电台未连接", "附近暂无中继台")) byText(root, t)
        val logs = File(app.filesDir, "logs")
        // The first launch writes "已启动" into log1.txt.
        assertTrue(File(logs, "log1.txt").readText().contains("已启动"))
        // 共 31 个：再启动一次只留 30 个，删编号最小的 log1、log2（不是按名字排的 log1、log10）
        for (n in 2..31) File(logs, "log$n.txt").writeText("x")
        // Turning the file sink on again adds a new file, log32, and prunes back to 30 files by
        // number: 31 + 1 = 32, so log1 and log2 are removed.
        Logx.enableFileSink(app); Logx.i("再次启动")
        val left = logs.list()!!.toSet()
        assertEquals(30, left.size)
        assertTrue("log10.txt" in left && "log32.txt" in left && "log2.txt" !in left && "log1.txt" !in left)
    }

    @Test
    fun job2_tilesKeyFallbackAndLastViewRestored() {
        StandInServer.apkVersion = 9   // 不弹「发现新版本」
        val a = launch()
        drawMap(a)
        // Drawing the map is what requests tiles, so the test waits until the server has counted
        // one.
        await("tiles") { StandInServer.count("/t0.tianditu.gov.cn/") > 0 }
        // 被拒的密钥：这一层记死，换到下一个活槽位
        val key = ArptApp.settings.tiandituKey
        StandInServer.refusedKeys += key
        a.map.reload(); drawMap(a)
        val pool = TiandituPool(app, ArptApp.settings)
        // A refused key gets layer 0 marked dead, and the reloaded map uses different layers from
        // layersOf(0).
        await("key marked dead") { pool.isDead(key, 0) }
        assertNotEquals(TiandituSource.layersOf(0), a.map.layers)
        // 拖动地图：视野存下，下次启动还原
        val m = a.map
        val t = SystemClock.uptimeMillis()
        // The touch points run from 100 to 220 on both axes, 20 ms apart, so this is a diagonal
        // drag. After ACTION_UP the centre is saved to settings as a float.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_MOVE to 220f,
            MotionEvent.ACTION_UP to 220f).forEachIndexed { i, (act, p) ->
            m.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, act, p, p, 0))
        }
        assertEquals(m.centerLat.toFloat(), ArptApp.settings.lastLat, 1e-4f)
        // A fresh launch restores the centre and zoom saved by the drag.
        val b = launch()
        assertEquals(m.centerLat, b.map.centerLat, 1e-4)
        assertEquals(m.centerLng, b.map.centerLng, 1e-4)
        assertEquals(m.zoom, b.map.zoom, 1e-4)
        // 密钥全被拒：这一批瓦片只提示一次
        StandInServer.refusedKeys += ArptApp.settings.builtinTiandituKeys
        ShadowToast.reset()
        // The map is redrawn until a toast appears. The later sleep and idle give any extra toasts
        // time to appear, and the count must still be 1.
        await("all keys refused") { drawMap(b); ShadowToast.shownToastCount() > 0 }
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("天地图密钥都被拒绝了：请在「设置」页填自己的密钥" to 1, ShadowToast.getTextOfLatestToast() to ShadowToast.shownToastCount())
    }

    @Test
    fun job3_locationFixNearestAndManualTap() {
        // far is listed before near, so the nearest repeater must come from distance, not list
        // order.
        ArptApp.store.applyServerList(listOf(far, near))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val slm = shadowOf(app.getSystemService(LocationManager::class.java)!!)
        slm.setLocationEnabled(true)
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val a = launch()
        val root = a.window.decorView
        click(root, "开始定位")
        assertTrue(a.engine.isLocating)
        slm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        await("fix") { a.engine.lastFix != null }
        assertEquals(LocationSource.GPS, a.engine.lastFix!!.source)
        assertEquals("r1", a.engine.nearest?.id)
        byText(root, "GPS 高精度 ±5 米")
        // The expected distance text uses the same Geo helpers, so it is not hardcoded.
        val d = Geo.formatDistance(Geo.distanceM(31.2304, 121.4737, near.lat, near.lng))
        byText(root, "最近：近台 $d")
        assertTrue(cards(a)[0].contains("近台") && cards(a)[0].contains(d))
        // 单击地图（避开标记）：手动定位，停止跟踪
        drawMap(a)
        val t = SystemClock.uptimeMillis()
        // The tap at (30, 30) lies away from the markers. The 400 ms idle lets delayed tap
        // handling run before the checks.
        a.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30f, 30f, 0))
        a.map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 30f, 30f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(LocationSource.MANUAL, a.engine.lastFix!!.source)
        assertFalse(a.engine.isLocating)
        byText(root, "位置：手动设置"); byText(root, "开始定位")
    }

    @Test
    fun job4_listOrderCountsAndBadges() {
        StandInServer.repeaters = listOf(far, near, off)
        ArptApp.store.applyServerList(listOf(off, far, near))
        // r1 gets three "ok" votes and r2 three "down" votes. r3 gets only one, which shows as
        // "社区:票数不足".
        for (ip in 1..3) StandInServer.vote("r1", "ok", "client$ip")
        for (ip in 1..3) StandInServer.vote("r2", "down", "client$ip")
        StandInServer.vote("r3", "ok", "client1")
        val a = launch()
        val root = a.window.decorView
        await("server head and statuses") { a.dataUpdateAvailable && ArptApp.store.statuses.size == 3 }
        // The manual position near Shanghai puts near first. off is close too but still comes
        // last, after far, because it is disabled.
        a.engine.manualPosition(31.2, 121.4)
        click(root, "中继台"); layout(a)
        val c = cards(a)
        assertTrue(c[0].contains("近台") && c[1].contains("远台") && c[2].contains("停台"))
        assertTrue(c[0].contains("社区:可用") && c[1].contains("社区:不可用") && c[2].contains("社区:票数不足"))
        // Of the three repeaters, two count as usable; the disabled one does not.
        byText(root, "共 3 个 · 可用 2")
        assertEquals(View.VISIBLE, byText(root, "有更新").visibility)
        assertEquals(View.GONE, byText(root, "· 可贡献 0 个").visibility)
        // A copy with an empty id counts as a new local repeater, so the contribute count rises to
        // 1.
        ArptApp.store.add(near.copy(id = "", name = "新台"))
        shadowOf(Looper.getMainLooper()).idle(); layout(a)
        assertEquals(View.VISIBLE, byText(root, "· 可贡献 1 个").visibility)
        // 本机标签与服务器相同：不再提示更新
        ArptApp.settings.serverDataTag = ArptApp.api.repeatersHead().tag
        val n = StandInServer.count("/repeater-host.example/arpt/data/repeaters.json")
        val b = launch()
        await("head checked") { StandInServer.count("/repeater-host.example/arpt/data/repeaters.json") > n }
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        click(b.window.decorView, "中继台"); layout(b)
        assertFalse(b.dataUpdateAvailable)
        assertEquals(View.GONE, byText(b.window.decorView, "有更新").visibility)
    }

    @Test
    fun job19_logLiveCopyClear() {
        val a = launch()
        val root = a.window.decorView
        click(root, "日志")
        Logx.w("测试日志行")
        shadowOf(Looper.getMainLooper()).idle()
        // Lines logged with Logx.w appear with the "[警告]" prefix.
        val log = views(root).filterIsInstance<TextView>().first { it.text.contains("[警告] 测试日志行") }
        click(root, "复制日志")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clipboard holds exactly the text returned by Logx.dump().
        assertEquals(Logx.dump(), clip.getItemAt(0).text.toString())
        click(root, "清空日志")
        // Clearing empties both the in-memory snapshot and the text shown on screen.
        assertTrue(Logx.snapshot().isEmpty())
        assertEquals("", log.text.toString())
    }

    /** 布局整个窗口，把地图画进一张位图（画的时候请求瓦片）。 */
    private fun drawMap(a: MainActivity) {
        // The window is laid out only when the map has no width yet, because a zero-size bitmap
        // cannot be created.
        if (a.map.width == 0) layout(a)
        a.map.draw(Canvas(Bitmap.createBitmap(a.map.width, a.map.height, Bitmap.Config.ARGB_8888)))
    }

    private fun layout(a: MainActivity) {
        val v = a.window.decorView
        val dm = v.resources.displayMetrics
        v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    /** 中继台列表各卡片的全部文字。 */
    private fun cards(a: MainActivity): List<String> {
        val lv = views(a.window.decorView).filterIsInstance<ListView>().first()
        // Starts after the header rows. Each row is built fresh with a null convertView, and all
        // its TextView texts are joined with spaces.
        return (lv.headerViewsCount until lv.adapter.count).map { i ->
            views(lv.adapter.getView(i, null, lv)).filterIsInstance<TextView>().joinToString(" ") { it.text }
        }
    }

    companion object {
        @JvmStatic @BeforeClass fun server() = TestSupport.startServer()
    }
}
