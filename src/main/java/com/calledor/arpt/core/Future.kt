/*
 * Holds a result that is set once, either as a value or as an error; later attempts to complete it
 * return false. State, result, error and the pending callback list are guarded by lock, while the
 * latch lets join block without holding that lock. Each chaining method creates a new Future and
 * registers a callback through onDone that copies the outcome, or the result of the given
 * function, into it. Failures therefore pass down the chain until handle or exceptionally turns
 * them into values.
 */
package com.calledor.arpt.core

import android.util.Log
import java.util.concurrent.CountDownLatch

/**
 * 极小的 Future（CompletableFuture 的最小替代）：
 * 线程安全，可完成 + 链式回调 + join。
 */
class Future<T> {
    private val lock = Any()
    private val done = CountDownLatch(1)
    private var state = PENDING
    private var result: T? = null
    private var error: Throwable? = null
    private var callbacks: MutableList<() -> Unit>? = null

    val isDone: Boolean get() = synchronized(lock) { state != PENDING }
    val isCompletedExceptionally: Boolean get() = synchronized(lock) { state == FAILED }

    fun complete(value: T?): Boolean = finish(OK, value, null)
    fun completeExceptionally(t: Throwable): Boolean = finish(FAILED, null, t)

    private fun finish(newState: Int, value: T?, t: Throwable?): Boolean {
        var list: List<() -> Unit> = emptyList()
        synchronized(lock) {
            if (state != PENDING) return false
            state = newState; result = value; error = t
            // Callbacks are copied and the list cleared inside the lock, but they run only after
            // the lock is released. A callback that chains onto or completes another Future
            // therefore never runs while this lock is held. A callback that throws is logged, and
            // the remaining callbacks still run.
            callbacks?.let { list = ArrayList(it); it.clear() }
            callbacks = null
        }
        done.countDown()
        for (cb in list) runCatching { cb() }.onFailure { Logx.w("Future 回调抛异常：$it") }
        return true
    }

    private fun onDone(cb: () -> Unit) {
        var runNow = false
        synchronized(lock) {
            // The state check and the registration share one lock. A callback either lands in the
            // list before finish takes it, or it sees the finished state and runs at once, so it
            // is never lost or run twice.
            if (state == PENDING) { (callbacks ?: mutableListOf<() -> Unit>().also { callbacks = it }).add(cb) }
            else runNow = true
        }
        if (runNow) runCatching { cb() }.onFailure { Logx.w("Future 回调抛异常：$it") }
    }

    // 完成后的只读取值（调用点保证已完成）
    private fun stateNow(): Int = synchronized(lock) { state }
    private fun errorNow(): Throwable? = synchronized(lock) { error }
    @Suppress("UNCHECKED_CAST")
    private fun valueNow(): T = result as T

    /**
     * 链式 API（已完成时在注册线程执行；未完成时在完成线程执行）。
     */
    fun <R> thenApply(fn: (T) -> R): Future<R> {
        val nf = Future<R>()
        onDone {
            if (stateNow() == FAILED) { nf.completeExceptionally(errorNow()!!); return@onDone }
            val r: R
            try { r = fn(valueNow()) } catch (t: Throwable) { nf.completeExceptionally(t); return@onDone }
            nf.complete(r)
        }
        return nf
    }

    fun thenRun(action: () -> Unit): Future<Unit> = thenApply { action() }

    /** 链式平展：fn 返回一个 Future，本 Future 的结果等于它的结果。 */
    fun <R> thenCompose(fn: (T) -> Future<R>): Future<R> {
        val nf = Future<R>()
        onDone {
            if (stateNow() == FAILED) { nf.completeExceptionally(errorNow()!!); return@onDone }
            val inner: Future<R>
            try { inner = fn(valueNow()) } catch (t: Throwable) { nf.completeExceptionally(t); return@onDone }
            // The outer Future completes only when the inner one does, taking its value or its
            // error.
            inner.whenComplete { r, e -> if (e != null) nf.completeExceptionally(e) else nf.complete(r) }
        }
        return nf
    }

    fun whenComplete(action: (T?, Throwable?) -> Unit): Future<T> {
        val nf = Future<T>()
        onDone {
            val failed = stateNow() == FAILED; val e = errorNow()
            try { action(if (failed) null else valueNow(), e) }
            catch (t: Throwable) { Logx.e("Future 回调抛异常（whenComplete）：$t"); Logx.e(Log.getStackTraceString(t)); nf.completeExceptionally(t); return@onDone }
            // If action throws, its exception replaces the original outcome. Otherwise the
            // original value or error passes through unchanged.
            if (failed) nf.completeExceptionally(e!!) else nf.complete(valueNow())
        }
        return nf
    }

    fun <R> handle(fn: (T?, Throwable?) -> R): Future<R> {
        val nf = Future<R>()
        onDone {
            val failed = stateNow() == FAILED; val e = errorNow()
            val r: R
            try { r = fn(if (failed) null else valueNow(), e) }
            catch (t: Throwable) { Logx.e("Future 回调抛异常（handle）：$t"); Logx.e(Log.getStackTraceString(t)); nf.completeExceptionally(t); return@onDone }
            nf.complete(r)
        }
        return nf
    }

    fun exceptionally(fn: (Throwable) -> T): Future<T> {
        val nf = Future<T>()
        onDone {
            if (stateNow() != FAILED) { nf.complete(valueNow()); return@onDone }
            val r: T
            try { r = fn(errorNow()!!) } catch (t: Throwable) { nf.completeExceptionally(t); return@onDone }
            nf.complete(r)
        }
        return nf
    }

    /** 阻塞取结果；失败时包成 RuntimeException 抛出。 */
    fun join(): T {
        done.await()
        // The error is wrapped, so callers see a RuntimeException with the original as its cause.
        // For example, a Future failed with IOException throws RuntimeException(IOException).
        if (stateNow() == FAILED) throw RuntimeException(errorNow())
        return valueNow()
    }

    companion object {
        private const val PENDING = 0; private const val OK = 1; private const val FAILED = 2
        fun <T> completedFuture(value: T?): Future<T> = Future<T>().also { it.complete(value) }
        fun <T> failed(t: Throwable): Future<T> = Future<T>().also { it.completeExceptionally(t) }
    }
}
