/*
 * Hands the view's surface to a host renderer through callbacks and turns touches on the view into
 * integer pixel coordinates on a remote device screen. onTouchEvent routes each pointer to
 * emitDown, emitMove or emitUp, which share four maps keyed by pointer id. A move is reported only
 * after the pointer leaves the touch slop, and then at most once per MOVE_MIN_MS per pointer. On
 * up or cancel, a pointer that had moved first gets a final move at its last position and then an
 * up. Set screenW, screenH and scaleMode before touches arrive, because mapToDevice reads them and
 * the current view size.
 */
package cn.dravebex.rs.cast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewConfiguration
import kotlin.math.hypot
import kotlin.math.roundToInt

class CloudPhoneView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    /**
     * FIT keeps the aspect ratio inside the view, FILL keeps it while covering the view, and
     * STRETCH scales each axis on its own.
     */
    enum class ScaleMode { FIT, FILL, STRETCH }

    /** 底层 surface 已就绪，可创建渲染管线。 */
    var onSurface: ((Surface) -> Unit)? = null
    /** 底层 surface 销毁，渲染管线应停止。 */
    var onSurfaceGone: (() -> Unit)? = null
    /** 已映射为设备像素坐标的触摸事件。 */
    var onTouch: ((action: String, x: Int, y: Int, pointerId: Int) -> Unit)? = null
    /** 设备原始分辨率。 */
    var screenW = 750
    var screenH = 1334
    var scaleMode = ScaleMode.FIT
    /** true=本 view 自己处理触摸；false=透传 super，由上层统一接管。 */
    var autoHandle = true

    /**
     * A pointer id counts as tracked while it has an entry here; the value is its view-space down
     * position, used only for the slop test.
     */
    private val downView = HashMap<Int, Pair<Float, Float>>()
    /**
     * Holds the latest mapped device position, updated on every move sample even when no move is
     * sent, so a later up lands where the finger really is.
     */
    private val lastPos = HashMap<Int, Pair<Int, Int>>()
    private val moved = HashSet<Int>()
    private val lastMoveMs = HashMap<Int, Long>()
    private val tapSlopPx = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    init {
        // 注册 surface 回调，使用不透明像素格式。
        holder.addCallback(this)
        holder.setFormat(PixelFormat.OPAQUE)

        // 不提升 SurfaceView 的显示层级，由正常 z-order 决定。
        setZOrderMediaOverlay(false)
        isClickable = true
        isFocusable = true
        // 屏幕常亮：防止投屏时自动熄屏。
        keepScreenOn = true
    }

    override fun surfaceCreated(holder: SurfaceHolder) { onSurface?.invoke(holder.surface) }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) { onSurfaceGone?.invoke() }

    /**
     * 若 surface 已有效，则主动补发一次 onSurface，
     * 供宿主在可能错过 surfaceCreated 回调时调用。
     */
    fun emitSurfaceIfReady() {
        val s = holder.surface
        if (s != null && s.isValid) onSurface?.invoke(s)
    }

    /**
     * 取消当前正在追踪的所有 pointer（补发 touch/up），清空映射。
     * 之后的下一个 ACTION_DOWN 会重新分配 pointer 并按当前方向映射坐标。
     */
    fun cancelTouches() {
        // 补发 up（尽力让对端收口），再整体清空
        val ids = downView.keys.toList()
        // emitDown fills lastPos together with downView, so the continue is taken only if the maps
        // disagree.
        for (id in ids) {
            val last = lastPos[id] ?: continue
            if (moved.contains(id)) onTouch?.invoke("touch/move", last.first, last.second, id)
            onTouch?.invoke("touch/up", last.first, last.second, id)
        }
        downView.clear(); lastPos.clear(); moved.clear(); lastMoveMs.clear()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // With autoHandle off, none of the tracking maps change and onTouch is never called from
        // here.
        if (!autoHandle) return super.onTouchEvent(ev)
        // Stops a scrolling parent from taking the gesture away partway through.
        parent?.requestDisallowInterceptTouchEvent(true)
        requestUnbufferedDispatch(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> emitDown(ev, ev.actionIndex)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> emitUp(ev, ev.actionIndex)
            MotionEvent.ACTION_CANCEL -> {
                // 补发 up（尽力让对端收口），再清空
                val ids = downView.keys.toList()
                for (id in ids) {
                    val last = lastPos[id] ?: continue
                    if (moved.contains(id)) onTouch?.invoke("touch/move", last.first, last.second, id)
                    onTouch?.invoke("touch/up", last.first, last.second, id)
                }
                downView.clear(); lastPos.clear(); moved.clear(); lastMoveMs.clear()
            }
            MotionEvent.ACTION_MOVE -> {
                // 逐个 pointer 处理移动
                for (i in 0 until ev.pointerCount) {
                    emitMove(ev, i)
                }
            }
        }
        return true
    }

    private fun emitDown(ev: MotionEvent, i: Int) {
        val id = ev.getPointerId(i)
        val vx = ev.getX(i); val vy = ev.getY(i)
        val (mx, my) = mapToDevice(vx, vy)
        downView[id] = vx to vy; lastPos[id] = mx to my
        // A reused pointer id starts again as a tap candidate, and its first move is not
        // throttled.
        moved.remove(id); lastMoveMs.remove(id)
        onTouch?.invoke("touch/down", mx, my, id)
    }

    private fun emitMove(ev: MotionEvent, i: Int) {
        val id = ev.getPointerId(i)
        if (!downView.containsKey(id)) return
        // 取本事件的当前采样（批量历史采样都早于它）
        val vx = ev.getX(i)
        val vy = ev.getY(i)
        val (mx, my) = mapToDevice(vx, vy)
        lastPos[id] = mx to my
        val (dx, dy) = downView[id] ?: return
        val dist = hypot(vx - dx, vy - dy)
        // 未超出点击容差且尚未移动过时不发 move
        if (dist < tapSlopPx && id !in moved) return
        moved.add(id)
        val now = System.currentTimeMillis()
        // move 事件节流
        if (now - (lastMoveMs[id] ?: 0L) < MOVE_MIN_MS) return
        lastMoveMs[id] = now
        onTouch?.invoke("touch/move", mx, my, id)
    }

    private fun emitUp(ev: MotionEvent, i: Int) {
        if (i < 0 || i >= ev.pointerCount) return
        val id = ev.getPointerId(i)
        // The fallback maps the current sample when the id is untracked, for example after
        // cancelTouches cleared the maps mid-gesture.
        val (mx, my) = lastPos[id] ?: mapToDevice(ev.getX(i), ev.getY(i))
        if (id in moved) onTouch?.invoke("touch/move", mx, my, id)
        onTouch?.invoke("touch/up", mx, my, id)
        downView.remove(id); lastPos.remove(id); moved.remove(id); lastMoveMs.remove(id)
    }

    fun mapToDevice(viewX: Float, viewY: Float): Pair<Int, Int> {
        val sw = width.toFloat().coerceAtLeast(1f)
        val sh = height.toFloat().coerceAtLeast(1f)
        val iw = screenW.toFloat().coerceAtLeast(1f)
        val ih = screenH.toFloat().coerceAtLeast(1f)
        val (fx, fy) = when (scaleMode) {
            ScaleMode.STRETCH -> (viewX / sw * iw) to (viewY / sh * ih)
            // Example: a 1500x1334 view and a 750x1334 device give FIT s=1 and x offset 375, so
            // viewX 375 maps to 0. FILL gives s=2 and y offset -667, so viewY 0 maps to 333.5,
            // which rounds to 334.
            ScaleMode.FIT, ScaleMode.FILL -> {
                val s = if (scaleMode == ScaleMode.FILL) maxOf(sw / iw, sh / ih)
                        else minOf(sw / iw, sh / ih)
                val vw = iw * s; val vh = ih * s
                ((viewX - (sw - vw) / 2f) / s) to ((viewY - (sh - vh) / 2f) / s)
            }
        }
        // Clamping moves touches in letterbox bars, or outside a cropped image, to the nearest
        // edge pixel.
        return fx.roundToInt().coerceIn(0, screenW - 1) to
               fy.roundToInt().coerceIn(0, screenH - 1)
    }

    companion object {
        /**
         * 16 ms caps moves at about 60 per second for each pointer.
         */
        private const val MOVE_MIN_MS = 16L
    }
}
