/*
 * Stand-in for the cloud phones (the devices the app casts), served on the backend stand-in's port.
 *
 * - `startStream` / `stopStream` (called by the backend for the app's stream endpoints) open and end a
 *   device's stream: a new open hands out a fresh media token and supersedes the open before it
 *   (its sockets are closed with 1000 "superseded", as DualCast expects).
 * - `/phone/<deviceId>/ws?token=…` is the device's WebSocket, used by both links of DualCast:
 *   the control link sends `websocket/connect` with the token and gets it answered with the screen
 *   size, then sends touches (`touch/down|move|up` with x, y, finger), recorded per device;
 *   the media link also sends `screen/stream` {w, h, bps, fps, gop} and gets a synthetic H.264
 *   Annex B elementary stream of that size (SPS, PPS, an IDR picture, then P pictures at fps).
 *   A media token older than [mediaTokenTtlMs] is answered with `token invalid`.
 * - `command` records the tool paths (home, two_home, client/reboot, client/paste, volume…) per device.
 */
package cn.dravebex.rs.stubs

import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

object CloudPhone {
    class Touch(val action: String, val x: Int, val y: Int, val finger: Int)
    class StreamAsk(val w: Int, val h: Int, val bps: Int, val fps: Int, val gop: Int)
    class Command(val path: String, val form: Map<String, String>)

    /** One cloud phone: its current open, its screen, and what reached it. */
    class Phone(val id: Int) {
        val screenW = 750
        val screenH = 1334
        @Volatile var token: String? = null
        @Volatile var issuedMs = 0L
        val links = CopyOnWriteArrayList<WebSocket>()
        val opens = AtomicInteger()
        val handshakes = AtomicInteger()
        val streams = CopyOnWriteArrayList<StreamAsk>()
        val touches = CopyOnWriteArrayList<Touch>()
        val commands = CopyOnWriteArrayList<Command>()
        val pictures = AtomicInteger()
    }

    private val phones = ConcurrentHashMap<Int, Phone>()
    private val pacer = Executors.newScheduledThreadPool(2) { r -> Thread(r, "cloud-phone").apply { isDaemon = true } }

    /** How long a media token stays good after its open. */
    @Volatile var mediaTokenTtlMs = 10 * 60_000L

    fun phone(id: Int): Phone = phones.getOrPut(id) { Phone(id) }

    /** Ends every open and forgets all phones (a fresh stand-in). */
    fun reset() {
        phones.values.forEach { synchronized(it) { end(it, "stopped") } }
        phones.clear()
        mediaTokenTtlMs = 10 * 60_000L
    }

    /** Opens a device's stream: returns (WebSocket URL, media token). [base] is the server's http base. */
    fun startStream(deviceId: Int, base: String): Pair<String, String> {
        val p = phone(deviceId)
        synchronized(p) {
            end(p, "superseded")
            p.token = UUID.randomUUID().toString().replace("-", "")
            p.issuedMs = System.currentTimeMillis()
            p.opens.incrementAndGet()
            val ws = base.trimEnd('/').replaceFirst("http", "ws") + "/phone/$deviceId/ws?token=${p.token}"
            return ws to p.token!!
        }
    }

    fun stopStream(deviceId: Int) {
        val p = phone(deviceId)
        synchronized(p) { end(p, "stopped"); p.token = null }
    }

    fun command(deviceId: Int, path: String, form: Map<String, String>) {
        phone(deviceId).commands.add(Command(path, form))
    }

    private fun end(p: Phone, why: String) {
        val old = p.links.toList()
        p.links.clear()
        old.forEach { runCatching { it.close(1000, why) } }
    }

