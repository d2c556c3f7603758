/*
 * Draws a Web Mercator tile map on a custom View, with the center latitude/longitude and a
 * fractional zoom as its only view state. Each draw turns that state into world-pixel offsets
 * through Geo, then draws every cached tile that covers the view, layer by layer. Tiles not yet
 * cached are fetched on a background thread and kept in an LRU map; each arrival calls invalidate
 * so the next draw shows it. Touches go to a scale detector and a gesture detector, and both end
 * in move or zoomAt; onMoved fires once when a gesture finishes. reload bumps a generation counter
 * so replies from an older batch are dropped.
 */
package com.calledor.arpt.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.calledor.arpt.core.Geo
import com.calledor.arpt.core.Logx
import com.calledor.arpt.net.Background
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 瓦片地图：Web 墨卡托 256 像素瓦片，按 [layers] 顺序叠加绘制；拖动平移、双指/双击缩放，
 * 单击回报经纬度或点中的标记。瓦片在后台线程下载，内存缓存约 100 张。
 */
class TileMapView(context: Context) : View(context) {

    /** 瓦片地址来源。 */
    interface TileSource { fun tileUrl(layer: String, z: Int, x: Int, y: Int): String }

    /** 地图标记（中继台）。 */
    data class Marker(val id: String, val lat: Double, val lng: Double, val color: Int)

    /**
     * Replacing the source or the layer list empties the tile cache and the failure set, because
     * tile keys hold only layer and coordinates, not the source.
     */
    var source: TileSource? = null
        set(v) { field = v; reload() }
    var layers: List<String> = emptyList()
        set(v) { field = v; reload() }
    /**
     * Markers, position and selection only change what is drawn over the tiles, so they redraw
     * without touching the cache.
     */
    var markers: List<Marker> = emptyList()
        set(v) { field = v; invalidate() }
    /** 当前位置 (lat, lng)；null 不画。 */
    var position: Pair<Double, Double>? = null
        set(v) { field = v; invalidate() }
    var selectedId: String? = null
        set(v) { field = v; invalidate() }

    /** 瓦片失败，参数为 HTTP 状态码（网络异常为 0）；主线程回调。 */
    var onTileError: ((status: Int) -> Unit)? = null
    /** 平移/缩放手势结束或 setCenter 之后回调。 */
    var onMoved: (() -> Unit)? = null
    var onTap: ((lat: Double, lng: Double) -> Unit)? = null
    var onMarkerTap: ((id: String) -> Unit)? = null

    var centerLat = 39.9; private set
    var centerLng = 116.4; private set
    /**
     * Zoom is fractional; tiles come from the nearest integer level and are scaled to fit.
     */
    var zoom = 5.0; private set
    /** 瓦片使用的整数缩放级别。 */
    val zoomLevel: Int get() = zoom.roundToInt()

