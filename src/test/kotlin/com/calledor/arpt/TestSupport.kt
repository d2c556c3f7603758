package com.calledor.arpt

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calledor.arpt.core.I18n
import com.calledor.arpt.standin.StandInServer
import com.calledor.arpt.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared helpers of the tests: the stand-in server, waiting on background work, finding views by text. */
object TestSupport {
    /** Call from @BeforeClass: Robolectric runs Application.onCreate before @Before. */
    fun startServer() {
        StandInServer.start()
        StandInServer.reset()
    }

    /** Runs the main looper until [cond] holds (background threads post their results to it). */
    fun await(what: String = "condition", timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The launcher activity, created, started and resumed, in zh-Hans. */
    fun launch(): MainActivity {
        I18n.set(RuntimeEnvironment.getApplication(), I18n.ZH_HANS)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    /** All views under [root] (depth first). */
    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The first TextView (or Button) under [root] whose shown text equals [text]. */
    fun byText(root: View, text: String): TextView =
        views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
            ?: throw AssertionError("no view with text \"$text\"")

    /** Clicks the view showing [text] under [root] and runs what it posted. */
    fun click(root: View, text: String) {
        byText(root, text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
