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
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import cn.dravebex.rs.AppTest
import cn.dravebex.rs.stubs.CloudPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView

/** J10: casting 云机 101 of `demo` from the shell, against the cloud-phone stand-in. */
@RunWith(RobolectricTestRunner::class)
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
    private fun openCast(): Pair<ActivityController<CastActivity>, Intent> {
        try { waitForText("云机 101") } catch (e: Throwable) { dump(); throw e }
        rule.onAllNodesWithText("云机 101")[0].also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(CastActivity::class.java.name, asked.component?.className)
        val ctl = Robolectric.buildActivity(CastActivity::class.java, asked).setup()
        val pv = phoneView(ctl.get())
        val surface = Surface(SurfaceTexture(0))
        val holder = object : SurfaceHolder by pv.holder { override fun getSurface() = surface }
        // The activity's callback binds the session, then the view hands the surface to the decoder.
        Shadow.extract<ShadowSurfaceView>(pv).fakeSurfaceHolder.callbacks.sortedBy { it is CloudPhoneView }
            .forEach { it.surfaceCreated(holder) }
        return ctl to asked
    }

    fun dump() {
        val roots = rule.onAllNodes(androidx.compose.ui.test.isRoot())
        for (i in 0 until roots.fetchSemanticsNodes().size) println("ROOT $i\n" + roots[i].printToString())
    }

    private fun phoneView(a: Activity) =
        (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as CloudPhoneView

    /** A finger down and up at window point ([x], [y]), routed by the activity as a real touch is. */
    private fun tap(a: Activity, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(t, t, action, x, y, 0).also { a.dispatchTouchEvent(it) }.recycle()
        }
        rule.waitForIdle()
    }

    /** Taps the floating ball where the chrome drew it. */
    private fun tapBall(cast: CastActivity) {
        val hits = CastActivity::class.java.getDeclaredField("hits").apply { isAccessible = true }.get(cast)
        val rects = ChromeHits::class.java.getDeclaredField("rects").apply { isAccessible = true }.get(hits) as Map<*, *>
        rule.waitUntil(5_000) { rects["ball"] != null }
        val ball = rects["ball"] as RectF
        tap(cast, ball.centerX(), ball.centerY())
    }

    private fun leave(ctl: ActivityController<CastActivity>, asked: Intent) {
        assertTrue(ctl.get().isFinishing)
        val done = shadowOf(ctl.get())
        shadowOf(rule.activity).receiveResult(asked, done.resultCode, done.resultIntent)
        ctl.pause().stop().destroy()
    }

    @Test fun authErrorsReopenTheMediaLinkUntilTheFifth() {
        CloudPhone.mediaTokenTtlMs = -1 // every media token has lapsed: the stream request answers "token invalid"
        try { loginAs("demo", "demo123") } catch (e: Throwable) { dump(); throw e }
        val (ctl, _) = openCast()
        waitForText("开流失败 · 云机 101", 20_000)
        Thread.sleep(1_000)
        assertEquals(5, phone.opens.get())
        assertEquals(5, phone.streams.size)
        ctl.pause().stop().destroy()
    }
}
