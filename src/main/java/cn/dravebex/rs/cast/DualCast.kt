/*
 * Runs a cloud phone viewing session over two WebSockets. The control socket is opened here and
 * carries touch events, while WsVideoDecoder connects the media link and decodes frames onto the
 * bound view's surface. bind starts a worker thread that stops any old stream, starts a new one
 * through RsApi, then connects control and after it media. Later reopens for media errors, quality
 * changes, resume and reconnect run on the single command thread. The flags stopping, paused,
 * superseded and replacing are read across socket callbacks and threads, and teardown or rebuild
 * of control, opened and the decoder happens under sessionMu.
 */
package cn.dravebex.rs.cast

import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.StreamOpen
import cn.dravebex.rs.model.StreamQuality
import cn.dravebex.rs.model.Ticket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 控制 ws + 媒体 ws，画面由 [WsVideoDecoder] 解码。
 *
 * 生命周期：[bind] 建画布回调；[pause] 关流让云机空闲；[resume] 重开；[stop] 销毁。
 */
class DualCast(
    private val api: RsApi,
    private val ticket: Ticket,
    private val deviceId: Int,
    onStatus: (String) -> Unit = {},
) {
    // Volatile so a listener swapped from another thread is seen by the main-thread posts in say.
    @Volatile var statusListener: (String) -> Unit = onStatus

    private val main = Handler(Looper.getMainLooper())
    // Every status goes through a post here, so updates from the session, command, stop and socket
    // threads all reach the listener on the main looper in posting order.
    private fun say(s: String) { main.post { statusListener(s) } }

    // The control socket comes from this client; a read timeout of 0 disables read timeouts, so
    // long quiet stretches do not close the socket, while the 25-second ping keeps checking the
    // link.
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Null when torn down. The control listener compares against it to ignore callbacks from
    // sockets already replaced, and sendTouch drops touches while it is null.
    private var control: WebSocket? = null
    // The last start response; bind and setQuality treat null as no stream running.
    private var opened: StreamOpen? = null

    /** 串行命令线程：控制命令与重开在此执行，不阻塞主线程。 */
    private val cmds = Executors.newSingleThreadExecutor { r -> Thread(r, "rs-cast-cmd") }
    // 会话锁：runSession / reopen / pause / stop 拆建链路互斥
    private val sessionMu = Any()
    // stop sets paused as well, so guards that check only paused also cover a stopped session.
    private val stopping = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    /** reopen 进行中：同一时刻只允许一个 reopen 运行。 */
    private val replacing = AtomicBoolean(false)
    /** 媒体链路连续重开次数；出画后清零。 */
    private val mediaRestarts = AtomicInteger(0)
    // Written by setQuality on the caller's thread and read by finishOpen on the session or
    // command thread.
    @Volatile private var quality: StreamQuality = StreamQuality.MID

    private val video = WsVideoDecoder(
        onFirstFrame = {
            mediaRestarts.set(0)
            say("已出画")
        },
        onError = { msg ->
            // 手动下线或已被挤下时：错误是拆链的预期副作用，静默。
            if (stopping.get() || paused.get() || superseded.get()) return@WsVideoDecoder
            if (isAuthGone(msg)) {
                // Auth-like errors share the restart budget with peer closes. The counter resets
                // on the first frame, so after four reopens without a picture the next error makes
                // it 5, which is more than 4, and failure is reported instead of queueing another
                // reopen.
                say(msg)
                if (mediaRestarts.incrementAndGet() > 4) say("开流失败") else cmds.execute { reopenFresh("media") }
                return@WsVideoDecoder
            }
            say(msg)
        },
    ).also { decoder ->
        decoder.onPeerClosed = { killed ->
            if (!stopping.get() && !replacing.get() && !paused.get()) {
                // 对端关闭：视为被其他设备挤下；否则重开媒体，超过次数即放弃。
                if (killed) {
                    // Once superseded is set, media reopens stop until a resume, quality change or
                    // reconnect clears the flag.
                    markSuperseded()
                } else if (!superseded.get()) {
                    // The same budget as the auth path: the fifth consecutive restart without a
                    // frame gives up.
                    if (mediaRestarts.incrementAndGet() > 4) say("开流失败") else cmds.execute { reopenFresh("media") }
                }
            }
        }
    }

    fun appTicket() = ticket
    fun appApi() = api

    /** 绑定画布并在需要时启动会话线程。 */
    fun bind(renderView: CloudPhoneView) {
        // Stored before the worker starts so the open loops can re-emit this view's surface.
        view = renderView
        // Keep these in step with the width and height that finishOpen passes to video.connect.
        renderView.screenW = 750; renderView.screenH = 1334
        renderView.scaleMode = CloudPhoneView.ScaleMode.STRETCH
        renderView.onTouch = { action, x, y, pointerId -> sendTouch(action, x, y, pointerId) }
        // Any surface the view reports is handed straight to the decoder; a lost surface is
        // detached.
        renderView.onSurface = { s -> video.attach(s) }
        renderView.onSurfaceGone = { video.detachSurface() }
        // 绑定回调不会触发已就绪的 surface，补投一次。
        renderView.emitSurfaceIfReady()
        // 已有工作线程：复用，不重建。
        if (worker?.isAlive == true) return
        // 已开流且未暂停：无需重开。
        if (opened != null && !paused.get()) return
        // 重置残留状态后起会话线程。
        stopping.set(false); paused.set(false)
        // Flags left over from an earlier pause or stop are cleared so the new session's guards do
        // not return at once.
        superseded.set(false)
        // runSession blocks on sleeps and network calls while holding sessionMu, so it runs on its
        // own thread.
        val t = Thread({ runSession() }, "rs-cast")
        t.start(); worker = t
    }
    private var view: CloudPhoneView? = null
    private var worker: Thread? = null

    fun setQuality(next: StreamQuality) {
        // Saved before the checks, so even with no stream running the next open uses this tier.
        quality = next
        // 已在出流：换档即重开流。
        if (stopping.get() || opened == null) { say("清晰度 · ${next.label}"); return }
        // reopenFresh clears superseded for "quality", so changing quality also recovers a
        // displaced session.
        cmds.execute { reopenFresh("quality") }
    }

    /** 关 ws 并停流，松开云机槽位；resume 能重开。 */
    fun pause() {
        // The compareAndSet makes repeated pauses no-ops, and a stopped session ignores pause.
        if (stopping.get() || !paused.compareAndSet(false, true)) return
        view?.cancelTouches()  // 暂停后不再下发触摸
        say("已暂停")
        // paused is already set, so the onClosed listener and decoder callbacks return early and
        // do not treat this close as a displacement or a restart.
        synchronized(sessionMu) {
            val c = control
            control = null
            if (c != null) {
                try { c.close(1000, "pause") } catch (_: Exception) {}
            }
            video.close()
            opened = null
        }
        // 停流放到后台线程，不阻塞调用方。
        Thread({
            // Failures are ignored because the links are already closed locally.
            try { api.stopStream(ticket, deviceId) } catch (_: Exception) {}
        }, "rs-cast-pause").start()
    }

    fun resume() {
        // Only a paused, not stopped, session resumes.
        if (stopping.get() || !paused.compareAndSet(true, false)) return
        superseded.set(false) // 手动恢复：允许重新 reopen
        try {
            cmds.execute {
                // Checked again on the command thread, since a pause or stop may land between
                // queueing and running.
                if (stopping.get() || paused.get()) return@execute
                reopenFresh("resume")
            }
        } catch (_: Exception) {
            // If the executor rejects the task, paused is restored so a later resume can try
            // again.
            paused.set(true); say("恢复失败")
        }
    }

    fun ctrl(path: String, title: String) {
        if (stopping.get()) return
        // 重连走专门流程。
        if (path.contains("reconnect")) { menuReconnect(); return }
        try {
            cmds.execute {
                try {
                    // Both id and sbid carry deviceId.
                    api.deviceForm(ticket, path, mapOf(
                        "id" to deviceId.toString(),
                        "sbid" to deviceId.toString(),
                    ))
                    say("${title}已下发")
                } catch (e: Exception) {
                    say(e.message ?: "$title 失败")
                }
            }
        } catch (_: Exception) {
            say("$title 失败")
        }
    }

    /** 把文本粘贴到云机。 */
    fun paste(text: String) {
        try {
            cmds.execute {
                try {
                    api.deviceForm(ticket, "client/paste", mapOf(
                        "id" to deviceId.toString(),
                        "sbid" to deviceId.toString(),
                        "text" to text,
                    ))
                    say("已发送到云机")
                } catch (e: Exception) {
                    say(e.message ?: "发送失败")
                }
            }
        } catch (_: Exception) {
            // execute throws once stop() has shut down the pool.
            say("发送失败")
        }
    }

    fun stop() {
        // Only the first call acts.
        if (!stopping.compareAndSet(false, true)) return
        // Setting paused too silences the decoder and socket callbacks during teardown.
        paused.set(true)
        view?.cancelTouches()  // 先清触摸，避免关闭时仍向已断的连接发送
        // Interrupting the worker and the command thread first breaks their sleeps and waits
        // between open attempts, so they soon give up sessionMu.
        cmds.shutdownNow()
        worker?.interrupt()
        // 拆链路（含停流请求）放到后台线程，不阻塞调用方；再释放解码器与连接。
        Thread({
            // The lock is taken on a new thread, so stop() returns at once even while runSession
            // or a reopen still holds sessionMu.
            synchronized(sessionMu) { tearDownLinksLocked("stop") }
            video.release()
            client.dispatcher.cancelAll()
            client.connectionPool.evictAll()
        }, "rs-cast-stop").start()
    }

    /** 拆链路：关控制 ws、关媒体、停流。调用方持 [sessionMu]。 */
    private fun tearDownLinksLocked(why: String) {
        // Caller holds sessionMu. control is cleared before close, so the listener's identity
        // check ignores this close.
        val c = control
        control = null
        if (c != null) {
            try { c.close(1000, why) } catch (_: Exception) {}
        }
        video.close(); opened = null
        try { api.stopStream(ticket, deviceId) } catch (_: Exception) {}
    }

    // Set when the session is taken by another device; it ends the open loops and blocks media
    // reopens.
    private val superseded = AtomicBoolean(false)

    private fun runSession() {
        // The whole open loop holds sessionMu, so pause teardown, markSuperseded's cleanup and
        // reopens wait until it ends.
        synchronized(sessionMu) { runSessionLocked() }
    }

    private fun runSessionLocked() {
        try {
            if (stopping.get() || paused.get()) return
            superseded.set(false)
            say("开流")
            // 每次尝试前先停旧流，稍候再开。
            repeat(3) { attempt ->
                if (stopping.get() || paused.get() || superseded.get()) return
                // Not wrapped in try: a throw here skips the remaining attempts and is reported by
                // the outer catch.
                api.stopStream(ticket, deviceId)
                // Sleeps 400 ms before attempt 1 and 600 ms before attempts 2 and 3, so three
                // failures cost at least 1.6 s. An interrupt from stop ends the loop.
                try { Thread.sleep(if (attempt == 0) 400L else 600L) }
                catch (_: InterruptedException) { return }
                if (openOnce("bind", attempt + 1)) {
                    // 开流成功：补投 surface。
                    main.post { view?.emitSurfaceIfReady() }
                    say("等待画面"); return
                }
                Log.w("RsCast", "bind openOnce failed attempt=${attempt + 1}")
            }
            // No failure message after a stop or pause.
            if (!stopping.get() && !paused.get()) say("开流失败")
        } catch (e: Exception) {
            if (!stopping.get() && !superseded.get()) say(e.message ?: "开流失败")
            Log.e("RsCast", "session", e)
        }
    }

    /** 消息像鉴权失效时返回 true，需要重开流。 */
    private fun isAuthGone(msg: String): Boolean {
        val t = msg.trim()
        if (t.isEmpty()) return false
        // A blank message is never treated as an auth loss; any one marker is enough.
        return t.contains("未认证") || t.contains(".110") ||
            t.contains("unauthorized", ignoreCase = true) ||
            (t.contains("token", ignoreCase = true) && t.contains("invalid", ignoreCase = true))
    }

    /** 拆掉旧链路后重开流，最多尝试 4 次。 */
    private fun reopenFresh(reason: String) {
        if (stopping.get() || paused.get()) return
        // Media reopens are skipped once superseded, while reconnect, resume and quality clear the
        // flag first and go ahead.
        if (reason == "media" && superseded.get()) return
        when (reason) {
            "reconnect" -> superseded.set(false)
            "resume" -> superseded.set(false)
            "quality" -> superseded.set(false)
        }
        synchronized(sessionMu) { reopenFreshLocked(reason) }
    }

    private fun reopenFreshLocked(reason: String) {
        if (stopping.get() || paused.get()) return
        if (reason == "media" && superseded.get()) return
        // Only one reopen runs at a time. While replacing is set, socket closes from the teardown
        // are expected and stay quiet; the decoder drops callbacks of the sockets it closed.
        if (!replacing.compareAndSet(false, true)) return
        try {
            say(
                when (reason) {
                    "reconnect" -> "重连中…"
                    "resume" -> "恢复中…"
                    "quality" -> "清晰度 · ${quality.label}"
                    else -> "开流"
                },
            )
            // Teardown already stops the stream, so only the retries call stopStream again.
            tearDownLinksLocked("reopen")
            repeat(4) { attempt ->
                if (stopping.get() || paused.get() || superseded.get()) return
                // Waits 250 ms, then 500 ms before each later attempt, for 1.75 s of waiting
                // across four attempts.
                val holdMs = if (attempt == 0) 250L else 500L
                try { Thread.sleep(holdMs) } catch (_: InterruptedException) { return }
                if (attempt > 0) {
                    Log.i("RsCast", "$reason restart retry $attempt")
                    try { api.stopStream(ticket, deviceId) } catch (_: Exception) {}
                }
                if (openOnce(reason, attempt + 1)) {
                    // Status is suppressed if a pause or displacement happened during the open.
                    if (!paused.get() && !superseded.get()) {
                        main.post { view?.emitSurfaceIfReady() }
                        say("等待画面")
                    }
                    return
                }
            }
            if (!paused.get() && !superseded.get()) {
                // The surface is offered again even after failure.
                main.post { view?.emitSurfaceIfReady() }
                say("开流失败")
            }
        } finally {
            // Cleared in finally, so any return inside the loop releases it.
            replacing.set(false)
        }
    }

    /** 开流并建链：成功 true；遇到"已启动/占用"先停流再重试一次。 */
    private fun openOnce(reason: String, attempt: Int): Boolean {
        try {
            // A busy-looking error stops the stream, waits 200 ms and retries once; any other
            // error returns false to the caller's loop.
            return finishOpen(api.startStream(ticket, deviceId))
        } catch (e: Exception) {
            val msg = e.message ?: e.toString()
            Log.w("RsCast", "$reason start failed attempt $attempt: $msg")
            val busy = msg.contains("已启动") || msg.contains("占用") ||
                msg.contains("already", ignoreCase = true)
            if (!busy) return false
            try { api.stopStream(ticket, deviceId) } catch (_: Exception) { return false }
            try { Thread.sleep(200) } catch (_: InterruptedException) { return false }
            return try {
                finishOpen(api.startStream(ticket, deviceId))
            } catch (e2: Exception) {
                Log.w("RsCast", "$reason occupied retry failed: ${e2.message}")
                false
            }
        }
    }

    /** start 响应已到：建控制 ws → 连媒体，成功才 true。 */
    private fun finishOpen(open: StreamOpen): Boolean {
        // Recorded first so a later teardown clears it along with the sockets.
        opened = open
        // Media connects only after control is up, and a stop during that wait aborts before media
        // starts.
        if (!connectControl(open)) return false
        if (stopping.get()) return false
        // Read once, so bps, fps and gop all come from the same tier even if setQuality runs
        // concurrently.
        val q = quality
        video.connect(open.ws, open.mediaToken, 750, 1334, q.bps, q.fps, q.gop)
        return true
    }

    private fun connectControl(open: StreamOpen): Boolean {
        // Released by whichever comes first: a websocket/connect reply, a message with a positive
        // w, a close or a failure.
        val latch = CountDownLatch(1)
        control = client.newWebSocket(
            Request.Builder().url(open.ws).build(),
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, resp: Response) {
                    // The handshake sends mediaToken in a websocket/connect action as soon as the
                    // socket opens.
                    ws.send(JSONObject()
                        .put("action", "websocket/connect")
                        .put("body", JSONObject().put("token", open.mediaToken))
                        .toString())
                }
                override fun onMessage(ws: WebSocket, text: String) {
                    try {
                        val m = JSONObject(text)
                        if (m.optString("action") == "websocket/connect" ||
                            m.optInt("w") > 0) {
                            latch.countDown()
                        }
                    } catch (_: Exception) {}
                }
                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    latch.countDown()
                    if (stopping.get() || replacing.get() || paused.get()) return
                    // Closes from a socket that is no longer current are ignored.
                    if (control !== ws) return
                    control = null
                    // 正常关闭或原因含 superseded/replaced：视为被其他设备挤下。
                    val killed = code == 1000 || code == 1001 ||
                        reason.contains("superseded", ignoreCase = true) ||
                        reason.contains("replaced", ignoreCase = true)
                    if (killed) markSuperseded()
                }
                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    latch.countDown()
                    if (stopping.get() || replacing.get() || paused.get() ||
                        superseded.get()) return
                    say(t.message ?: "控制断开")
                }
            })
        // The await result is not used; success is judged afterwards from control, stopping and
        // superseded.
        latch.await(5, TimeUnit.SECONDS)
        return control != null && !stopping.get() && !superseded.get()
    }

    private fun markSuperseded() {
        // Only the first change to superseded acts, and nothing happens while stopping or paused.
        if (stopping.get() || paused.get() || !superseded.compareAndSet(false, true)) return
        say("已在其他设备打开")
        // 另起线程再拆，脱离 WebSocket 回调栈。
        Thread({
            synchronized(sessionMu) {
                if (stopping.get()) return@synchronized
                val c = control
                control = null
                if (c != null) {
                    try { c.close(1000, "superseded-local") } catch (_: Exception) {}
                }
                video.close(); opened = null
            }
        }, "rs-cast-superseded").start()
    }

    private fun sendTouch(action: String, x: Int, y: Int, pointerId: Int) {
        // Does nothing while control is null; each touch goes out as an action with x, y and the
        // pointer id as finger.
        control?.send(
            JSONObject().put("action", action).put("body", JSONObject()
                .put("x", x).put("y", y).put("finger", pointerId)).toString(),
        )
    }

    /** 下发重连命令，稍候重开流。 */
    private fun menuReconnect() {
        cmds.execute {
            if (stopping.get()) return@execute
            superseded.set(false)
            // The endpoint depends on the ticket's role.
            val path = if (ticket.role == Role.STAFF) "device.reconnect.json" else "client/reconnect"
            try {
                api.deviceForm(ticket, path, mapOf(
                    "id" to deviceId.toString(),
                    "sbid" to deviceId.toString(),
                ))
                say("重连已下发")
            } catch (e: Exception) {
                say(e.message ?: "重连失败"); return@execute
            }
            // Waits 2.2 s after the command before reopening, and stop's shutdownNow interrupts
            // the wait.
            try { Thread.sleep(2200L) } catch (_: InterruptedException) { return@execute }
            // The "reconnect" reason clears superseded, so this reopen runs even after
            // displacement.
            reopenFresh("reconnect")
        }
    }

}
