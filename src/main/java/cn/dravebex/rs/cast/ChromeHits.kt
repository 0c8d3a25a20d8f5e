/*
 * Holds named overlay rectangles plus a modal flag; claims tells the activity whether a touch
 * point belongs to the overlay, locking the map on each access.
 */
package cn.dravebex.rs.cast

import android.graphics.RectF

/**
 * 浮标 / 设备面板的命中盒：命中的触控留给 Compose 浮层，其余转给画面。
 */
class ChromeHits {
    private val rects = HashMap<String, RectF>()
    /** 浮窗开着：全屏触控一律归浮层，不转给画面 */
    @Volatile var modal = false

    /** 注册/移除一个命中盒（与 dispatchTouchEvent 的 ev 同一坐标系） */
    fun put(key: String, rect: RectF) = synchronized(rects) { rects[key] = rect }
    fun remove(key: String) {
        synchronized(rects) { rects.remove(key) }
    }

    /** 点是否落在任一浮标/面板上，或浮窗开着 */
    fun claims(x: Float, y: Float): Boolean =
        modal || synchronized(rects) { rects.values.any { it.contains(x, y) } }
}
