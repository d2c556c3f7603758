/*
 * Builds the app's shared objects once per process and publishes them through companion properties
 * that other code reads directly. Construction follows dependencies: settings feed the repeater
 * store and the API client, and the roaming engine takes settings, store and API, so it is created
 * last.
 */
package com.calledor.arpt

import android.app.Application
import com.calledor.arpt.core.I18n
import com.calledor.arpt.core.Logx
import com.calledor.arpt.core.TlsCompat
import com.calledor.arpt.data.RepeaterStore
import com.calledor.arpt.data.Settings
import com.calledor.arpt.data.ShardStore
import com.calledor.arpt.data.WorldRegions
import com.calledor.arpt.net.ArptApi
import com.calledor.arpt.roam.RoamingEngine

/**
 * 进程级单例容器：把设置、仓库、网络客户端、漫游引擎放在一处，各 Activity/Fragment 取用。
 */
class ArptApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // 字符串池第一个初始化，之后的 I18n.t() 调用才能用上它
        I18n.init(this)
        settings = Settings(this)
        store = RepeaterStore(this, settings)
        // The store is loaded here, before the startup log line reads store.size.
        store.load()
        worldRegions = WorldRegions(this)
        shards = ShardStore(this)
        api = ArptApi(settings)
        engine = RoamingEngine(this, settings, store, api)
        // 文件日志器：启动即初始化
        Logx.enableFileSink(this)
        TlsCompat.install(this)
        Logx.i("ARPT 中继漫游 ${BuildConfig.VERSION_NAME}（Android 原生版）已启动，中继台 ${store.size} 条")
        if (settings.userTiandituKey.isBlank()) {
            Logx.i("正在使用服务器自带的天地图密钥；如遇限流，可在「设置」页里填自己的密钥")
        }
    }

    companion object {
        /**
         * Each property is assigned only in onCreate. Reading one before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: ArptApp; private set
        lateinit var settings: Settings; private set
        lateinit var store: RepeaterStore; private set
        lateinit var worldRegions: WorldRegions; private set
        lateinit var shards: ShardStore; private set
        lateinit var api: ArptApi; private set
        lateinit var engine: RoamingEngine; private set
    }
}
