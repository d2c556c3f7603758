package com.calledor.arpt.ui

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.calledor.arpt.ArptApp
import com.calledor.arpt.core.Geo
import com.calledor.arpt.core.I18n
import com.calledor.arpt.data.RegionText
import com.calledor.arpt.net.Background
import kotlin.jvm.internal.Ref

/** 搜索结果一行：本地中继台（repeaterId）、远程仓库命中（remote）或地点。 */
data class SearchHit(
    val name: String,
    val sub: String,
    val repeaterId: String?,
    val remote: Boolean,
    val lat: Double,
    val lng: Double,
)

/** 搜索对话框：关键字 → 本地 + 远程仓库 + 天地图地点。 */
internal fun showSearch(activity: MainActivity) {
    val seq = Ref.IntRef()
    val pending = Ref.ObjectRef<Runnable?>()
    val results = ArrayList<SearchHit>()
    val localHits = ArrayList<SearchHit>(); val remoteHits = ArrayList<SearchHit>(); val placeHits = ArrayList<SearchHit>()
    val main = Handler(Looper.getMainLooper())
    val adapter = SearchAdapter(results, activity, activity)
    val keyword = Ui.input(activity, "中继台名称 / 呼号 / 频率 / 地名")
    val status = Ui.hint(activity, "输入关键字开始搜索")
    val list = ListView(activity).apply { this.adapter = adapter }
    val box = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(12f), activity.dp(8f), activity.dp(12f), 0)
        addView(keyword); addView(status)
        addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(360f)))
    }
    keyword.addTextChangedListener(SearchTextWatcher(seq, results, status, pending, main, adapter, list,
        activity, localHits, remoteHits, placeHits))
    val dialog = AlertDialog.Builder(activity).setTitle(I18n.t("搜索")).setView(box)
        .setNegativeButton(I18n.t("关闭"), null).create()
    // 关闭后作废仍在路上的搜索
    dialog.setOnDismissListener { seq.element++; pending.element?.let { main.removeCallbacks(it) } }
    list.setOnItemClickListener { _, _, pos, _ ->
        val hit = results.getOrNull(pos) ?: return@setOnItemClickListener
        dialog.dismiss()
        val local = if (hit.remote) null else hit.repeaterId?.let { ArptApp.store.byId(it) }
        if (local != null) activity.selectRepeater(local)
        else if (Geo.isValid(hit.lat, hit.lng)) activity.useAnchor(hit.lat, hit.lng)
    }
    dialog.show()
}

/**
 * 关键字变化：防抖 400 ms 后并发查本地、远程仓库与地点；seq 变了的迟到结果直接丢弃。
 */
internal fun openSearchOnKeywordChanged(
    seq: Ref.IntRef,
    results: ArrayList<SearchHit>,
    status: TextView,
    pending: Ref.ObjectRef<Runnable?>,
    main: Handler,
    adapter: SearchAdapter,
    listView: ListView,
    activity: MainActivity,
    localHits: ArrayList<SearchHit>,
    remoteHits: ArrayList<SearchHit>,
    placeHits: ArrayList<SearchHit>,
    keyword: String,
) {
    pending.element?.let { main.removeCallbacks(it) }
    val requestSeq = ++seq.element
    fun merge(state: String) {
        results.clear(); results.addAll(localHits); results.addAll(remoteHits); results.addAll(placeHits)
        adapter.notifyDataSetChanged()
        listView.setSelection(0)
        status.text = state
    }
    fun counts() = "本地 ${localHits.size} 条 · 服务器 ${remoteHits.size} 条 · 地点 ${placeHits.size} 个"
    localHits.clear(); remoteHits.clear(); placeHits.clear()
    if (keyword.isEmpty()) { merge("输入关键字开始搜索"); return }
    val r = Runnable {
        if (seq.element != requestSeq) return@Runnable
        val anchor = activity.engine.anchor()
        val lat = anchor?.first ?: Double.NaN
        val lng = anchor?.second ?: Double.NaN
        ArptApp.store.search(keyword, lat, lng).mapTo(localHits) {
            SearchHit(it.channelName, "${RegionText.formatRegion(it).ifBlank { "—" }} · ${Geo.formatFreq(it.rxFreq)} MHz",
                it.id, false, it.lat, it.lng)
        }
        merge("本地 ${localHits.size} 条，正在查询服务器…")
        val api = activity.engine.api
        val zoom = activity.map.zoomLevel
        val bound = activity.map.bounds()
        Background.run({ api.searchRepeatersRemote(keyword, lat, lng) }) { res ->
            if (seq.element != requestSeq) return@run
            val known = localHits.mapNotNull { it.repeaterId }.toSet()
            res.getOrDefault(emptyList()).filter { it.id !in known }.mapTo(remoteHits) {
                SearchHit(it.name, "${it.sub} · ${Geo.formatDistance(it.distance)}", it.id, true, it.lat, it.lng)
            }
            merge(counts())
        }
        Background.run({ api.searchPlaces(keyword, zoom, bound) }) { res ->
            if (seq.element != requestSeq) return@run
            res.getOrNull()?.places?.mapTo(placeHits) { SearchHit(it.name, it.address, null, false, it.lat, it.lng) }
            merge(res.exceptionOrNull()?.message ?: counts())
        }
    }
    pending.element = r
    main.postDelayed(r, 400)
}
