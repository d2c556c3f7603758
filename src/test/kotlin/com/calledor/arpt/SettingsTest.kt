package com.calledor.arpt

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.calledor.arpt.TestSupport.await
import com.calledor.arpt.TestSupport.byText
import com.calledor.arpt.TestSupport.click
import com.calledor.arpt.TestSupport.launch
import com.calledor.arpt.TestSupport.views
import com.calledor.arpt.core.I18n
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.Settings
import com.calledor.arpt.map.TiandituPool
import com.calledor.arpt.net.AppUpdater
import com.calledor.arpt.net.UpdateFileProvider
import com.calledor.arpt.service.ArptService
import com.calledor.arpt.standin.StandInServer
import com.calledor.arpt.ui.MainActivity
import java.io.File
import java.io.FileInputStream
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
import org.robolectric.shadows.ShadowToast

/** 设置页：界面语言、密钥与开关、分片缓存、应用更新。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsTest {
    /**
     * This is a getter, so the application is fetched again on every access.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = ArptApp.settings

    /**
     * job16 changes the global language and the refusal test sets StandInServer.apk, so both must
     * be restored here.
     */
    @After fun reset() { I18n.set(app, I18n.ZH_HANS); StandInServer.reset() }

    @Test
    fun job16_languageSwitchRecreatesInChosenLanguage() {
        // This is registered before launch(), so it records the first MainActivity and then each
        // recreated one; after a language switch it points at the new instance.
        var current: Activity? = null
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { current = a }
            override fun onActivityStarted(a: Activity) = Unit
            override fun onActivityResumed(a: Activity) = Unit
            override fun onActivityPaused(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = Unit
        })
        // A single known repeater gives a list row whose frequency and tone text can be compared
        // after each language change.
        ArptApp.store.applyServerList(listOf(Repeater("r1", "台", rxFreq = 438.5, txFreq = 433.5)))
        launch()
        // Each triple holds the tab label in the language currently shown, the spinner position to
        // pick, and the expected map-tab and no-tone texts in the new language. The chain goes
        // simplified, then position 1 (traditional), then position 2 (English), then position 0,
        // which ends back on ZH_HANS as asserted below.
        for ((tab, pos, map) in listOf(Triple("设置", 1, "地圖" to "無亞音"), Triple("設定", 2, "Map" to "No tone"),
                Triple("Settings", 0, "地图" to "无亚音"))) {
            // The instance is captured before the switch so that the next step can prove it was
            // destroyed.
            val a = current!!
            click(a.window.decorView, tab)
            langSpinner(a).setSelection(pos)
            // The recreation is posted to the main looper, so nothing changes until it is idled.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(a.isDestroyed && current !== a)
            byText(current!!.window.decorView, map.first)
            val list = views(current!!.window.decorView).filterIsInstance<ListView>().single()
            byText(list.adapter.getView(1, null, list), "RX 438.5000 / TX 433.5000  ·  ${map.second}")
        }
        assertEquals(I18n.ZH_HANS, I18n.language)
    }

    @Test
    fun job17_keysSwitchesAndShardCache() {
        val a = launch()
        val root = a.window.decorView
        click(root, "设置")
        // Surrounding spaces are entered on purpose; the saved values must be trimmed while ", "
        // inside the list stays.
        input(a, "天地图密钥（可多把）").setText(" userk1, userk2 ")
        input(a, "管理员密钥").setText(" adm ")
        click(root, "保存密钥")
        assertEquals("userk1, userk2", settings.userTiandituKeysRaw)
        assertEquals("adm", settings.adminKey)
        // With several user keys, the pool resolves to the first one, userk1.
        assertEquals("userk1", TiandituPool(app, settings).resolve()!!.key)
        assertEquals("userk1", settings.tiandituKey)
        click(root, "高精度定位（GPS 优先，下次开始定位时生效）")
        click(root, "自动漫游（后台保持连接并写入最近中继台）")
        // A fresh Settings reads back what the clicks stored: high accuracy was on and is now off,
        // and auto roam was off and is now on.
        Settings(app).let { assertFalse(it.highAccuracy); assertTrue(it.autoRoam) }
        click(root, "恢复电台默认设置")
        // Restoring the radio defaults puts both switches back to on and off, and also stops
        // ArptService, as the next line checks.
        assertEquals(listOf(true, false), listOf("高精度定位（GPS 优先，下次开始定位时生效）", "自动漫游（后台保持连接并写入最近中继台）")
            .map { (byText(root, it) as Switch).isChecked })
        assertEquals(ArptService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val shards = File(app.filesDir, "shards").apply { mkdirs() }
        // A hidden manifest file is included so that the clear must remove dot-files too and leave
        // the folder empty.
        File(shards, "CN-0.jsonl").writeText("{}\n"); File(shards, ".manifest.json").writeText("{}")
        click(root, "清除分片缓存")
        assertEquals(0, shards.list()!!.size)
        assertEquals("分片缓存已清除", ShadowToast.getTextOfLatestToast())
    }

    @Test @Suppress("DEPRECATION")
    fun job18_updateDownloadsAndHandsApkToInstaller() {
        // Without install permission, the updater would not reach the installer hand-off.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = launch()
        click(a.window.decorView, "设置")
        click(a.window.decorView, "检查更新")
        // The download runs on a background thread, so this waits up to 30 s while idling the
        // looper.
        await("install hand-off", 30_000) { views(a.window.decorView).any { it is TextView && it.text == "下载完成，已交给系统安装" } }
        val i: Intent = shadowOf(app).nextStartedActivity
        val uri = Uri.parse("content://com.calledor.arpt.fileprovider/update")
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, i.action)
        assertEquals(uri, i.data)
        assertEquals("application/vnd.android.package-archive", app.contentResolver.getType(uri))
        val pfd = app.contentResolver.openFileDescriptor(uri, "r")!!
        val served = FileInputStream(pfd.fileDescriptor).use { it.readBytes() }
        runCatching { pfd.close() }   // 关掉 CloseGuard；其余部分在 JDK 17 下要 --add-opens java.base/java.io
        // The served bytes must be over 512 KiB and identical to the file that UpdateFileProvider
        // exposes.
        assertTrue(served.size > 512 * 1024)
        assertTrue(served.contentEquals(UpdateFileProvider.apkFile(app).readBytes()))
    }

    @Test
    fun updateRefusesSmallOrForeignApkAndParsesVersionText() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = launch()
        click(a.window.decorView, "设置")
        for ((apk, msg) in listOf(StandInServer.Apk.SMALL to "下载到的文件只有 4096 字节，不是安装包（服务器上那个文件可能没传完整）",
                StandInServer.Apk.FOREIGN to "下载到的安装包不是本应用（包名 com.example.other），已拒绝安装")) {
            StandInServer.apk = apk
            click(a.window.decorView, "检查更新")
            await("refusal $apk", 30_000) { ShadowToast.getTextOfLatestToast() == msg }
            byText(a.window.decorView, "更新失败：$msg")
        }
        // Neither refused APK may be handed to the installer.
        assertNull(shadowOf(app).nextStartedActivity)
        // In these examples, "v12.3 build 7" gives 12, "3" gives 3, and both "none" and the
        // 11-digit number give 0.
        assertEquals(listOf(12, 3, 0, 0), listOf("v12.3 build 7", "3", "none", "99999999999").map { AppUpdater.parseRemoteCode(it) })
    }

    private fun input(a: MainActivity, hint: String) = views(a.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }

    /**
     * The language spinner is the one with three entries whose third entry is "English".
     */
    private fun langSpinner(a: Activity) =
        views(a.window.decorView).filterIsInstance<Spinner>().first { s -> s.adapter.count == 3 && s.adapter.getItem(2) == "English" }

    companion object {
        @JvmStatic @BeforeClass fun server() = TestSupport.startServer()
    }
}