    /**
     * Screen density, used to size markers and the tap radius in dp.
     */
    private val dp = resources.displayMetrics.density
    // 访问顺序 LinkedHashMap 作 LRU：超过 100 张丢最久未用
    private val cache = object : LinkedHashMap<String, Bitmap>(128, 0.75f, true) {
        // Becomes true once a put makes the size 101, so the least recently used tile is evicted.
        // Access order means each cache[k] read also marks that tile as recent.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Bitmap>?) = size > 100
    }
    /**
     * Keys with a download in flight, so repeated redraws don't start duplicate requests for the
     * same tile.
     */
    private val loading = HashSet<String>()
    private val failed = HashSet<String>()  // reload() 前不再重试
    private var gen = 0                     // reload() 递增，丢弃旧批次的回调
    /**
     * Set by scroll and scale so that ACTION_UP or ACTION_CANCEL reports onMoved once per gesture
     * rather than once per frame.
     */
    private var moved = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val rect = RectF()

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // The scale factor becomes a change in zoom levels as log2(factor): a factor of 2.0
            // adds exactly 1 level and 0.5 takes 1 away. The pinch focus stays fixed on screen.
            zoomAt(zoom + ln(d.scaleFactor.toDouble()) / ln(2.0), d.focusX, d.focusY); moved = true
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming onDown is what lets the detector go on to deliver scroll, tap and double-tap
        // events.
        override fun onDown(e: MotionEvent) = true
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Pans are ignored during a pinch or with more than one finger, so panning doesn't
            // fight the scale focus.
            if (scaler.isInProgress || e2.pointerCount > 1) return false
            // dx/dy are the previous position minus the current one. Adding them to the center's
            // world pixel moves the center against the finger, so the map content follows the
            // finger.
            val x = Geo.lonToWorldX(centerLng, zoom) + dx; val y = Geo.latToWorldY(centerLat, zoom) + dy
            move(Geo.worldYToLat(y, zoom), Geo.worldXToLng(x, zoom), zoom); moved = true
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // No ACTION_UP sets moved after a double tap, so onMoved is reported here directly.
            // The zoom steps up by one level around the tapped point.
            zoomAt(zoom + 1, e.x, e.y); onMoved?.invoke(); return true
        }
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A marker within the hit radius takes priority over a plain map tap.
            val hit = markerAt(e.x, e.y)
            if (hit != null) onMarkerTap?.invoke(hit.id)
            else { val (lat, lng) = toLatLng(e.x, e.y); onTap?.invoke(lat, lng) }
            return true
        }
    })

    init { setBackgroundColor(BG) }

    /** 移动中心与缩放（缩放夹在 3..18），随后回调 onMoved。 */
    fun setCenter(lat: Double, lng: Double, zoom: Double = this.zoom) {
        // Goes through move, so latitude, longitude and zoom are clamped and wrapped before
        // onMoved fires.
        move(lat, lng, zoom); onMoved?.invoke()
    }

    /** 清空瓦片缓存与失败记录并重绘（换源、换层、换 key 后调用）。 */
    fun reload() {
        // Downloads already in flight still finish, but their callbacks see a different gen and
        // are discarded. They therefore neither fill the new cache nor mark keys as failed.
        gen++; cache.clear(); loading.clear(); failed.clear(); invalidate()
    }

    /** 当前视野 "minLng,minLat,maxLng,maxLat"；未布局（尺寸 0）时为中心点。 */
    fun bounds(): String {
        // The bottom-left corner gives the minimum latitude and longitude and the top-right corner
        // gives the maximum. With a zero-size view both corners map to the center. Locale.US keeps
        // a dot as the decimal separator.
        val (lat0, lng0) = toLatLng(0f, height.toFloat())
        val (lat1, lng1) = toLatLng(width.toFloat(), 0f)
        return String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", lng0, lat0, lng1, lat1)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Both detectors must see every event. The method always returns true so the view keeps
        // receiving the whole stream.
        scaler.onTouchEvent(e); gestures.onTouchEvent(e)
        val a = e.actionMasked
        if ((a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) && moved) {
            moved = false; onMoved?.invoke()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width; val h = height
        // Nothing can be placed before layout gives the view a size.
        if (w == 0 || h == 0) return
        val z = zoomLevel
        // Tiles per axis at level z; for example z=5 gives 32.
        val n = 1 shl z
        // Example: zoom 5.4 rounds to z=5, so each tile is drawn at 256·2^0.4 ≈ 337.8 px.
        val ts = 256.0 * 2.0.pow(zoom - z)  // 小数缩放时的瓦片显示尺寸
        // ox/oy are the world-pixel coordinates of the view's top-left corner, so tile (tx, ty)
        // sits at screen position tx·ts−ox, ty·ts−oy.
        val ox = Geo.lonToWorldX(centerLng, zoom) - w / 2.0
        val oy = Geo.latToWorldY(centerLat, zoom) - h / 2.0
        val src = source
        if (src != null) for (layer in layers) {
            // Rows are clamped to 0..n−1 because latitude doesn't wrap. Columns stay unclamped so
            // the map can repeat sideways.
            for (ty in maxOf(0, floor(oy / ts).toInt())..minOf(n - 1, floor((oy + h) / ts).toInt())) {
                // Near the antimeridian tx can go below 0 or above n−1. floorMod fetches the
                // wrapped tile (tx=−1 at n=32 loads x=31), but it is drawn at the unwrapped screen
                // position.
                for (tx in floor(ox / ts).toInt()..floor((ox + w) / ts).toInt()) {
                    val x = Math.floorMod(tx, n)  // 经度方向循环
                    // tile returns null until the bitmap arrives, and asking for it queues the
                    // download; the cell shows background until then.
                    val bm = tile(src, layer, z, x, ty) ?: continue
                    rect.set((tx * ts - ox).toFloat(), (ty * ts - oy).toFloat(),
                        ((tx + 1) * ts - ox).toFloat(), ((ty + 1) * ts - oy).toFloat())
                    canvas.drawBitmap(bm, null, rect, paint)
                }
            }
        }
        // 标记：彩色圆点 + 白边；选中者更大并加深色外圈
        for (m in markers) {
            val (x, y) = toScreen(m.lat, m.lng)
            val sel = m.id == selectedId
            // The radius is 7dp, or 10dp when selected. The rings, 4dp and 2dp wider, are drawn
            // first so each smaller circle covers the middle of the one before.
            val r = (if (sel) 10 else 7) * dp
            if (sel) dot(canvas, x, y, r + 4 * dp, 0xFF1F2430.toInt())
            dot(canvas, x, y, r + 2 * dp, 0xFFFFFFFF.toInt())
            dot(canvas, x, y, r, m.color)
        }
        // 当前位置：半透明光圈 + 白边蓝色方块
        position?.let { (lat, lng) ->
            val (x, y) = toScreen(lat, lng)
            dot(canvas, x, y, 18 * dp, 0x331F6FEB)
            val s = 7 * dp
            // The white square is drawn first and 2dp larger, so the blue square on top leaves a
            // white border.
            for ((r, color) in listOf(s + 2 * dp to 0xFFFFFFFF.toInt(), s to 0xFF1F6FEB.toInt())) {
                paint.color = color; canvas.drawRect(x - r, y - r, x + r, y + r, paint)
            }
        }
    }

    /**
     * Reuses the single shared Paint and overwrites its color on every call.
     */
    private fun dot(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        paint.color = color; c.drawCircle(x, y, r, paint)
    }

    /** 取缓存瓦片；没有则（未失败、未在下载时）发起后台下载。 */
    private fun tile(src: TileSource, layer: String, z: Int, x: Int, y: Int): Bitmap? {
        // The key has no source in it, so a source change relies on reload to clear stale bitmaps.
        val k = "$layer/$z/$x/$y"
        cache[k]?.let { return it }
        // A key that failed is not retried until reload clears the failure set.
        if (k in loading || k in failed) return null
        loading += k
        // Captures the current generation; the callback compares it with gen to tell whether
        // reload happened meanwhile.
        val g = gen
        val url = src.tileUrl(layer, z, x, y)
        // The first block runs the request; the second receives its Result, which is a failure if
        // the request threw.
        Background.run({
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 10_000
            try {
                val code = c.responseCode
                // Any non-200 status returns the code with a null bitmap. A 200 whose body doesn't
                // decode also gives a null bitmap.
                code to (if (code == 200) c.inputStream.use { BitmapFactory.decodeStream(it) } else null)
            } finally { c.disconnect() }
        }) { r ->
            if (g != gen) return@run
            loading -= k
            val bm = r.getOrNull()?.second
            if (bm != null) { cache[k] = bm; invalidate(); return@run }
            // Status is 0 when the request threw. A 200 that failed to decode is reported as 200.
            val status = r.getOrNull()?.first ?: 0
            // Recording the failure stops every later redraw from requesting this tile again.
            failed += k
            Logx.w("瓦片加载失败 $layer z=$z x=$x y=$y 状态 $status")
            onTileError?.invoke(status)
        }
        return null
    }

    /** 以屏幕点 (fx, fy) 为不动点缩放。 */
    private fun zoomAt(z: Double, fx: Float, fy: Float) {
        // Zoom is clamped first, so the anchor math uses the zoom that will actually apply.
        val nz = z.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Takes the point under the finger at the old zoom. The new center is chosen so that
        // point's world pixel at nz keeps the same offset from the view center.
        val (lat, lng) = toLatLng(fx, fy)
        val x = Geo.lonToWorldX(lng, nz) - (fx - width / 2.0)
        val y = Geo.latToWorldY(lat, nz) - (fy - height / 2.0)
        move(Geo.worldYToLat(y, nz), Geo.worldXToLng(x, nz), nz)
    }

    private fun move(lat: Double, lng: Double, z: Double) {
        // Latitude is clamped to ±85°, close to the Web Mercator limit, where the world Y stays
        // finite.
        centerLat = lat.coerceIn(-85.0, 85.0)
        // Wraps longitude into [−180, 180): 190 gives (370 % 360 + 360) % 360 − 180 = −170, and
        // −190 gives (−10 + 360) % 360 − 180 = 170.
        centerLng = ((lng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
        zoom = z.coerceIn(MIN_ZOOM, MAX_ZOOM)
        invalidate()
    }

    private fun toLatLng(sx: Float, sy: Float): Pair<Double, Double> {
        // The inverse of toScreen: a screen offset from the view center is added to the center's
        // world pixel, then converted back to latitude and longitude.
        val x = Geo.lonToWorldX(centerLng, zoom) + sx - width / 2.0
        val y = Geo.latToWorldY(centerLat, zoom) + sy - height / 2.0
        return Geo.worldYToLat(y, zoom) to Geo.worldXToLng(x, zoom)
    }

    /**
     * Both axes are measured from the center's world pixel and shifted by half the view size, so
     * the center maps to (width/2, height/2).
     */
    private fun toScreen(lat: Double, lng: Double): Pair<Float, Float> =
        (Geo.lonToWorldX(lng, zoom) - Geo.lonToWorldX(centerLng, zoom) + width / 2.0).toFloat() to
            (Geo.latToWorldY(lat, zoom) - Geo.latToWorldY(centerLat, zoom) + height / 2.0).toFloat()

    /** 20dp 内最近的标记。 */
    private fun markerAt(x: Float, y: Float): Marker? = markers
        .map { m -> m to toScreen(m.lat, m.lng).let { (mx, my) -> hypot(mx - x, my - y) } }
        .filter { it.second <= 20 * dp }.minByOrNull { it.second }?.first

    /**
     * MIN_ZOOM and MAX_ZOOM are the limits that move and zoomAt clamp to.
     */
    companion object {
        const val MIN_ZOOM = 3.0
        const val MAX_ZOOM = 18.0
        private const val BG = 0xFFF0F3F7.toInt()
    }
}
