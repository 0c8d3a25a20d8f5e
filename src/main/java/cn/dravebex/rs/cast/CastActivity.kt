/*
 * Shows a remote device's picture on a CloudPhoneView surface, sized to the picture's aspect
 * ratio, with a Compose overlay stacked on top. Launch data (ticket fields, the start device and
 * the device list) travel as intent extras, with devices sent as JSON and parsed back in onCreate.
 * Once the surface exists, the DualCast controller is bound to the view, the picture is fitted,
 * and the overlay is added on a later message. Touches are routed per gesture: points claimed by
 * ChromeHits go to the overlay, and the rest are shifted into view coordinates and given to the
 * surface.
 */
package cn.dravebex.rs.cast

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.ui.CastChrome
import cn.dravebex.rs.ui.RsTheme
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * 串流页（原生）：双通道投屏。
 *
 * 触控归属由事件路由决定（[dispatchTouchEvent]）：
 *  - 落点命中浮标 / 设备面板（ChromeHits）→ 交给 Compose 浮层，不穿透到画面
 *  - 否则 → 偏移成画面坐标后转给 CloudPhoneView
 */
class CastActivity : ComponentActivity() {
    /**
     * Set to null in onDestroy, so any later lifecycle call on it does nothing.
     */
    private var cast: DualCast? = null
    private var phoneView: CloudPhoneView? = null
    private var rootView: FrameLayout? = null
    /**
     * Shared with CastChrome, which registers its rectangles here; dispatchTouchEvent reads it on
     * each ACTION_DOWN.
     */
    private val hits = ChromeHits()

    // 上次按画面比例适配出的 surface 尺寸，未变时不重设布局
    private var lastFitW = -1
    /**
     * -1 never matches a real size, so the first valid measurement always sets layout params.
     */
    private var lastFitH = -1
    // 会话只绑定一次，浮层只添加一次
    private var sessionBound = false
    private var chromeAdded = false

