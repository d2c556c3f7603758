/*
 * Launches the app once under Robolectric and keeps the result on disk. It starts StandInServer
 * and a RadioStandIn, then points the app's TCP and UDP settings at the radio's local ports. It
 * builds whatever activity the manifest's launch intent names, and writes a PNG of the window and
 * the log dump. main runs the class through JUnitCore and turns the result into the process exit
 * code.
 */
package com.calledor.arpt

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.calledor.arpt.core.Logx
import com.calledor.arpt.standin.RadioStandIn
import com.calledor.arpt.standin.StandInServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * "Start the app": the stand-ins, then the Application from the manifest, the LAUNCHER activity,
 * a PNG of its window and the app's log in target/launch/. Not a *Test, so `mvn test` skips it;
 * run it with `mvn -B -q test-compile exec:exec@launch` (main below).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()          // Application.onCreate has run
        // The ports are whatever startTcp and startUdp return, written to settings before the
        // activity is built.
        ArptApp.settings.tcpHost = "127.0.0.1"; ArptApp.settings.tcpPort = radio.startTcp()
        ArptApp.settings.udpHost = "127.0.0.1"; ArptApp.settings.udpPort = radio.startUdp()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no LAUNCHER activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Output goes under the arpt.outDir system property, or under "target" when that property
        // is unset.
        val out = File((System.getProperty("arpt.outDir") ?: "target") + "/launch")
        Screenshots.capture(activity.window.decorView, File(out, "screenshot.png"))   // draws: tiles requested
        // Real time passes first so background work can progress, then idling delivers its results
        // to the main thread. The second capture overwrites the first file.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        val bmp = Screenshots.capture(activity.window.decorView, File(out, "screenshot.png"))
        File(out, "log.txt").writeText(Logx.dump() + "\n")
        println("LaunchApp: ${app.javaClass.name} + ${cls.name} -> ${out.absolutePath} (${bmp.width}x${bmp.height})")
    }

    companion object {
        /**
         * One radio is shared by the class; it is stopped in the AfterClass method.
         */
        private val radio = RadioStandIn("calledor")

        @JvmStatic @BeforeClass fun standIns() { StandInServer.start() }
        @JvmStatic @AfterClass fun stopStandIns() { radio.stop(); StandInServer.stop() }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LaunchApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            println("LaunchApp: ${result.runCount} run, ${result.failureCount} failed")
            // The exit code is 0 only when every run test succeeded.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

object Screenshots {
    /** Draws a view (laid out here if it is not yet) into an ARGB bitmap and writes a PNG. */
    fun capture(view: View, out: File): Bitmap {
        // Layout happens only when the view has no size yet, so a view that is already laid out
        // keeps its measured size.
        if (view.width == 0 || view.height == 0) {
            val dm = view.resources.displayMetrics
            view.measure(
                View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates the output directory when it is missing. For PNG the quality value is ignored
        // because the format is lossless.
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}
