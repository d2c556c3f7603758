/*
 * Runs work on a small daemon thread pool and delivers results or UI blocks on the main looper.
 */
package com.calledor.arpt.net

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 后台执行 + 回主线程
 */
object Background {
    private val pool: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "arpt-io").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    /**
     * Any exception from work is captured in the Result, so onDone always runs, on the main
     * thread.
     */
    fun <T> run(work: () -> T, onDone: (Result<T>) -> Unit) {
        pool.execute {
            val result = runCatching { work() }
            main.post { onDone(result) }
        }
    }

    fun ui(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
