package com.calledor.arpt.radio

import com.calledor.arpt.core.Future
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A bidirectional, framed-by-caller byte stream to one radio (TCP / SPP / UDP share this shape).
 *
 * Contract:
 * - `connect()/write()` dispatch the I/O onto a worker, never blocking the caller (UI) thread.
 *   They return a `Future`.
 * - `onData` callbacks fire on the transport's reader thread — the listener MUST post to the
 *   main thread before touching UI.
 * - `onClosed` carries a human reason (断开原因 surfaced into the log).
 * - After close, `isOpen` is false.
 */
abstract class Transport {
    @Volatile var isOpen: Boolean = false
        protected set
    var onData: ((ByteArray) -> Unit)? = null
    var onClosed: ((String) -> Unit)? = null

    abstract fun connect(): Future<Unit>
    abstract fun write(bytes: ByteArray): Future<Unit>
    abstract fun close()

    /** Human-facing backend label (任务栏/标签用); each concrete transport overrides. */
    abstract val label: String

    /** SPP-only device identity. Non-SPP transports leave these blank. */
    open val deviceMac: String get() = ""
    open val deviceName: String get() = ""

    /** Emit closed exactly once. Call location: worker thread (after a disconnect is observed). */
    protected fun notifyClosed(reason: String) {
        // Reading the flag before clearing it lets only the first call invoke onClosed. A call
        // after close() has cleared isOpen invokes nothing.
        val wasOpen = isOpen
        isOpen = false
        if (wasOpen) onClosed?.invoke(reason)
    }

    protected fun deliver(bytes: ByteArray) {
        // Zero-length reads are dropped, so listeners never receive an empty chunk.
        if (bytes.isEmpty()) return
        onData?.invoke(bytes)
    }

    companion object {
        /** Shared off-UI worker for connect/write. Daemon so it never blocks process exit.
         *  Pool grows on demand. */
        val io: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "transport-io").apply { isDaemon = true }
        }

        /** Run [work] off the caller's thread, settling a Future on a pool worker. */
        fun <T> async(work: () -> T): Future<T> {
            val f = Future<T>()
            io.execute {
                // Throwable, not only Exception, is caught so the Future is always settled and a
                // caller waiting on it is never left hanging.
                try { f.complete(work()) } catch (t: Throwable) { f.completeExceptionally(t) }
            }
            return f
        }
    }
}
