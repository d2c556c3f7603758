/*
 * Runs a foreground service that keeps roaming alive, with a pinned notification built from the
 * engine's radio connection, locating state and programmed repeater name. Callers start it with
 * ensureRunning and end it with stop. onStartCommand picks the foreground type from the granted
 * permissions and sets the shared running flag. refresh reads that flag so it reposts the
 * notification only while the service is in the foreground. Both paths use build, so the text
 * always matches.
 */
package com.calledor.arpt.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.calledor.arpt.ArptApp
import com.calledor.arpt.R
import com.calledor.arpt.core.I18n
import com.calledor.arpt.ui.MainActivity

/**
 * 前台服务：让漫游在后台/息屏期间持续运行。通知上常驻显示当前状态与当前中继台名称。
 *
 * Android 10 起前台服务需声明类型：有位置权限时用 location，有蓝牙或网络权限时用
 * connectedDevice；两者都没有则不启动，直接停掉服务。
 */
class ArptService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = build(this)
        // From API 29 startForeground takes a type mask, and each granted permission ORs in its
        // bit; with only location granted, types equals FOREGROUND_SERVICE_TYPE_LOCATION.
        if (Build.VERSION.SDK_INT >= 29) {
            var types = 0
            if (hasLocationPermission()) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            }
            if (hasConnectedDevicePermission()) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            }
            // With no usable type the service stops itself and returns START_NOT_STICKY so the
            // system does not restart it. running stays false, so refresh posts nothing.
            if (types == 0) {
                running = false
                stopSelf()
                return START_NOT_STICKY
            }
            // A SecurityException from startForeground is handled the same way as having no types.
            try {
                startForeground(NOTIF_ID, notif, types)
            } catch (e: SecurityException) {
                running = false
                stopSelf()
                return START_NOT_STICKY
            }
        } else startForeground(NOTIF_ID, notif)
        // running is set only after startForeground has succeeded.
        running = true
        return START_STICKY // 被系统杀后尽量重启
    }

    /**
     * Below API 23 permissions are granted at install time, so the check returns true.
     */
    private fun hasLocationPermission(): Boolean = Build.VERSION.SDK_INT < 23 || (
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED)

    /**
     * The lambda is invoked at once. Below API 31 the Bluetooth runtime permissions do not exist,
     * so this returns true; otherwise any one of the three permissions is enough.
     */
    private fun hasConnectedDevicePermission(): Boolean = Build.VERSION.SDK_INT < 31 || {
        fun has(name: String) = checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
        has(Manifest.permission.BLUETOOTH_CONNECT) || has(Manifest.permission.BLUETOOTH_SCAN) ||
            has(Manifest.permission.CHANGE_NETWORK_STATE)
    }()

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // onCreate calls this on every creation, so an existing channel is left untouched.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(CHANNEL_ID, I18n.t(getString(R.string.service_channel)), NotificationManager.IMPORTANCE_LOW,
            ).apply { description = I18n.t("自动漫游与电台连接期间的常驻通知"); setShowBadge(false) }
        nm.createNotificationChannel(ch)
    }

    companion object {
        /** 当前通知渠道 id。 */
        private const val CHANNEL_ID = "arpt.roam"
        private const val NOTIF_ID = 1001

        /**
         * Volatile so the service's writes are visible to refresh on whichever thread calls it.
         */
        @Volatile
        private var running: Boolean = false

        fun ensureRunning(context: Context) {
            val i = Intent(context, ArptService::class.java)
            // runCatching swallows any failure to start, so callers get no error and no result.
            runCatching {
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(i)
                else context.startService(i)
            }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, ArptService::class.java)) }
        }

        /**
         * 服务运行时用最新状态刷新常驻通知。
         */
        fun refresh(context: Context) {
            // Without this check refresh would post a notification that no running service owns.
            if (!running) return
            val ctx = context.applicationContext
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.notify(NOTIF_ID, build(ctx))
        }

        /** 综合电台连接、定位状态与当前中继台生成通知。 */
        private fun build(ctx: Context): Notification {
            val openApp = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // 从引擎读实时状态
            val engine = ArptApp.engine
            val target = engine.programmedName
            // Branch order sets priority: connected with a non-blank target, then connected alone,
            // then locating. For example, disconnected while locating shows the locating text even
            // if a target name is set.
            val text = when {
                engine.manager.isConnected && target.isNotBlank() ->
                    "已连接电台 · 当前中继台 $target"
                engine.manager.isConnected -> "已连接电台，等待定位"
                engine.isLocating -> "定位中，未连接电台"
                else -> "漫游待机中"
            }
            // 8.0+ 需要通知渠道
            val b: Notification.Builder = if (Build.VERSION.SDK_INT >= 26)
                Notification.Builder(ctx, CHANNEL_ID)
            else @Suppress("DEPRECATION") Notification.Builder(ctx)
            // Ongoing stops the user from swiping it away, and only-alert-once keeps repeated
            // refreshes under the same id silent.
            return b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(I18n.t(ctx.getString(R.string.service_title)))
                .setContentText(I18n.t(text))
                .setContentIntent(openApp)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }
    }
}
