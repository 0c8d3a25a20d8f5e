package cn.dravebex.rs.cast

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.dravebex.rs.AppTest
import cn.dravebex.rs.stubs.CloudPhone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView

/**
 * J10: casting 云机 101 of `demo` from the shell, against the cloud-phone stand-in. On a phone-sized screen: on
 * Robolectric's default 320x470dp the tools sheet (not scrollable) runs past the bottom and its quality chips get no size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class CastTest : AppTest() {
    private val phone get() = CloudPhone.phone(101)
    private val avc = MediaFormat.MIMETYPE_VIDEO_AVC

    /** The host's part: an H.264 decoder in the codec list that turns each access unit into a frame. */
    @Before fun hostDecoder() {
        CloudPhone.reset()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(avc, 1920, 1920)).setIsEncoder(false)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        ShadowMediaCodec.addDecoder(avc, ShadowMediaCodec.CodecConfig(2_000_000, 16) { _, out -> out.put(0) })
    }

    /** Taps 云机 101 in the shell, starts the CastActivity the app asked for and creates its surface. */
    private fun openCast(): Pair<ActivityController<CastActivity>, IntentForResult> {
        waitForText("云机 101")
        tap("云机 101")
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(CastActivity::class.java.name, asked.intent.component?.className)
        return start(asked.intent) to asked
    }

    /** Starts the CastActivity that [asked] names and creates its surface. */
    private fun start(asked: Intent): ActivityController<CastActivity> {
        val ctl = Robolectric.buildActivity(CastActivity::class.java, asked).setup()
        val pv = phoneView(ctl.get())
        val holder = Surface(SurfaceTexture(0)).let { s -> object : SurfaceHolder by pv.holder { override fun getSurface() = s } }
        // The activity's callback binds the session, then the view hands the surface to the decoder.
        Shadow.extract<ShadowSurfaceView>(pv).fakeSurfaceHolder.callbacks.sortedBy { it is CloudPhoneView }
            .forEach { it.surfaceCreated(holder) }
        ball(ctl.get())  // the chrome, whose listener shows the status, is in before the session says much
        return ctl
    }

    private fun phoneView(a: Activity) =
        (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as CloudPhoneView

    /** A finger down and up at window point ([x], [y]), routed by the activity as a real touch is. */
    private fun tap(a: Activity, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) MotionEvent.obtain(t, t, action, x, y, 0).also { a.dispatchTouchEvent(it) }.recycle()
        rule.waitForIdle()
    }

    private fun hitsOf(cast: CastActivity) = CastActivity::class.java.getDeclaredField("hits").apply { isAccessible = true }.get(cast) as ChromeHits

    /** Where the chrome drew its floating ball (it has no click semantics, only a pointer handler). */
    private fun ball(cast: CastActivity): RectF {
        val rects = ChromeHits::class.java.getDeclaredField("rects").apply { isAccessible = true }.get(hitsOf(cast)) as Map<*, *>
        // Plain waitUntil does not run the main looper, where the activity posts the chrome: idle it on each look.
        rule.waitUntil(5_000) { rule.waitForIdle(); synchronized(rects) { rects["ball"] } != null }
        return synchronized(rects) { rects["ball"] as RectF }
    }

    private fun tapBall(cast: CastActivity) = ball(cast).let { tap(cast, it.centerX(), it.centerY()) }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * The cast screen has finished; hands its result to MainActivity's request as the system would, then ends it. By
     * request code: Robolectric files requests by component, so a switch's own start would hide MainActivity's.
     */
    private fun leave(ctl: ActivityController<CastActivity>, asked: IntentForResult): Int {
        rule.waitUntil(5_000) { ctl.get().isFinishing }
        val done = shadowOf(ctl.get())
        rule.activity.activityResultRegistry.dispatchResult(asked.requestCode, done.resultCode, done.resultIntent)
        ctl.pause().stop().destroy()
        return done.resultCode
    }

    @Test fun j10_castCloudPhone101() {
        loginAs("demo", "demo123")
        var (ctl, asked) = openCast()
        val cast = ctl.get()
        assertEquals(101, JSONObject(asked.intent.getStringExtra("device")!!).getInt("id"))
        // Control and media links both authenticate; the media link asks for the picture at the default 标清.
        rule.waitUntil(10_000) { phone.handshakes.get() >= 2 && phone.streams.isNotEmpty() && phone.pictures.get() > 0 }
        phone.streams[0].let { assertEquals(listOf(750, 1334, 1_800_000), listOf(it.w, it.h, it.bps)) }

        // A tap in the middle of the picture reaches the phone in its own 750x1334 space.
        val pv = phoneView(cast); val at = IntArray(2).also { pv.getLocationInWindow(it) }
        tap(cast, at[0] + pv.width / 2f, at[1] + pv.height / 2f)
        rule.waitUntil(5_000) { phone.touches.size >= 2 }
        assertEquals(listOf("touch/down 375 667", "touch/up 375 667"), phone.touches.map { "${it.action} ${it.x} ${it.y}" })
        // A drag whose move batches an earlier sample: the phone gets the move's latest point, and the finger lifts there.
        val (cx, cy) = at[0] + pv.width / 2f to at[1] + pv.height / 2f
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0),
            MotionEvent.obtain(t, t + 8, MotionEvent.ACTION_MOVE, cx + 40, cy + 40, 0).apply { addBatch(t + 16, cx + 80, cy + 80, 1f, 1f, 0) },
            MotionEvent.obtain(t, t + 24, MotionEvent.ACTION_UP, cx + 80, cy + 80, 0)).forEach { cast.dispatchTouchEvent(it); it.recycle() }
        rule.waitUntil(5_000) { phone.touches.size >= 6 }
        val end = pv.mapToDevice(pv.width / 2f + 80, pv.height / 2f + 80).let { "${it.first} ${it.second}" }
        assertEquals(listOf("touch/move $end", "touch/move $end", "touch/up $end"), phone.touches.drop(3).map { "${it.action} ${it.x} ${it.y}" })

        // Home from the dock, then paste from the tools sheet.
        click("Home"); rule.waitUntil(5_000) { phone.commands.any { it.path == "home" } }
        cast.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", "你好云机"))
        tapBall(cast); click("粘贴")
        rule.waitUntil(5_000) { phone.commands.any { it.path == "client/paste" && it.form["text"] == "你好云机" } }

        // 高清 reopens the stream at 2.5 Mbps.
        val opens = phone.opens.get(); tapBall(cast); click("高清")
        rule.waitUntil(10_000) { phone.streams.any { it.bps == 2_500_000 } }
        assertTrue(phone.opens.get() > opens)

        // While the sheet is open the chrome claims every point: a tap on the picture beside it only closes it.
        val hits = hitsOf(cast); for (fx in 0..4) for (fy in 0..4) assertTrue(hits.claims(at[0] + pv.width * fx / 4f, at[1] + pv.height * fy / 4f))
        tap(cast, at[0] + 4f, at[1] + pv.height / 2f)

        // Leaving (dock 返回, then 退出) returns to the shell, which fetches the device's thumbnail afresh.
        val thumbs = backend.devices[101]!!.thumbs
        click("返回"); click("退出")
        assertEquals(Activity.RESULT_CANCELED, leave(ctl, asked))
        assertEquals(6, phone.touches.size) // the tap beside the sheet reached no one
        waitForText("云机 101"); rule.waitUntil(10_000) { backend.devices[101]!!.thumbs > thumbs }

        // 换机 to #102 hands MainActivity's request on to the next screen, whose 续费 returns 42: the renew page opens.
        openCast().let { ctl = it.first; asked = it.second }
        tapBall(ctl.get()); click("换机"); rule.onNode(hasText("#102", substring = true)).performClick()
        rule.waitUntil(5_000) { ctl.get().isFinishing }
        val next = shadowOf(ctl.get()).nextStartedActivity
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        ctl.pause().stop().destroy()
        ctl = start(next)
        assertEquals(102, JSONObject(next.getStringExtra("device")!!).getInt("id"))
        tapBall(ctl.get()); click("续费")
        assertEquals(CastActivity.RESULT_RENEW, leave(ctl, asked))
        waitForText("续费云机")
    }

    /** The backend drops off during a switch to 高清: the reopen's retries all fail, and the screen says so. */
    @Test fun qualitySwitchWithTheBackendDownEndsInOpenFailure() {
        loginAs("demo", "demo123")
        val (ctl, _) = openCast()
        rule.waitUntil(10_000) { phone.pictures.get() > 0 }
        backend.offline = true
        tapBall(ctl.get()); click("高清")
        rule.waitUntil(20_000) { rule.waitForIdle(); rule.onAllNodes(hasText("开流失败", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        ctl.pause().stop().destroy()
    }

    /** Every media token has lapsed: each stream request is answered "token invalid"; the fifth failure gives up. */
    @Test fun authGoneErrorsReopenTheMediaLinkUntilTheFifth() {
        CloudPhone.mediaTokenTtlMs = -1
        loginAs("demo", "demo123")
        val (ctl, _) = openCast()
        // The session's statuses are posted to the main looper: idle it on each look.
        rule.waitUntil(20_000) { rule.waitForIdle(); rule.onAllNodes(hasText("开流失败 · 云机 101", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(1_000)
        assertEquals(5, phone.opens.get())
        assertEquals(5, phone.streams.size)
        ctl.pause().stop().destroy()
    }
}