    /** The backend hands every `/phone/…` request here. */
    fun dispatch(request: RecordedRequest, backend: Any?): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val seg = url.pathSegments
        val id = seg.getOrNull(1)?.toIntOrNull()
        if (id == null || seg.getOrNull(2) != "ws") return MockResponse().setResponseCode(404)
        return MockResponse().withWebSocketUpgrade(Link(phone(id), url.queryParameter("token")))
    }

    /** One WebSocket to a phone. */
    private class Link(val p: Phone, val urlToken: String?) : WebSocketListener() {
        @Volatile var authed = false
        @Volatile var stream: ScheduledFuture<*>? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (urlToken != null && urlToken == p.token) p.links.add(webSocket)
            else webSocket.close(4001, "no such open")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            val body = m.optJSONObject("body") ?: JSONObject()
            when (val action = m.optString("action")) {
                "websocket/connect" -> {
                    if (body.optString("token") != p.token || webSocket !in p.links) return fail(webSocket, "unauthorized")
                    authed = true
                    p.handshakes.incrementAndGet()
                    webSocket.send(JSONObject().put("action", action).put("body", JSONObject()
                        .put("ok", true).put("w", p.screenW).put("h", p.screenH)).toString())
                }
                "screen/stream" -> {
                    if (!authed) return fail(webSocket, "unauthorized")
                    val ask = StreamAsk(body.optInt("w", p.screenW), body.optInt("h", p.screenH),
                        body.optInt("bps"), body.optInt("fps", 30).coerceIn(1, 60), body.optInt("gop", 100_000).coerceAtLeast(1))
                    p.streams.add(ask)
                    if (System.currentTimeMillis() - p.issuedMs > mediaTokenTtlMs) return fail(webSocket, "token invalid")
                    stream?.cancel(false)
                    stream = startPictures(webSocket, ask)
                }
                else -> {
                    if (!authed) return
                    if (action.startsWith("touch/")) {
                        p.touches.add(Touch(action, body.optInt("x"), body.optInt("y"), body.optInt("finger")))
                    } else {
                        p.commands.add(Command(action, body.keys().asSequence().associateWith { body.optString(it) }))
                    }
                }
            }
        }

        private fun fail(webSocket: WebSocket, msg: String) {
            webSocket.send(JSONObject().put("action", "error").put("body", JSONObject().put("message", msg)).toString())
        }

        private fun startPictures(webSocket: WebSocket, ask: StreamAsk): ScheduledFuture<*> {
            val enc = H264(ask.w, ask.h)
            var n = 0
            return pacer.scheduleAtFixedRate({
                // An IDR (with SPS and PPS) opens the stream and every gop pictures.
                val au = if (n % ask.gop == 0) enc.idr(n / ask.gop) else enc.p(n % ask.gop)
                if (webSocket.send(au.toByteString())) { n++; p.pictures.incrementAndGet() } else stream?.cancel(false)
            }, 0, 1000L / ask.fps, TimeUnit.MILLISECONDS)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            gone(webSocket); webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            stream?.cancel(false)
            p.links.remove(webSocket)
        }
    }

    /**
     * A minimal Constrained Baseline H.264 encoder of a flat grey picture: every macroblock of the IDR
     * is I_16x16 with DC prediction and no residual; every P picture skips all macroblocks.
     */
    class H264(val w: Int, val h: Int) {
        private val mbW = (w + 15) / 16
        private val mbH = (h + 15) / 16
        private val mbs = mbW * mbH

        private fun sps() = Bits().apply {
            u(8, 66); u(8, 0xC0); u(8, if (mbs <= 8192) 40 else 51)
            ue(0)            // seq_parameter_set_id
            ue(0)            // log2_max_frame_num_minus4
            ue(2)            // pic_order_cnt_type
            ue(1)            // max_num_ref_frames
            u(1, 0)          // gaps_in_frame_num_value_allowed_flag
            ue(mbW - 1); ue(mbH - 1)
            u(1, 1); u(1, 1) // frame_mbs_only_flag, direct_8x8_inference_flag
            val cropR = (mbW * 16 - w) / 2
            val cropB = (mbH * 16 - h) / 2
            if (cropR > 0 || cropB > 0) { u(1, 1); ue(0); ue(cropR); ue(0); ue(cropB) } else u(1, 0)
            u(1, 0)          // vui_parameters_present_flag
        }.rbsp()

        private fun pps() = Bits().apply {
            ue(0); ue(0)     // pps id, sps id
            u(1, 0); u(1, 0) // CAVLC, bottom_field_pic_order_in_frame_present_flag
            ue(0); ue(0); ue(0)  // slice groups, ref idx l0/l1 defaults
            u(1, 0); u(2, 0) // weighted prediction
            se(0); se(0); se(0)  // pic_init_qp/qs, chroma_qp_index_offset
            u(1, 1); u(1, 0); u(1, 0) // deblocking control present, constrained intra, redundant pic cnt
        }.rbsp()

        /** SPS, PPS and one IDR picture, each with a start code. */
        fun idr(idrId: Int): ByteArray {
            val slice = Bits().apply {
                ue(0); ue(7); ue(0)  // first_mb_in_slice, slice_type I (all), pps id
                u(4, 0)              // frame_num
                ue(idrId % 65536)    // idr_pic_id
                u(1, 0); u(1, 0)     // no_output_of_prior_pics_flag, long_term_reference_flag
                se(0); ue(1)         // slice_qp_delta, disable_deblocking_filter_idc
                repeat(mbs) {
                    ue(3)            // mb_type I_16x16_2_0_0: DC prediction, no coded blocks
                    ue(0)            // intra_chroma_pred_mode DC
                    se(0)            // mb_qp_delta
                    u(1, 1)          // Intra16x16DCLevel coeff_token: no coefficients (nC 0)
                }
            }.rbsp()
            return nal(3, 7, sps()) + nal(3, 8, pps()) + nal(3, 5, slice)
        }

        /** One P picture that keeps the last one (all macroblocks skipped). */
        fun p(frameNum: Int): ByteArray = nal(2, 1, Bits().apply {
            ue(0); ue(5); ue(0)  // first_mb_in_slice, slice_type P (all), pps id
            u(4, frameNum % 16)  // frame_num
            u(1, 0); u(1, 0)     // num_ref_idx_active_override_flag, ref_pic_list_modification_flag_l0
            u(1, 0)              // adaptive_ref_pic_marking_mode_flag
            se(0); ue(1)         // slice_qp_delta, disable_deblocking_filter_idc
            ue(mbs)              // mb_skip_run
        }.rbsp())

        /** Start code, NAL header, then the RBSP with emulation prevention bytes. */
        private fun nal(refIdc: Int, type: Int, rbsp: ByteArray): ByteArray {
            val o = ByteArrayOutputStream()
            o.write(byteArrayOf(0, 0, 0, 1, ((refIdc shl 5) or type).toByte()))
            var zeros = 0
            for (b in rbsp) {
                val v = b.toInt() and 0xFF
                if (zeros >= 2 && v <= 3) { o.write(3); zeros = 0 }
                o.write(v)
                zeros = if (v == 0) zeros + 1 else 0
            }
            return o.toByteArray()
        }
    }

    private class Bits {
        private val out = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0
        fun u(bits: Int, v: Int) { for (i in bits - 1 downTo 0) bit((v ushr i) and 1) }
        fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(len - 1, 0); u(len, x) }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        private fun bit(b: Int) { cur = (cur shl 1) or b; if (++n == 8) { out.write(cur); cur = 0; n = 0 } }
        /** rbsp_trailing_bits, then the bytes. */
        fun rbsp(): ByteArray { bit(1); while (n != 0) bit(0); return out.toByteArray() }
    }
}
