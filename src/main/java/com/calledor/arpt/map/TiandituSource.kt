/*
 * Builds Tianditu WMTS GetTile URLs for the tile map view. It reads the key from Settings on each
 * call, so a changed key applies to the next tile requested.
 */
package com.calledor.arpt.map

import com.calledor.arpt.data.Settings
import java.net.URLEncoder

/**
 * 天地图 WMTS TileSource。
 * 域名 `tianditu.gov.cn`；路径模板 `/{layer}_w/wmts?...&tk={key}`（key 在查询串内）。
 */
class TiandituSource(private val settings: Settings) : TileMapView.TileSource {

    override fun tileUrl(layer: String, z: Int, x: Int, y: Int): String {
        // The subdomain follows the layer: "cia" gives t1, and unknown layers give t0. The key is
        // URL-encoded because it sits in the query string.
        return "https://${subdomain(layer)}.tianditu.gov.cn/${layer}_w/wmts" +
            "?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=$layer&STYLE=default" +
            "&TILEMATRIXSET=w&FORMAT=tiles&TILEMATRIX=$z&TILEROW=$y&TILECOL=$x" +
            "&tk=${URLEncoder.encode(settings.tiandituKey, "UTF-8")}"
    }

    /** 子域 t0/t1/t2：layer 类型决定子域。 */
    private fun subdomain(layer: String): String = when (layer) {
        "img", "cia" -> "t1"
        "ter", "cta" -> "t2"
        else         -> "t0"
    }

    /** 预设：label=显示名，base=底图层，labelLayer=标签层，sub=子域。 */
    data class Preset(val label: String, val base: String, val labelLayer: String, val sub: String)

    companion object {
        val PRESETS = listOf(
            Preset("天地图 矢量", "vec", "cva", "t0"),
            Preset("天地图 影像", "img", "cia", "t1"),
            Preset("天地图 地形", "ter", "cta", "t2"),
        )
        /** preset 索引 → (底图层, 标签层)；越界取第 0 个。 */
        fun layersOf(index: Int): List<String> {
            // An out-of-range index such as 5 or -1 falls back to the vector preset. Index 1
            // returns [img, cia], with the base layer first.
            val p = PRESETS.getOrElse(index) { PRESETS[0] }
            return listOf(p.base, p.labelLayer)
        }
    }
}
