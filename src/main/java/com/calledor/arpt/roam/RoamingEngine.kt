/*
 * Ties location fixes, the repeater store and the radio manager together so the connected radio is
 * kept programmed with the nearest repeater. A fix goes to handleFix, which records it and looks
 * up the nearest repeater. On the UI thread it then either programs that repeater, when connected
 * and auto-roam is on, or tries a silent auto-connect. Manager callbacks feed back in: a connect
 * programs the nearest repeater and a loss arms a reconnect cooldown. Silent connects are gated by
 * a hold reason, a tried flag and the nextAutoConnectAt timestamp. Status reporting runs in the
 * background and caches the returned statuses in the store.
 */
package com.calledor.arpt.roam

import android.annotation.SuppressLint
import android.content.Context
import com.calledor.arpt.core.Future
import com.calledor.arpt.core.Geo
import com.calledor.arpt.core.Logx
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.RepeaterStore
import com.calledor.arpt.data.Settings
import com.calledor.arpt.location.LocationTracker
import com.calledor.arpt.net.ArptApi
import com.calledor.arpt.net.Background
import com.calledor.arpt.radio.Radio
import com.calledor.arpt.radio.RadioManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 漫游核心引擎：定位、按锚点找最近中继台、自动连接电台与写频。
 *
 * 纯 Android SDK，不碰任何 UI；事件通过 [Listener] 抛给活动。
 *
 * 线程：对外方法（start/stop/programRepeater/identify…）请在 UI 线程调用；
 * 回调在 UI 线程派送；阻塞的网络/连接在后台线程。
 */