    companion object {
        // onRenew 时设置的返回码
        const val RESULT_RENEW = 42

        private const val EXTRA_ROLE = "role"
        private const val EXTRA_API = "api"
        private const val EXTRA_TOKEN = "token"
        private const val EXTRA_USER = "user"
        private const val EXTRA_DEVICE = "device"
        private const val EXTRA_DEVICES = "devices"

        /** 拉起串流页：Ticket + 起始设备 + 设备列表（供切机） */
        fun intent(ctx: Context, ticket: Ticket, device: DeviceItem, devices: List<DeviceItem>): Intent =
            Intent(ctx, CastActivity::class.java).apply {
                // Stored by enum name so Intent.ticket can restore it with Role.valueOf.
                putExtra(EXTRA_ROLE, ticket.role.name)
                putExtra(EXTRA_API, ticket.apiBase)
                putExtra(EXTRA_TOKEN, ticket.token)
                putExtra(EXTRA_USER, ticket.username)
                putExtra(EXTRA_DEVICE, device.toJson().toString())
                // The whole list becomes one JSON array string, so it fits in a single String
                // extra.
                putExtra(EXTRA_DEVICES, JSONArray(devices.map { it.toJson() }).toString())
            }

        private fun DeviceItem.toJson(): JSONObject = JSONObject()
            .put("id", id).put("name", name)
            .put("subtitle", subtitle).put("expire", expire).put("catalogue", catalogue)

        /**
         * opt getters tolerate missing keys: an absent id becomes 0 and an absent string becomes
         * empty.
         */
        private fun JSONObject.toDevice() = DeviceItem(
            id = optInt("id"),
            name = optString("name"),
            subtitle = optString("subtitle"),
            expire = optString("expire"),
            catalogue = optString("catalogue")
        )

        /**
         * Returns null when the token, api or role is missing, or when the role name is not a Role
         * constant; a missing username becomes an empty string.
         */
        private fun Intent.ticket(): Ticket? {
            val token = getStringExtra(EXTRA_TOKEN) ?: return null
            val api = getStringExtra(EXTRA_API) ?: return null
            val role = getStringExtra(EXTRA_ROLE)?.let { runCatching { Role.valueOf(it) }.getOrNull() }
                ?: return null
            return Ticket(role, api, token, getStringExtra(EXTRA_USER).orEmpty())
        }

        private fun Intent.device(): DeviceItem? =
            getStringExtra(EXTRA_DEVICE)?.let { JSONObject(it).toDevice() }

        /**
         * A missing extra gives an empty list.
         */
        private fun Intent.devices(): List<DeviceItem> =
            getStringExtra(EXTRA_DEVICES)
                ?.let { JSONArray(it).let { a -> (0 until a.length()).map { i -> a.getJSONObject(i).toDevice() } } }
                .orEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 沉浸：内容延伸到系统栏下
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Without a usable ticket or device, the activity finishes before any view or controller
        // is built.
        val ticket = intent.ticket() ?: return finish()
        val device = intent.device() ?: return finish()
        val devices = intent.devices()

        val ctrl = DualCast(RsApi(), ticket, device.id)
        this.cast = ctrl

        // 原生 surface 视图，黑色底
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        rootView = root
        // Stretch is enough because fitPhoneSurface already gives the view the picture's aspect
        // ratio.
        val pv = CloudPhoneView(this).apply { scaleMode = CloudPhoneView.ScaleMode.STRETCH }
        phoneView = pv
        root.addView(pv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        setContentView(root)

        // 系统栏留白或布局尺寸变了 → 重新适配画面
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The padding keeps the picture out from under the system bars; fitPhoneSurface
            // subtracts this padding from the available area.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            fitPhoneSurface()
            insets
        }
        // Also fires when fitPhoneSurface changes layout params; the lastFit check stops that from
        // looping.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitPhoneSurface() }

        // 浮层 Compose 叠在 surface 上；会话绑定后只加一次
        fun addChromeOnce() {
            if (chromeAdded) return
            chromeAdded = true
            root.addView(
                ComposeView(this).apply {
                    // 组合随视图树生命周期销毁
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                    setBackgroundColor(Color.TRANSPARENT)
                    setContent {
                        RsTheme(true) {
                            CastChrome(
                                device = device,
                                devices = devices,
                                cast = ctrl,
                                hits = hits,
                                onClose = { finish() },
                                onSwitch = { next ->
                                    startActivity(CastActivity.intent(this@CastActivity, ticket, next, devices).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                                    finish()
                                },
                                onRenew = {
                                    setResult(RESULT_RENEW)
                                    finish()
                                }
                            )
                        }
                    }
                },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
        }

        // surface 就绪后绑定会话并适配画面，之后再加浮层
        fun bindOnce() {
            if (sessionBound) return
            sessionBound = true
            // Only runs after the surface is valid, either from surfaceCreated or from the check
            // after the callback is attached.
            ctrl.bind(pv)
            fitPhoneSurface()
            // Posting defers adding the overlay until the current callback has returned.
            pv.post { addChromeOnce() }
        }
        // surface 可能在挂回调前已建好：挂上回调后按现状补绑一次
        pv.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                bindOnce()
                pv.emitSurfaceIfReady()
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = fitPhoneSurface()
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
        // Covers a surface that already existed before the callback was attached; sessionBound
        // keeps a later surfaceCreated from binding a second time.
        pv.holder.surface?.let { if (it.isValid) bindOnce() }
    }

    /**
     * The stream resumes while the activity is visible and pauses in onStop.
     */
    override fun onStart() { super.onStart(); cast?.resume() }
    override fun onStop() { cast?.pause(); super.onStop() }

    /** 按画面比例把 surface 放大到 rootView 可用区内并居中 */
    private fun fitPhoneSurface() {
        val root = rootView ?: return
        val pv = phoneView ?: return
        val availW = root.width - root.paddingLeft - root.paddingRight
        val availH = root.height - root.paddingTop - root.paddingBottom
        // Skips while the root is not laid out yet or has no room left after padding.
        if (availW <= 1 || availH <= 1) return
        // An unknown picture size of 0 is treated as 1, so the ratio stays finite.
        val pw = pv.screenW.coerceAtLeast(1).toFloat()
        val ph = pv.screenH.coerceAtLeast(1).toFloat()
        // Example: a 1080x2400 picture in a 1000x1800 area gives scale min(0.926, 0.75) = 0.75, so
        // the view becomes 810x1800, centred.
        val scale = minOf(availW / pw, availH / ph)
        val tw = (pw * scale).roundToInt().coerceAtLeast(1)
        val th = (ph * scale).roundToInt().coerceAtLeast(1)
        if (tw == lastFitW && th == lastFitH) return
        lastFitW = tw; lastFitH = th
        // surface 已按画面比例，拉伸即可
        pv.scaleMode = CloudPhoneView.ScaleMode.STRETCH
        pv.layoutParams = FrameLayout.LayoutParams(tw, th, Gravity.CENTER)
    }

    // ── 触控路由：Compose 浮标按矩形命中，其余转给画面 ──
    // 整手势（ACTION_DOWN→UP）整体归属：浮标手势不向画面透传，画面手势不被浮标抢走。
    private var gestureToVideo = false

    /**
     * Ownership is decided only on ACTION_DOWN; every later event of the gesture follows
     * gestureToVideo.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val hit = hits.claims(ev.x, ev.y)
            // modal 时 claims 恒为真，整屏归浮层
            gestureToVideo = !hit
            // 落在画面矩形外的不给画面
            if (!hit) phoneView?.let {
                // A down in the black area around the fitted picture is left to normal dispatch.
                val loc = IntArray(2); it.getLocationInWindow(loc)
                val rx = ev.x - loc[0]; val ry = ev.y - loc[1]
                if (rx < 0 || ry < 0 || rx > it.width || ry > it.height) gestureToVideo = false
            }
        }
        // Read before the reset below, so the UP or CANCEL still reaches the same target as the
        // rest of the gesture.
        val toVideo = gestureToVideo
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            gestureToVideo = false
        }
        if (!toVideo) return super.dispatchTouchEvent(ev)
        val pv = phoneView ?: return super.dispatchTouchEvent(ev)
        // 窗口坐标 → 画面坐标，转发后还原
        val loc = IntArray(2); pv.getLocationInWindow(loc)
        // offsetLocation changes the event itself, so the shift is undone after forwarding, before
        // the event is returned to the caller's coordinates.
        ev.offsetLocation(-loc[0].toFloat(), -loc[1].toFloat())
        val handled = pv.dispatchTouchEvent(ev)
        ev.offsetLocation(loc[0].toFloat(), loc[1].toFloat())
        return handled
    }

    override fun onDestroy() {
        cast?.stop()
        cast = null
        super.onDestroy()
    }
}
