/*
 * Receives an H.264 byte stream over an OkHttp WebSocket and decodes it with MediaCodec directly
 * onto a Surface supplied by the caller. connect opens the socket and sends a token connect
 * message, then a screen/stream request with size, bitrate, frame rate and GOP. Each binary
 * message is posted to a dedicated codec HandlerThread, where feed records SPS/PPS, opens a
 * decoder once both and a valid surface exist, and queues the packet. A separate output thread
 * dequeues and renders frames, reporting the first through onFirstFrame. On an input stall or a
 * surface swap, a wash drops the decoder and parameter sets, discards packets until an IDR, and
 * requests the stream again.
 */
package cn.dravebex.rs.cast

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import cn.dravebex.rs.api.LabHosts
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/** WS H.264 → MediaCodec → Surface，来一帧解码一帧。 */
class WsVideoDecoder(
    private val onFirstFrame: () -> Unit,
    private val onError: (String) -> Unit,
) {
    companion object {
        private const val TAG = "WsVideoDecoder"
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
    }

    /**
     * A read timeout of 0 disables it, so gaps between frames don't fail the socket.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /** 对端关闭或连接失败时通知调用方；参数为 true 表示正常关闭或被顶替。 */
    var onPeerClosed: ((killed: Boolean) -> Unit)? = null

    /**
     * Decoder setup, feeding, resets and washes are posted to this looper, so they run one at a
     * time in posting order; release quits it.
     */
    private val codecThread = HandlerThread("lty-mediacodec").apply { start() }
    private val codecHandler = Handler(codecThread.looper)

    /**
     * Written by connect and closeSocketOnly, read on OkHttp threads; every listener callback
     * except onOpen compares its socket with this field, so events from a replaced socket are
     * ignored.
     */
    @Volatile
    private var ws: WebSocket? = null

    /**
     * Set by close and cleared by connect; while set, listener callbacks, feed, washes and the
     * output loop stop acting.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Makes sendStream send once per connection or wash; connect and resendStream clear it.
     */
    private var streamSent = false
    /**
     * Defaults only; connect overwrites all five stream values.
     */
    private var streamW = 750; private var streamH = 1334
    private var streamBps = 1_800_000; private var streamFps = 30; private var streamGop = 100_000
    private var codec: MediaCodec? = null
    private var surface: Surface? = null

    /**
     * Latest SPS and PPS units including their start codes, used as csd-0 and csd-1; connect and
     * washes clear them so a decoder opens only from parameter sets received afterwards.
     */
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    /**
     * True during a wash; feed drops every packet until one containing an IDR slice.
     */
    @Volatile
    private var awaitIdr = false
    private var lastWashMs = 0L
    /**
     * Bumped by each wash and by connect, so a pending IDR timeout from an earlier one finds a
     * different value and does nothing.
     */
    private var washGen = 0
    /**
     * Set when every decoder candidate failed; blocks further opens until connect, a wash or
     * dead-decoder recovery clears it.
     */
    private var configureFailed = false

    private var configured = false
    /**
     * Synthetic presentation time, restarted at 0 for each new decoder and advanced one frame
     * interval per queued packet.
     */
    private var ptsUs = 0L
    private var first = false

    /**
     * Per-second receive counters updated by noteBytes on the OkHttp reader thread.
     */
    private var bytesWindow = 0L
    private var inPacketsWindow = 0
    private var windowStartMs = System.currentTimeMillis()

    /**
     * The surface is stored at once; the posted block then does nothing if it is invalid, closed
     * or configureFailed, rebuilds with a wash when a different surface replaces a configured one,
     * or opens the decoder if SPS and PPS are known; otherwise feed opens it later.
     */
    fun attach(surface: Surface) {
        val prev = this.surface
        this.surface = surface
        codecHandler.post {
            if (!surface.isValid || closed.get() || configureFailed) return@post
            if (configured) {
                // Identity comparison: attaching the same Surface again keeps the running decoder.
                if (prev !== surface) {
                    resetCodec()
                    beginWash("surface")
                }
                return@post
            }
            val s = sps ?: return@post
            val p = pps ?: return@post
            openDecoder(s, p)
        }
    }

    /**
     * With surface null, openDecoder returns early, so later packets don't reopen a decoder until
     * attach.
     */
    fun detachSurface() {
        surface = null
        codecHandler.post { resetCodec() }
    }

    /**
     * Can be called again on a live instance: the old socket is closed first and all per-session
     * state is reset before the new socket opens.
     */
    fun connect(url: String, token: String, w: Int, h: Int, bps: Int, fps: Int, gop: Int) {
        closeSocketOnly()
        closed.set(false)
        first = false
        streamSent = false
        bytesWindow = 0L
        windowStartMs = System.currentTimeMillis()
        // Size is at least 16 and rounded down to even, e.g. w=751 gives 750 and w=10 gives 16.
        streamW = w.coerceAtLeast(16) / 2 * 2
        streamH = h.coerceAtLeast(16) / 2 * 2
        streamBps = bps
        // Frame rate is clamped to 1..60, e.g. 120 becomes 60; GOP is at least 1.
        streamFps = fps.coerceIn(1, 60)
        streamGop = gop.coerceAtLeast(1)
        awaitIdr = false
        washGen++
        // Decoder state belongs to the codec thread: it is reset there, after any packets of the
        // old socket already queued, so they can't bring back its SPS/PPS.
        codecHandler.post {
            configured = false
            configureFailed = false
            ptsUs = 0L
            sps = null
            pps = null
            // A new session gets to retry decoders that were marked dead in the previous one.
            skippedDecoders.clear()
            resetCodec()
        }

        val req = Request.Builder().url(url).build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // screen/stream goes out right after the connect message; streamSent then stops
                // the later connect acknowledgement in onMessage from resending it.
                webSocket.send(
                    JSONObject()
                        .put("action", "websocket/connect")
                        .put("body", JSONObject().put("token", token))
                        .toString(),
                )
                sendStream(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket !== ws || closed.get()) return
                // Text that isn't JSON is ignored.
                val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                val action = j.optString("action")
                if (action == "error") {
                    val body = j.optJSONObject("body")
                    // With no body object the top-level error string is used; a body without a
                    // message, or any blank result, yields "media_ws error".
                    val msg = (body?.optString("message") ?: j.optString("error"))
                        .ifBlank { "media_ws error" }
                    onError(msg)
                    return
                }
                val errVal = j.opt("error")
                if (errVal is String && errVal.isNotBlank()) {
                    onError(errVal)
                    return
                }
                // Past the error checks, a text message can only trigger screen/stream, and only
                // while it is still unsent.
                if (streamSent) return
                val ok = action == "websocket/connect" ||
                    j.optJSONObject("body")?.optBoolean("ok") == true
                if (!ok) return
                sendStream(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (webSocket !== ws || closed.get()) return
                // The payload is copied and counted here, but decoding runs only on the codec
                // thread, in arrival order.
                val nal = bytes.toByteArray()
                noteBytes(nal.size)
                codecHandler.post { feed(nal) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket !== ws || closed.get()) return
                /* 回应对端的 Close 帧。 */
                try { webSocket.close(code, reason) } catch (_: Exception) { }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket !== ws || closed.get()) return
                // Normal or going-away close codes count as killed, as does any reason containing
                // superseded or replaced in any case; e.g. code 4000 with "Replaced by other
                // client" gives true.
                val killed = code == 1000 || code == 1001 ||
                    reason.contains("superseded", true) || reason.contains("replaced", true)
                onPeerClosed?.invoke(killed)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket !== ws || closed.get()) return
                onError(t.message ?: t.toString())
                // A failure reports both an error message and a non-killed peer close.
                onPeerClosed?.invoke(false)
            }
        })
    }

    private fun sendStream(webSocket: WebSocket) {
        if (streamSent) return
        val body = JSONObject()
            .put("w", streamW).put("h", streamH)
            .put("bps", streamBps).put("fps", streamFps).put("gop", streamGop)
        webSocket.send(
            JSONObject()
                .put("action", "screen/stream")
                .put("body", body)
                .toString(),
        )
        streamSent = true
        Log.i(TAG, "screen/stream w=$streamW h=$streamH bps=$streamBps fps=$streamFps gop=$streamGop")
    }


    /**
     * Example: 250,000 bytes and 30 packets over 1000 ms log 250000*8/1000 = 2000 kbps and
     * in_fps=30.0.
     */
    private fun noteBytes(n: Int) {
        bytesWindow += n
        inPacketsWindow++
        val now = System.currentTimeMillis()
        // Only logs and resets after the window has lasted at least one second.
        if (now - windowStartMs < 1000) return
        // 比特 / 毫秒 即 kbps
        val inKbps = (bytesWindow * 8.0 / (now - windowStartMs).toDouble()).toInt()
        Log.i(
            TAG,
            "media_in: in_fps=%.1f %d kbps cap=%d".format(
                inPacketsWindow * 1000.0 / (now - windowStartMs).toDouble(),
                inKbps,
                streamBps,
            ),
        )
        bytesWindow = 0L
        inPacketsWindow = 0
        windowStartMs = now
    }

    /**
     * 收到一包就送入解码器：记录 SPS/PPS，必要时打开解码器，然后 queueInputBuffer。
     * 等待 IDR 期间丢弃非 IDR 包。
     */
    private fun feed(nal: ByteArray) {
        if (closed.get() || configureFailed) return
        if (nal.isEmpty()) return
        // Parameter sets are recorded before the IDR check, so SPS/PPS arriving ahead of the IDR
        // during a wash are kept even though their packet is dropped.
        rememberSpsPps(nal)
        // 等待 IDR 期间，非 IDR 包直接丢弃
        if (awaitIdr && !isIdr(nal)) return
        if (awaitIdr) {
            awaitIdr = false
            Log.i(TAG, "wash resume idr")
        }

        // The decoder opens lazily on the first packet after both SPS and PPS are known.
        if (!configured) {
            val s = sps ?: return
            val p = pps ?: return
            openDecoder(s, p)
            // openDecoder can return without configuring when there is no valid surface or every
            // candidate failed; the packet is then dropped.
            if (!configured) return
        }
        val c = codec ?: return

        try {
            // 没有可用输入槽时最多再重试 5 次，仍拿不到就重新开始（wash）。
            var inIndex = c.dequeueInputBuffer(10_000L)
            var inRetry = 0
            // Up to six 10 ms attempts in all; the loop stops early if the codec was reset or the
            // decoder closed.
            while (inIndex < 0 && inRetry < 5 && !closed.get() && configured) {
                inRetry++
                inIndex = c.dequeueInputBuffer(10_000L)
            }
            if (inIndex < 0) {
                Log.w(TAG, "input buffer unavailable after 60ms, wash ptsUs=$ptsUs")
                beginWash("stall")
                return
            }
            val inputBuffer = c.getInputBuffer(inIndex) ?: return
            if (nal.size > inputBuffer.capacity()) {
                Log.w(TAG, "nal ${nal.size} > ${inputBuffer.capacity()}, drop")
                return
            }
            inputBuffer.clear()
            inputBuffer.put(nal)
            // Packets holding an IDR slice are marked as key frames.
            val flags = if (isIdr(nal)) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            // Timestamps come from the frame rate, not the stream: at 30 fps each packet adds
            // 1,000,000/30 = 33,333 µs.
            val step = 1_000_000L / streamFps.coerceAtLeast(1)
            c.queueInputBuffer(inIndex, 0, nal.size, ptsUs, flags)
            ptsUs += step
        } catch (e: Exception) {
            Log.w(TAG, "feed: ${e.message}")
            // 解码器失效：记入跳过名单，用下一个候选重新打开。
            val deadName = codec?.name
            resetCodec()
            // Cleared so the openDecoder call below goes ahead with the next candidate.
            configureFailed = false
            // pickDecoderNames filters this name out; if every name is skipped, the platform
            // default for the MIME type is tried.
            if (deadName != null) {
                skippedDecoders.add(deadName)
                Log.w(TAG, "decoder dead, skip=$deadName")
            }
            val s = sps
            val p = pps
            if (s != null && p != null) openDecoder(s, p)
        }
    }

    /**
     * Tries each candidate, first without and then (API 30+) with low latency, calling resetCodec
     * before each attempt; the first decoder that configures and starts sets configured and
     * launches the output thread. Only when every combination fails does configureFailed become
     * true and onError receive the last exception message.
     */
    private fun openDecoder(s: ByteArray, p: ByteArray) {
        if (configureFailed) return
        val surf = surface ?: return
        if (!surf.isValid) return
        val names = pickDecoderNames()
        Log.i(TAG, "decoder candidates: $names")
        // An empty list becomes a single null entry, meaning createDecoderByType.
        val targets = if (names.isEmpty()) listOf<String?>(null) else names
        /** 先不带 low-latency 尝试，再（API 30+）带 low-latency 尝试。 */
        val latencyModes = listOf(false, true)
        var lastError: Exception? = null
        for (name in targets) {
            for (lowLatency in latencyModes) {
                // KEY_LOW_LATENCY needs API 30 (R), so that mode is skipped below it.
                if (lowLatency && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) continue
                try {
                    resetCodec()
                    val created = if (name == null) {
                        MediaCodec.createDecoderByType(MIME)
                    } else {
                        MediaCodec.createByCodecName(name)
                    }
                    /** 非模拟器上跳过模拟器专用解码器。 */
                    if (!LabHosts.isEmulator) {
                        // continue moves to the next latency mode of the same name, which creates
                        // and discards the decoder again.
                        if (created.name.lowercase(Locale.ROOT).contains("goldfish")) {
                            created.release()
                            continue
                        }
                        if (created.name.lowercase(Locale.ROOT).contains("ranchu")) {
                            created.release()
                            continue
                        }
                    }
                    // Held in codec from here on, so resetCodec releases it if configure or start
                    // throws.
                    codec = created
                    val fmt = MediaFormat.createVideoFormat(MIME, streamW, streamH)
                    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(s))
                    fmt.setByteBuffer("csd-1", ByteBuffer.wrap(p))
                    // Allows input packets of up to 2,000,000 bytes.
                    fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2_000_000)
                    if (lowLatency) fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                    /** priority 0 = 实时 */
                    fmt.setInteger(MediaFormat.KEY_PRIORITY, 0)
                    created.configure(fmt, surf, null, 0)
                    created.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                    created.start()
                    configured = true
                    ptsUs = 0L
                    startOutputThread()
                    Log.i(TAG, "MediaCodec ready ${streamW}x${streamH} lowLatency=$lowLatency name=${created.name}")
                    return
                } catch (e: Exception) {
                    lastError = e
                    Log.w(TAG, "configure fail name=$name lowLatency=$lowLatency: ${e.message}")
                    resetCodec()
                }
            }
        }
        configureFailed = true
        onError(lastError?.message ?: "decoder")
    }

    /**
     * 解码器优选顺序：
     * ① 排除 secure，非模拟器上排除 goldfish/ranchu；
     * ② 硬解优先（Android 10+ 用 isSoftwareOnly 判断，否则按名称）；
     * ③ c2.android.avc / omx.google.h264 略加分；
     * ④ 本轮会话内失效的实例记入 skippedDecoders，换下一个。
     */
    private val skippedDecoders = HashSet<String>()

    /**
     * Scores AVC decoders: hardware 170, software 50, plus 10 for c2.android.avc or
     * omx.google.h264, so a software c2.android.avc gets 60 and still ranks below any hardware
     * decoder. The sort is stable, so ties keep MediaCodecList order.
     */
    private fun pickDecoderNames(): List<String> {
        val cands = mutableListOf<Cand>()
        for (info in MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos) {
            if (info.isEncoder) continue
            if (info.supportedTypes.none { it.equals(MIME, ignoreCase = true) }) continue
            val nameRaw = info.name
            val nameLc = nameRaw.lowercase(Locale.ROOT)
            if (!LabHosts.isEmulator &&
                (nameLc.contains("goldfish") || nameLc.contains("ranchu"))
            ) continue
            if (nameLc.contains("secure")) continue
            val hw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                !info.isSoftwareOnly
            } else {
                // Before API 29 there is no isSoftwareOnly, so names containing android, google or
                // .sw. count as software.
                !nameLc.contains("android") && !nameLc.contains("google") && !nameLc.contains(".sw.")
            }
            var score = if (hw) 170 else 50
            if (nameLc.contains("c2.android.avc") || nameLc.contains("omx.google.h264")) score += 10
            cands.add(Cand(nameRaw, score))
        }
        if (cands.size > 1) cands.sortByDescending { it.score }
        // Removes duplicate names and decoders that failed during this session.
        return cands.map { it.name }.distinct().filter { it !in skippedDecoders }
    }

    private data class Cand(val name: String, val score: Int)


    /**
     * Walks start codes of three or four bytes, takes the type from the low five bits of the byte
     * after each, and copies the unit up to the next start code; type 7 replaces sps and type 8
     * replaces pps, so the last ones in a packet win. E.g. 00 00 00 01 67 gives scLen 4 and 0x67 &
     * 0x1F = 7.
     */
    private fun rememberSpsPps(nal: ByteArray) {
        var i = 0
        while (i + 4 < nal.size) {
            val scLen = when {
                nal[i].toInt() == 0 && nal[i + 1].toInt() == 0 && nal[i + 2].toInt() == 1 -> 3
                i + 3 < nal.size && nal[i].toInt() == 0 && nal[i + 1].toInt() == 0 &&
                    nal[i + 2].toInt() == 0 && nal[i + 3].toInt() == 1 -> 4
                else -> {
                    i++
                    continue
                }
            }
            val nalIndex = i + scLen
            if (nalIndex >= nal.size) break
            val type = nal[nalIndex].toInt() and 0x1F
            val end = nextStart(nal, nalIndex)
            val nalUnit = nal.copyOfRange(i, end)
            if (type == 7) sps = nalUnit
            if (type == 8) pps = nalUnit
            i = end
        }
    }

    /**
     * True as soon as any unit has type 5, so a packet of SPS, PPS and an IDR slice counts; e.g.
     * header 0x65 & 0x1F = 5.
     */
    private fun isIdr(nal: ByteArray): Boolean {
        var i = 0
        while (i + 4 < nal.size) {
            val scLen = when {
                nal[i].toInt() == 0 && nal[i + 1].toInt() == 0 && nal[i + 2].toInt() == 1 -> 3
                i + 3 < nal.size && nal[i].toInt() == 0 && nal[i + 1].toInt() == 0 &&
                    nal[i + 2].toInt() == 0 && nal[i + 3].toInt() == 1 -> 4
                else -> {
                    i++
                    continue
                }
            }
            val nalPos = i + scLen
            if (nalPos >= nal.size) return false
            val t = nal[nalPos].toInt() and 0x1F
            if (t == 5) return true
            i = nextStart(nal, nalPos)
        }
        return false
    }

    /**
     * Returns the index of the first start code after from, or nal.size if none; position from
     * itself is never returned.
     */
    private fun nextStart(nal: ByteArray, from: Int): Int {
        var i = from
        while (i + 3 < nal.size) {
            if (nal[i].toInt() == 0 && nal[i + 1].toInt() == 0) {
                if (nal[i + 2].toInt() == 1 || (i + 3 < nal.size && nal[i + 2].toInt() == 0 && nal[i + 3].toInt() == 1)) {
                    if (i != from) return i
                }
            }
            i++
        }
        return nal.size
    }

    /**
     * Runs on the codec thread, from feed or attach. A second wash within one second while still
     * waiting for an IDR is ignored. Otherwise it resets the decoder, clears SPS/PPS so it reopens
     * from fresh parameter sets, requests the stream again, and schedules a 5 s retry that resends
     * if no IDR arrived and no newer wash or connect happened.
     */
    private fun beginWash(why: String) {
        if (closed.get()) return
        val now = System.currentTimeMillis()
        if (awaitIdr && now - lastWashMs < 1000) return
        lastWashMs = now
        awaitIdr = true
        washGen++
        val gen = washGen
        resetCodec()
        sps = null
        pps = null
        configureFailed = false
        Log.i(TAG, "wash begin $why")
        resendStream()
        codecHandler.postDelayed({
            if (gen != washGen || !awaitIdr || closed.get()) return@postDelayed
            Log.i(TAG, "wash idr timeout resend")
            resendStream()
        }, 5000)
    }

    /**
     * Clearing streamSent makes sendStream send even though this connection already sent
     * screen/stream once.
     */
    private fun resendStream() {
        val sock = ws
        if (sock == null) {
            Log.w(TAG, "wash resent screen/stream fail media-down")
            return
        }
        streamSent = false
        sendStream(sock)
    }

    private fun resetCodec() {
        // The output thread stops first so it isn't dequeuing while the codec is stopped and
        // released.
        stopOutputThread()
        // Errors are swallowed so codec and configured are still reset, and a failed stop still
        // releases the codec.
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
        configured = false
    }

    private fun closeSocketOnly() {
        try { ws?.close(1000, "done") } catch (_: Exception) {}
        // With ws null, the old socket's later callbacks fail the identity check and are ignored.
        ws = null
    }

    /**
     * The socket closes immediately; the codec is released later on the codec thread, and connect
     * may still be called afterwards.
     */
    fun close() {
        closed.set(true)
        closeSocketOnly()
        codecHandler.post { resetCodec() }
    }

    fun release() {
        close()
        // quitSafely lets messages already due, such as the reset posted by close, run first;
        // pending delayed ones like a wash timeout are discarded.
        codecThread.quitSafely()
    }


    private var outputThread: Thread? = null

    @Volatile
    private var outputRunning = false

    /**
     * The loop rereads the codec field each pass, sleeps 5 ms while none is configured or after an
     * exception, and renders each output buffer to the surface. first is cleared only by connect,
     * so onFirstFrame fires once per connection on this thread, and render statistics are logged
     * about once per second.
     */
    private fun startOutputThread() {
        stopOutputThread()
        outputRunning = true
        val t = Thread({
            val info = MediaCodec.BufferInfo()
            var lastStatMs = System.currentTimeMillis()
            var frames = 0
            var frameGapMaxMs = 0L
            var lastFrameMs = 0L
            // Exits when stopOutputThread clears outputRunning or close sets closed.
            while (outputRunning && !closed.get()) {
                val c = codec
                if (c == null || !configured) {
                    try { Thread.sleep(5) } catch (_: InterruptedException) { break }
                    continue
                }
                try {
                    val idx = c.dequeueOutputBuffer(info, 10_000L)
                    when {
                        idx >= 0 -> {
                            // render=true：输出缓冲直接渲染到 Surface
                            c.releaseOutputBuffer(idx, true)
                            if (!first) {
                                first = true
                                onFirstFrame()
                            }
                            frames++
                            val now = System.currentTimeMillis()
                            // Tracks the longest gap between rendered frames within the current
                            // one-second window.
                            if (lastFrameMs > 0) {
                                val gap = now - lastFrameMs
                                if (gap > frameGapMaxMs) frameGapMaxMs = gap
                            }
                            lastFrameMs = now
                            if (now - lastStatMs >= 1000) {
                                val fps = frames * 1000.0 / (now - lastStatMs)
                                Log.i(TAG, "render_stat: fps=%.1f max_gap=%dms".format(fps, frameGapMaxMs))
                                frames = 0
                                frameGapMaxMs = 0L
                                lastStatMs = now
                            }
                        }
                        idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val fmt = c.outputFormat
                            Log.i(TAG, "MediaCodec format changed: $fmt")
                        }
                        // 其余负值（如 INFO_TRY_AGAIN_LATER）：无输出可取，忽略
                    }
                } catch (_: Exception) {
                    // 解码器切换/重置时的异常，稍候再继续循环，不空转
                    try { Thread.sleep(5) } catch (_: InterruptedException) { break }
                }
            }
        }, "lty-mediacodec-out").apply {
            // A daemon thread doesn't keep the process alive.
            isDaemon = true
            start()
        }
        outputThread = t
    }

    /**
     * Clears the flag, interrupts and waits at most 100 ms for the thread to end before dropping
     * the reference.
     */
    private fun stopOutputThread() {
        outputRunning = false
        outputThread?.interrupt()
        try {
            outputThread?.join(100)
        } catch (_: Exception) {
        }
        outputThread = null
    }
}