class RoamingEngine(
    private val context: Context,
    val settings: Settings,
    val store: RepeaterStore,
    val api: ArptApi
) {

    /** UI 事件监听（所有回调都在 UI 线程）。 */
    interface Listener {
        /** 位置更新（每次定位回调）。 */
        fun onPosition(fix: LocationTracker.Fix)

        /** 定位状态文字。 */
        fun onGpsStatus(text: String)

        /** 定位问题提示。 */
        fun onGpsProblem(text: String?)

        /** 电台连接状态变化。 */
        fun onRadioState(state: RadioManager.State, radioName: String)

        /** 一次性提示（非持续状态）。 */
        fun onNotice(text: String)

        /** 电台离线（掉线），[reason] 为原因。 */
        fun onRadioLost(reason: String?)

        /** 写频成功。 */
        fun onProgrammed(rp: Repeater)

        /** 写频失败。 */
        fun onProgramFailed(message: String)
    }

    /**
     * Its onStateChanged, onConnected and onLost callbacks are wired in init.
     */
    val manager = RadioManager(context, settings)
    @SuppressLint("MissingPermission")
    val location = LocationTracker(context)

    /**
     * Every call goes through ?., so events raised while no listener is set are dropped.
     */
    var listener: Listener? = null

    /** 漫游锚点提供者（优先于最新 GPS）。 */
    var anchorProvider: (() -> Pair<Double, Double>?)? = null

    /** 最近一次定位（含 isManual 标记）。 */
    @Volatile var lastFix: LocationTracker.Fix? = null
        private set

    /**
     * Replaced on each fix; programNearestAt falls back to it when given no anchor.
     */
    @Volatile var nearest: Repeater? = null
        private set

    /** 当前电台写着的中继台 id / 名。 */
    @Volatile var programmedId: String? = null
        private set
    @Volatile var programmedName: String = ""
        private set

    /**
     * Allows one programming run at a time: taken by compareAndSet in programRepeater and released
     * when the write completes.
     */
    private val programming = AtomicBoolean(false)

    // —— 后台自动连接状态与冷却 ——
    private var autoConnecting = false
    /** 已触发过一轮后台自动连接（失败也算）。 */
    private var autoConnectTried = false
    /** 自动连接最早可尝试的时刻（ms）。 */
    private var nextAutoConnectAt = 0L
    /** 自动重连被暂停的原因；非空 = 已暂停（[holdAutoConnect]）。 */
    private var holdReason: String? = null
    /** 连接成功后尚未断开（断开时据此允许重新自动连接）。 */
    private var wasConnected = false

    init {
        // Fixes go straight to handleFix on the tracker's calling thread; only status and problem
        // texts are posted to the UI thread.
        location.listener = object : LocationTracker.Listener {
            override fun onFix(fix: LocationTracker.Fix) {
                handleFix(fix)
            }

            override fun onStatus(text: String) {
                Background.ui { this@RoamingEngine.listener?.onGpsStatus(text) }
            }

            override fun onProblem(text: String) {
                Background.ui { this@RoamingEngine.listener?.onGpsProblem(text) }
            }
        }
        manager.onStateChanged = { state ->
            Background.ui { listener?.onRadioState(state, settings.radioModel) }
        }
        // A manual connect clears any hold and the tried flag; an automatic one marks tried, so no
        // further silent attempt runs until armRoamCooldown clears it after this session ends.
        manager.onConnected = { radio: Radio, manual: Boolean ->
            wasConnected = true
            autoConnecting = false
            nextAutoConnectAt = 0L
            // 手动连接成功才恢复后台自动连接
            if (manual) {
                releaseAutoConnect()
            } else {
                autoConnectTried = true
            }
            Background.ui {
                listener?.onNotice("已连接电台：${radio.def.name}")
                // Passes manual = false, so a missing repeater or a busy programmer is not
                // reported to the listener.
                if (settings.autoRoam) programNearest(false)
            }
        }
        // Clearing programmedId makes the next fix after reconnecting write again, even when the
        // nearest repeater is unchanged.
        manager.onLost = { reason ->
            armRoamCooldown()
            programmedId = null
            Background.ui { listener?.onRadioLost(reason) }
        }
    }

    fun startLocation(): Boolean {
        val ok = location.start(settings.highAccuracy)
        // The tracker's cached fix is copied only when starting succeeded.
        if (ok) lastFix = location.lastFix   // 先用缓存的定位
        return ok
    }

    fun stopLocation() = location.stop()

    fun manualPosition(lat: Double, lng: Double) {
        // Programs from the given point rather than the anchor, with manual = false, so failures
        // stay silent.
        location.setManual(lat, lng)
        // 手动落点直接按该点找最近台
        programNearestAt(lat to lng, manual = false)
    }

    /** 是否正在连续定位。 */
    val isLocating: Boolean get() = location.isRunning

    private fun handleFix(fix: LocationTracker.Fix) {
        lastFix = fix
        // Saved as Float, so the persisted position keeps less precision than the fix.
        settings.lastLat = fix.lat.toFloat()
        settings.lastLng = fix.lng.toFloat()
        // 手动落点用它本身，否则用锚点，没有锚点再退回定位点
        val point = (if (fix.isManual) null else anchor()) ?: (fix.lat to fix.lng)
        val rp = store.nearest(point.first, point.second)
        nearest = rp
        Background.ui {
            listener?.onPosition(fix)
            if (!settings.autoRoam) return@ui
            if (manager.isConnected) {
                // Writes only when the nearest id differs from the one already programmed, so
                // repeated fixes near the same repeater cause no writes.
                if (rp != null && programmedId != rp.id) {
                    // For a non-manual fix, programNearest recomputes the anchor when this runs on
                    // the UI thread.
                    if (fix.isManual) programNearestAt(point, false) else programNearest(false)
                }
            } else {
                maybeAutoConnect("定位更新")
            }
        }
    }

    /**
     * 漫游锚点：[anchorProvider] 给出的有效点优先，没有才用最新定位点。
     */
    fun anchor(): Pair<Double, Double>? {
        val c = anchorProvider?.invoke()
        // An invalid provider point is ignored rather than returned.
        if (c != null && Geo.isValid(c.first, c.second)) return c
        val f = lastFix ?: return null
        return f.lat to f.lng
    }

    // ================= 后台自动连接冷却 =================

    /** 暂停后台自动连接，直到 [releaseAutoConnect]；已暂停时忽略。 */
    fun holdAutoConnect(reason: String) {
        // The first reason is kept; later holds are ignored until released.
        if (holdReason != null) return
        holdReason = reason
        Logx.i("已暂停后台自动重连：$reason（改完参数并手动连接成功后才恢复）")
        Background.ui { listener?.onNotice("已暂停后台自动重连：$reason") }
    }

    /** 手动连接成功 → 恢复后台自动连接（清暂停、清本轮失败/冷却）。 */
    fun releaseAutoConnect() {
        // Also clears the tried flag and cooldown, so the next maybeAutoConnect may run
        // immediately.
        val wasHeld = holdReason != null
        holdReason = null
        autoConnectTried = false
        nextAutoConnectAt = 0L
        if (wasHeld) Logx.i("已恢复后台自动重连（手动连接成功）")
    }

    val isHeld: Boolean get() = holdReason != null

    fun holdReason(): String = holdReason ?: ""

    /** 条件满足时尝试一次静默连接；失败后 60 s 内不再自动重试。 */
    fun maybeAutoConnect(from: String) {
        // Checks run in order: auto-roam and radio state, then hold, then in-flight, tried and
        // cooldown; any one stops the attempt.
        if (!settings.autoRoam || manager.isConnected || manager.state == RadioManager.State.CONNECTING) return
        if (holdReason != null) return
        if (autoConnecting || autoConnectTried || System.currentTimeMillis() < nextAutoConnectAt) return
        autoConnecting = true
        autoConnectTried = true
        Logx.i("自动漫游：尝试静默连接电台（$from）")
        // On success the flags are left for onConnected to update; only failure is handled here.
        manager.connect(false, null) { r ->
            val err = r.exceptionOrNull()
            if (err != null) {
                autoConnecting = false
                autoConnectTried = false
                // Example: a failure at time T allows the next attempt from T + 60000 ms, and the
                // cleared tried flag lets it run.
                nextAutoConnectAt = System.currentTimeMillis() + ROAM_RETRY_AFTER_FAIL_MS
                Logx.w("自动漫游：静默连接失败（${err.message}），${ROAM_RETRY_AFTER_FAIL_MS / 1000} 秒后再试")
            }
        }
    }

    /** 主动连接。 */
    fun connectManually(chooser: RadioManager.DeviceChooser?, callback: ((Result<Unit>) -> Unit)? = null) {
        manager.connect(true, chooser, callback)
    }

    /** 主动断开。 */
    fun disconnect() {
        // programmedId is cleared so a later connection reprograms.
        manager.disconnect()
        programmedId = null
        armRoamCooldown()
    }

    /** 断开后的重连冷却；此前连上过则允许再自动连接一轮。 */
    private fun armRoamCooldown() {
        autoConnecting = false
        // The tried flag is reset only if a connection was made since the last cooldown; a
        // never-connected session keeps later silent attempts blocked. Any new attempt also waits
        // 20000 ms from now.
        if (wasConnected) autoConnectTried = false
        wasConnected = false
        nextAutoConnectAt = System.currentTimeMillis() + ROAM_RECONNECT_GAP_MS
    }

    // ================= 写频 =================

    /** 按当前锚点写最近的中继台。 */
    fun programNearest(manual: Boolean) = programNearestAt(anchor(), manual)

    /** 按给定锚点写最近的中继台；锚点为空时用当前最近台。 */
    fun programNearestAt(anchor: Pair<Double, Double>?, manual: Boolean) {
        if (!manager.isConnected) {
            if (manual) Background.ui { listener?.onProgramFailed("未连接电台：请先连接电台再写入") }
            return
        }
        // With no anchor the cached nearest from the last fix is used.
        val rp = if (anchor != null) store.nearest(anchor.first, anchor.second) else nearest
        if (rp == null) {
            if (manual) Background.ui { listener?.onProgramFailed("附近没有可用的中继台（或数据还没加载完）") }
            return
        }
        programRepeater(rp, manual)
    }

    /** 把指定中继台写进电台。 */
    fun programRepeater(rp: Repeater?, manual: Boolean) {
        if (!manager.isConnected) {
            if (manual) Background.ui { listener?.onProgramFailed("未连接电台：请先连接电台再写入") }
            return
        }
        if (rp == null) {
            if (manual) Background.ui { listener?.onProgramFailed("没有可写入的中继台") }
            return
        }
        // Disabled repeaters are skipped with only a log line, even for a manual request.
        if (rp.disabled) {
            Logx.i("中继台已停用，不写入：${rp.name}")
            return
        }
        // A second request while a write is running is refused, not queued.
        if (!programming.compareAndSet(false, true)) {
            if (manual) Background.ui { listener?.onProgramFailed("上一次写频还没结束，请稍候") }
            return
        }
        Logx.i("开始写频：${rp.name}（${Geo.formatDistance(rp.distanceM)}，${if (manual) "手动" else "自动"}）")
        manager.program(rp).whenComplete { _, err ->
            programming.set(false)
            Background.ui {
                if (err == null) {
                    programmedId = rp.id
                    programmedName = rp.name
                    Logx.i("漫游同步：已写入「${rp.name}」（RX ${Geo.formatFreq(rp.rxFreq)} / TX ${Geo.formatFreq(rp.txFreq)}）")
                    listener?.onProgrammed(rp)
                } else {
                    // A failed write delays the next silent connect by 30000 ms; it does not block
                    // further programming.
                    nextAutoConnectAt = System.currentTimeMillis() + PROGRAM_FAIL_GAP_MS
                    val msg = err.message ?: err.toString()
                    Logx.e("写频失败：$msg")
                    listener?.onProgramFailed(msg)
                }
            }
        }
    }

    // ================= 识别 =================

    fun identify(): Future<String?> = manager.identify()

    // ================= 公共状态上报 =================

    /** 把当前台状态上报到服务器；onDone 收到回执/错误。 */
    fun reportState(id: String, state: String, onDone: (Result<ArptApi.ReportResult>) -> Unit) {
        Background.run({ api.report(id, state) }) { r ->
            if (r.isSuccess) store.statuses = r.getOrThrow().statuses
            onDone(r)
        }
    }

    /** 只拉取状态；失败时 onDone 收到 null。 */
    fun refreshStatuses(onDone: (Map<String, RepeaterStore.Status>?) -> Unit = {}) {
        Background.run({ api.fetchStatuses() }) { r ->
            val s = r.getOrNull()
            // On failure the cached statuses are left unchanged.
            if (s != null) store.statuses = s
            onDone(s)
        }
    }

    /**
     * All delays are in milliseconds: 30 s after a failed write, 20 s after a disconnect, 60 s
     * after a failed silent connect.
     */
    companion object {
        const val PROGRAM_FAIL_GAP_MS = 30000L
        const val ROAM_RECONNECT_GAP_MS = 20000L
        const val ROAM_RETRY_AFTER_FAIL_MS = 60000L
    }
}
