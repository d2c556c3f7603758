/*
 * Completes futures after a delay on one shared daemon timer thread, so pending delays never keep
 * the process alive.
 */
package com.calledor.arpt.radio

import com.calledor.arpt.core.Future
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** 共享的守护定时线程，提供异步延时。 */
object Proto {
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "protocol-timer").apply { isDaemon = true }
    }

    fun delay(ms: Long): Future<Unit> {
        val f = Future<Unit>()
        // Completion runs on the timer thread itself.
        scheduler.schedule({ f.complete(Unit) }, ms, TimeUnit.MILLISECONDS)
        return f
    }
}
