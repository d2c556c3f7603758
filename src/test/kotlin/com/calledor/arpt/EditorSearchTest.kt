/*
 * Robolectric UI tests for MainActivity's repeater editor dialog and search dialog. They find
 * controls by their text, hint or spinner index, then check ArptApp.store, the map and the engine.
 * After each action the helpers measure and lay out the view tree and idle the main looper, so
 * selection listeners, posted work and the search debounce can run. StandInServer is started once
 * for the class and reset after each test, and each test seeds it or the store before calling
 * launch.
 */
package com.calledor.arpt

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.calledor.arpt.TestSupport.await
import com.calledor.arpt.TestSupport.byText
import com.calledor.arpt.TestSupport.click
import com.calledor.arpt.TestSupport.launch
import com.calledor.arpt.TestSupport.views
import com.calledor.arpt.data.RegionCenters
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.standin.StandInServer
import com.calledor.arpt.ui.MainActivity
import com.calledor.arpt.ui.SearchHit
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** 编辑中继台（新增 / 修改 / 删除）与搜索。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EditorSearchTest {
    /**
     * A getter, so each access reads the current ArptApp.store.
     */
    private val store get() = ArptApp.store
    private val lake = Repeater("r5", "西湖中继", rxFreq = 439.46, txFreq = 434.46, province = "浙江", city = "杭州", lat = 30.25, lng = 120.14)

    @After fun reset() = StandInServer.reset()

    @Test
    fun job5_addCnAndNonCnRepeatersWithValidation() {
        val a = launch()
        var d = openEditor(a)
        // Saving an empty form shows the error both as a toast and inline in the dialog, and
        // stores nothing.
        click(d, "保存")
        assertEquals("请填写中继台名称", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, byText(d, "请填写中继台名称").visibility)
        assertEquals(0, store.size)
        fill(d, "中继台名称", "杭州台"); fill(d, "例：439.4600", "439.46"); fill(d, "例：434.4600", "434.46")
        // 区县选了又改回「不选」：坐标回到市中心
        select(d, 5, "北京"); select(d, 6, "北京"); select(d, 7, "东城区"); select(d, 7, "（选择区县，可空）")
        assertEquals("39.903600", input(d, "例：39.904200").text.toString())
        select(d, 5, "浙江"); select(d, 6, "杭州")
        val c = RegionCenters.of("浙江", "杭州", "")!!
        // Coordinates are formatted with Locale.US to six decimals. RegionCenters.of returns
        // longitude at index 0 and latitude at index 1.
        assertEquals(String.format(Locale.US, "%.6f", c[1]), input(d, "例：39.904200").text.toString())
        assertEquals(c[1], a.map.centerLat, 1e-6)
        click(d, "保存")
        val cn = store.all().single()
        // A new local repeater gets an id starting with "lp-" and country code CN.
        assertTrue(cn.id.startsWith("lp-") && cn.province == "浙江" && cn.city == "杭州" && cn.countryCode == "CN")
        assertEquals(c[0], cn.lng, 1e-5)
        // 日本：区域在后台载入，区县手填
        d = openEditor(a)
        fill(d, "中继台名称", "东京台"); fill(d, "例：439.4600", "439.5"); fill(d, "例：434.4600", "434.5")
        select(d, 4, "日本")
        // Japanese regions load in the background, so the test waits until the province spinner
        // has more than its placeholder entry.
        await("JP regions") { spinners(d)[5].adapter.count > 1 }
        // The province is shown as "东京都" but saved as "Tokyo". Outside CN the district is a
        // free-text field, not a spinner.
        select(d, 5, "东京都"); select(d, 6, "Machida")
        fill(d, "区县（手填，可空）", "Tsuruma")
        click(d, "保存")
        val jp = store.all().first { it.name == "东京台" }
        assertEquals(listOf("JP", "Tokyo", "Machida", "Tsuruma"), listOf(jp.countryCode, jp.province, jp.city, jp.district))
        assertEquals(ArptApp.worldRegions.centerOf("JP", "Tokyo", "Machida")!![1], jp.lat, 1e-5)
        assertEquals(2, store.localCount)
    }

    @Test
    fun job6_editAndDeleteFromList() {
        store.applyServerList(listOf(lake))
        val a = launch()
        var d = longPressCard(a)
        fill(d, "中继台名称", "西湖改名")
        click(d, "保存")
        assertEquals("西湖改名", store.byId("r5")!!.name)
        d = longPressCard(a)
        click(d, "删除")
        // Deletion needs the confirmation dialog's positive button, and idling lets the deletion
        // reach the store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(store.byId("r5"))
        // The deleted id is kept in store.deletions().
        assertEquals(listOf("r5"), store.deletions())
        layout(a)
        byText(a.window.decorView, "共 0 个 · 可用 0")
    }

    @Test
    fun job10_searchLocalRemoteAndPlaces() {
        store.applyServerList(listOf(lake))
        StandInServer.repeaters = listOf(lake, Repeater("r9", "西湖二台", rxFreq = 438.5, txFreq = 433.5, lat = 30.3, lng = 120.2))
        val a = launch()
        layout(a)
        // Centres the map near the lake before searching.
        a.map.setCenter(30.26, 120.15, 11.0)
        // 本地命中：选中后地图标出
        search(a)[0].let { assertEquals("r5", it.repeaterId) }
        pick(0)
        assertEquals("r5", a.map.selectedId)
        // 服务器独有的与地点
        val hits = search(a)
        // The hits arrive in three groups: local matches first, then matches found only on the
        // server (flagged remote), then places with no repeaterId.
        assertTrue(hits[1].remote && hits[1].repeaterId == "r9" && hits[1].name == "西湖二台")
        assertTrue(hits[2].name == "西湖" && hits[2].repeaterId == null)
        pick(2)
        // Picking a place centres the map on it and sets the engine anchor to the same point.
        assertEquals(30.259, a.map.centerLat, 1e-6)
        assertEquals(30.259 to 120.141, a.engine.anchor())
        // 重新开始定位：锚点作废
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(a.getSystemService(LocationManager::class.java)!!).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click(a.window.decorView, "开始定位")
        // Starting location clears the anchor provider.
        assertNull(a.engine.anchorProvider)
    }

    /** 打开搜索，输入「西湖」，等防抖与三路结果都到。 */
    private fun search(a: MainActivity): List<SearchHit> {
        click(a.window.decorView, "搜索")
        val d = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        fill(d, "中继台名称 / 呼号 / 频率 / 地名", "西湖")
        // 500 ms of looper time covers the input debounce. The await then waits until all three
        // result sources have reported their counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        await("search results") { views(d).any { it is TextView && it.text.toString() == "本地 1 条 · 服务器 1 条 · 地点 1 个" } }
        val lv = views(d).filterIsInstance<ListView>().single()
        // Returns the hits in the order the list shows them.
        return (0 until lv.adapter.count).map { lv.adapter.getItem(it) as SearchHit }
    }

    private fun pick(i: Int) {
        val lv = views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).filterIsInstance<ListView>().single()
        // A click on an item is also expected to close the dialog.
        lv.performItemClick(null, i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    private fun openEditor(a: MainActivity): View {
        click(a.window.decorView, "中继台"); layout(a)
        click(a.window.decorView, "新增中继台")
        return dialog()
    }

    private fun longPressCard(a: MainActivity): View {
        click(a.window.decorView, "中继台"); layout(a)
        val lv = views(a.window.decorView).filterIsInstance<ListView>().first()
        // Long-pressing the row at child index 1 of the first ListView opens the editor for that
        // repeater.
        lv.getChildAt(1).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog()
    }

    private fun dialog(): View {
        val d: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(d.isShowing)
        return d.window!!.decorView
    }

    /**
     * Matches the hint string exactly, and takes the first EditText that has it.
     */
    private fun input(root: View, hint: String) = views(root).filterIsInstance<EditText>().first { it.hint == hint }
    private fun fill(root: View, hint: String, text: String) = input(root, hint).setText(text)
    private fun spinners(root: View) = views(root).filterIsInstance<Spinner>()

    /** 在对话框 [d] 的第 [n] 个下拉里选中显示为 [label] 的一项；布局后选择监听器运行。 */
    private fun select(d: View, n: Int, label: String) {
        val s = spinners(d)[n]
        // Picks the first item whose toString equals the label. Kotlin's first throws if no item
        // matches.
        s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it).toString() == label })
        layout(d)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun layout(a: MainActivity) = layout(a.window.decorView)

    private fun layout(v: View) {
        val dm = v.resources.displayMetrics
        // Measures to the full screen size exactly, so views inside have non-zero sizes before
        // anything reads or draws them.
        v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    companion object {
        /**
         * The server is started once for the whole class.
         */
        @JvmStatic @BeforeClass fun server() = TestSupport.startServer()
    }
}
