/*
 * Runs under Robolectric to check the rules several features depend on. It covers Future chaining
 * and single completion, I18n lookup with template substitution and locale mapping, Geo distance
 * and tile projection, RepeaterInput error messages, splitting and choosing Tianditu keys, expiry
 * of dead slots in TiandituPool, and the location tracker's duplicate-fix filter. Some tests
 * change shared state before checking: I18n's private static fields through reflection, the
 * "arpt.tianditu.v1" SharedPreferences, and the tracker owned by ArptApp.engine. The I18n test
 * puts its fields and language back in a finally block.
 */
package com.calledor.arpt

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.calledor.arpt.core.Future
import com.calledor.arpt.core.Geo
import com.calledor.arpt.core.I18n
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.RepeaterInput
import com.calledor.arpt.data.Settings
import com.calledor.arpt.location.LocationSource
import com.calledor.arpt.map.TiandituPool
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 各项功能所依赖的规则：Future、I18n、Geo、表单校验、天地图 key 回退与死表、版本号解析、定位去重。 */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * A getter, so each access returns the Application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun futureChainsFailsAndCompletesOnce() {
        val order = mutableListOf<String>()
        val src = Future<Int>()
        // No callback runs until src completes, which is why out is still not done on the next
        // line. Completing with 1 gives apply 1 + 1 = 2, then compose 2 × 10 = 20, in that order.
        val out = src.thenApply { order += "apply"; it + 1 }
            .thenCompose { v -> order += "compose"; Future.completedFuture(v * 10) }
        assertFalse(out.isDone)
        src.complete(1)
        assertEquals(20, out.join())
        assertEquals(listOf("apply", "compose"), order)

        val boom = IllegalStateException("boom")
        // The exception thrown in the first stage fails the whole chain, so the second thenApply
        // never runs.
        val failed = Future.completedFuture(1).thenApply<Int> { throw boom }.thenApply { it + 1 }
        assertTrue(failed.isCompletedExceptionally)
        // exceptionally receives the original exception object, not a wrapper, so the identity
        // check picks -1.
        assertEquals(-1, failed.exceptionally { if (it === boom) -1 else -2 }.join())
        // join rethrows the failure as a RuntimeException whose cause is the original exception.
        val e = runCatching { failed.join() }.exceptionOrNull()
        assertTrue(e is RuntimeException)
        assertSame(boom, e!!.cause)

        val once = Future<String>()
        // The first completion wins. Later complete or completeExceptionally calls return false
        // and leave the value "a".
        assertTrue(once.complete("a"))
        assertFalse(once.complete("b"))
        assertFalse(once.completeExceptionally(boom))
        assertEquals("a", once.join())
    }

    @Test
    fun i18nLooksUpTemplatesAndFallsBack() {
        // Reflection swaps the private static message table for a small test table. The patterns
        // cache is cleared so templates are rebuilt from this table, and the finally block
        // restores both.
        val field = I18n::class.java.getDeclaredField("messages").apply { isAccessible = true }
        val patterns = I18n::class.java.getDeclaredField("patterns").apply { isAccessible = true }.get(null) as HashMap<*, *>
        val old = field.get(null)
        try {
            // In the raw string, the dollar-sign escape keeps the literal "${name}" placeholder in
            // the key and in its English value.
            field.set(null, JSONObject("""{"设置":{"en":"Settings","zh-Hant":"設定"},"米":{"en":"m"},
                "北京":{"en":"Beijing","zh-Hant":"北京市"},"已连接：${'$'}{name}":{"en":"Connected: ${'$'}{name}"}}"""))
            patterns.clear()
            I18n.set(app, I18n.EN)
            assertEquals("Settings", I18n.t("设置"))
            // "已连接：北京" has no entry of its own, so it matches the template. The captured "北京" is
            // translated through its own entry and substituted: "Connected: Beijing".
            assertEquals("Connected: Beijing", I18n.t("已连接：北京"))
            // A key missing from the table comes back unchanged.
            assertEquals("未知", I18n.t("未知"))
            I18n.set(app, I18n.ZH_HANT)
            assertEquals("設定", I18n.t("设置"))
            // "米" has no zh-Hant entry, so zh-Hant falls back to the English value "m".
            assertEquals("m", I18n.t("米"))
            assertEquals("Connected: 北京市", I18n.t("已连接：北京"))
        } finally {
            field.set(null, old); patterns.clear(); I18n.set(app, I18n.ZH_HANS)
        }
        // mapSystem accepts underscore or hyphen tags and a separate country argument. zh_TW and
        // zh/HK map to Traditional, zh-CN maps to Simplified, and other languages or null map to
        // English.
        assertEquals(I18n.ZH_HANT, I18n.mapSystem("zh_TW"))
        assertEquals(I18n.ZH_HANT, I18n.mapSystem("zh", "HK"))
        assertEquals(I18n.ZH_HANS, I18n.mapSystem("zh-CN"))
        assertEquals(I18n.EN, I18n.mapSystem("fr"))
        assertEquals(I18n.EN, I18n.mapSystem(null))
    }

    @Test
    fun geoDistanceFormatValidityAndTiles() {
        I18n.set(app, I18n.ZH_HANS)
        // One degree of latitude: 6,371 km × π / 180 ≈ 111,195 m, checked to within 1 m.
        assertEquals(111_195.0, Geo.distanceM(30.0, 120.0, 31.0, 120.0), 1.0)
        // Distances under 1000 are shown as whole metres with "米"; 1000 switches to km with one
        // decimal; NaN gives a dash.
        assertEquals("999 米", Geo.formatDistance(999.4))
        assertEquals("1.0 km", Geo.formatDistance(1000.0))
        assertEquals("—", Geo.formatDistance(Double.NaN))
        // (0,0) is rejected like NaN and out-of-range values, while a southern-hemisphere point
        // passes.
        assertFalse(Geo.isValid(0.0, 0.0))
        assertFalse(Geo.isValid(Double.NaN, 120.0))
        assertFalse(Geo.isValid(91.0, 120.0))
        assertFalse(Geo.isValid(30.0, 181.0))
        assertTrue(Geo.isValid(-33.9, 151.2))
        // At zoom 0 the equator maps to y = 128, the middle of a 256-unit world, and northern
        // latitudes map to smaller y. The round trips at zoom 12.5 show that fractional zoom is
        // supported.
        assertEquals(128.0, Geo.latToWorldY(0.0, 0.0), 1e-9)
        assertTrue(Geo.latToWorldY(31.0, 0.0) < 128.0)
        assertEquals(121.4737, Geo.worldXToLng(Geo.lonToWorldX(121.4737, 12.5), 12.5), 1e-9)
        assertEquals(-33.8688, Geo.worldYToLat(Geo.latToWorldY(-33.8688, 12.5), 12.5), 1e-9)
    }

    @Test
    fun repeaterInputNamesEachProblem() {
        // A valid repeater returns an empty string. Each copy below breaks exactly one field and
        // expects that field's message.
        val ok = Repeater("r", name = "A", rxFreq = 439.46, txFreq = 434.46, province = "北京市", city = "北京市", lat = 39.9, lng = 116.4)
        assertEquals("", RepeaterInput.validate(ok))
        fun v(r: Repeater) = RepeaterInput.validate(r)
        // A name made only of whitespace counts as missing.
        assertEquals("请填写中继台名称", v(ok.copy(name = " ")))
        assertEquals("请填写有效的下行频率 RX（MHz）", v(ok.copy(rxFreq = 0.0)))
        assertEquals("请填写有效的上行频率 TX（MHz）", v(ok.copy(txFreq = Double.NaN)))
        assertEquals("请选择省份", v(ok.copy(province = "")))
        assertEquals("请选择地市", v(ok.copy(city = "")))
        assertEquals("请填写经纬度（手填，或点地图拾取 / 用当前位置）", v(ok.copy(lng = Double.NaN)))
        assertEquals("纬度要在 -90 ~ 90 之间", v(ok.copy(lat = 90.5)))
        assertEquals("经度要在 -180 ~ 180 之间", v(ok.copy(lng = -181.0)))
        assertEquals("坐标无效（0,0）：请手填，或点「地图拾取坐标」", v(ok.copy(lat = 0.0, lng = 0.0)))
        // A non-CN country code ("jp", lowercase) drops the province and city requirement.
        assertEquals("", v(ok.copy(countryCode = "jp", province = "", city = "", lat = 35.7, lng = 139.7)))
    }

    @Test
    fun tiandituKeysSplitAndFallBack() {
        // Commas, full-width semicolons and runs of whitespace all separate keys. Duplicates are
        // dropped and first-seen order is kept: "a, b；a  c" gives a, b, c.
        assertEquals(listOf("a", "b", "c"), Settings.splitTiandituKeys("a, b；a  c"))
        assertEquals(emptyList<String>(), Settings.splitTiandituKeys("  "))
        val s = Settings(app)
        // Priority order: the active key, then the first user key, then the built-in key.
        assertEquals(Settings.BUILTIN_TIANDITU_KEY, s.tiandituKey)
        s.userTiandituKeysRaw = "u1，u2"
        assertEquals("u1", s.tiandituKey)
        s.activeTiandituKey = "act"
        assertEquals("act", s.tiandituKey)
    }

    @Test
    fun tiandituPoolSkipsDeadUntilTtlAndKeepsUserKey() {
        val s = Settings(app)
        val pool = TiandituPool(app, s)
        val b = Settings.BUILTIN_TIANDITU_KEYS
        // A slot records the key, whether it came from the built-in or user keys, the layer, and a
        // final index that moves from 0 to 1 when resolution moves to the second built-in key.
        assertEquals(TiandituPool.Slot(b[0], "builtin", 0, 0), pool.resolve())
        // Each key has layers 0 to 2. resolve returns the first layer not marked dead, and moves
        // to the next key only after all three are dead.
        pool.markDead(b[0], 0)
        assertEquals(TiandituPool.Slot(b[0], "builtin", 1, 0), pool.resolve())
        pool.markDead(b[0], 1); pool.markDead(b[0], 2)
        assertEquals(TiandituPool.Slot(b[1], "builtin", 0, 1), pool.resolve())
        // 把 b0 第 0 层的入死时刻拨到 TTL 之前：复活
        val prefs = app.getSharedPreferences("arpt.tianditu.v1", Context.MODE_PRIVATE)
        // Dead slots are stored as JSON under "dead", keyed by slotId, with the time of death in
        // milliseconds. Backdating one entry past TTL_MS revives that slot.
        val dead = JSONObject(prefs.getString("dead", null)!!)
        dead.put(TiandituPool.slotId(b[0], 0), System.currentTimeMillis() - TiandituPool.TTL_MS - 1000)
        prefs.edit().putString("dead", dead.toString()).commit()
        assertEquals(TiandituPool.Slot(b[0], "builtin", 0, 0), pool.resolve())

        // User keys take precedence over built-in keys. Once all three layers of "mine" are dead,
        // resolve returns null; it does not fall through to "other" or to the built-in keys.
        s.userTiandituKeysRaw = "mine other"
        assertEquals(TiandituPool.Slot("mine", "user", 0, 0), pool.resolve())
        for (i in 0..2) pool.markDead("mine", i)
        assertNull(pool.resolve())
    }

    @Test
    fun trackerDropsDuplicateFixesButNotAfterManualPoint() {
        // Permission, location and the GPS provider must all be enabled for start(true) to return
        // true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val slm = shadowOf(app.getSystemService(LocationManager::class.java)!!)
        slm.setLocationEnabled(true)
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val tracker = ArptApp.engine.location
        assertTrue(tracker.start(true))
        val t0 = System.currentTimeMillis()
        // Moves the fix `north` metres north at 111,195 m per degree, with time offset dt
        // milliseconds. Idling the main looper delivers the simulated location to the tracker.
        fun fix(north: Double, acc: Float, dt: Long) {
            slm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.0 + north / 111_195.0; longitude = 121.0; accuracy = acc; time = t0 + dt
                elapsedRealtimeNanos = dt * 1_000_000
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        fix(0.0, 30f, 0)
        assertEquals(30.0, tracker.lastFix!!.accuracy, 0.0)
        // A fix 10 m away, 8 s later and with slightly better accuracy (26) is dropped, so lastFix
        // still shows 30.
        fix(10.0, 26f, 8_000)
        assertEquals(30.0, tracker.lastFix!!.accuracy, 0.0)
        // This fix, 10 m south of the first and 10 s after it with accuracy 24, is accepted.
        fix(-10.0, 24f, 10_000)
        assertEquals(24.0, tracker.lastFix!!.accuracy, 0.0)
        // 手动点之后，同一位置、精度更差的缓存点也照样上报
        val last = tracker.lastFix!!
        tracker.setManual(last.lat, last.lng)
        assertTrue(tracker.lastFix!!.isManual)
        // After a manual point, restarting reports the cached fix, tagged CACHE, even though it
        // matches the last accepted fix.
        assertTrue(tracker.start(true))
        assertEquals(LocationSource.CACHE, tracker.lastFix!!.source)
        assertEquals(24.0, tracker.lastFix!!.accuracy, 0.0)
        tracker.stop()
    }
}
