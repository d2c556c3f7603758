package com.calledor.arpt.radio

import com.calledor.arpt.core.Future
import com.calledor.arpt.core.Logx
import com.calledor.arpt.core.Num
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.Settings

/**
 * Base class for a programmable radio. Each concrete subclass implements
 * programRepeater() and may override the optional steps.
 */
abstract class Radio(
    protected val transport: Transport,
    protected val settings: Settings,
    val def: RadioDef,
) {
    /** Optional identification step. Default: resolves to null. */
    open fun identify(): Future<String?> = Future.completedFuture(null)

    /** Sets the RX tone squelch to OFF. Default no-op; protocols override it. */
    open fun setRxToneOff(): Future<Unit> = Future.completedFuture(Unit)

    /** Optional name announce. Default already-resolved no-op for radios that omit it. */
    open fun announceName(name: String): Future<Unit> = Future.completedFuture(Unit)

    /** Frequency in MHz as Hz, rounded. */
    protected fun mhzToHz(mhz: Double) = Math.round(mhz * 1e6)

    /** TX-side CTCSS/DCS tone of a repeater, or null when it has none. */
    protected fun txTone(rp: Repeater): TxTone? = when {
        // A "dcs" repeater whose dTone is zero gets no tone; it never falls back to the CTCSS
        // value.
        rp.toneType == "dcs" -> if (rp.dTone > 0) TxTone("dcs", 0.0, rp.dTone, rp.dToneRev) else null
        rp.tone > 0 -> TxTone("ctcss", rp.tone)
        else -> null
    }

    /** Handler for incoming bytes. Default no-op. */
    open fun onData(bytes: ByteArray) {}

    /** TX raw bytes, logged as hex. */
    protected fun send(bytes: ByteArray): Future<Unit> {
        Logx.i("[${def.name}] TX → ${Num.toHex(bytes)}")
        return transport.write(bytes)
    }

    /**
     * Characters outside US-ASCII are replaced with '?' when encoded.
     */
    protected fun sendText(text: String) = send(text.toByteArray(Charsets.US_ASCII))

    protected fun logProgram(rp: Repeater, tone: TxTone?) {
        val toneText = if (tone == null) " / 无亚音" else " / ${tone.text()}"
        Logx.i("[${def.name}] 编程中继台 ${rp.name}：RX ${rp.rxFreq} / TX ${rp.txFreq}$toneText")
    }

    /** Runs steps in order; a throwing step fails the result instead of
     *  escaping the chain. */
    protected fun sequence(steps: List<() -> Future<*>>): Future<Unit> {
        // Starting from an already-resolved future lets the first step run at once.
        var chain = Future.completedFuture(Unit)
        for (step in steps) {
            // Each step is invoked only inside the previous step's thenCompose, so the steps run
            // strictly in list order rather than all at once.
            chain = chain.thenCompose {
                // A step that throws while building its future becomes a failed future here
                // instead of escaping the chain; thenApply drops the step's own result so the
                // chain stays Future<Unit>.
                runCatching { step() }
                    .map { f -> f.thenApply {} }
                    .getOrElse { e -> failed(e) }
            }
        }
        return chain
    }

    protected fun failed(error: Throwable): Future<Unit> =
        Future<Unit>().also { it.completeExceptionally(error) }

    protected fun delay(ms: Long) = Proto.delay(ms)

    /** Vendor/model program path for one repeater. */
    abstract fun programRepeater(rp: Repeater): Future<Unit>
}
