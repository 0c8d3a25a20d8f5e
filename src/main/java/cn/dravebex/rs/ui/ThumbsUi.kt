package cn.dravebex.rs.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// ====================================================================================
// Live per-phone screenshots.
//
// The grid renders fetched frames, with the bundled placeholder — `R.drawable.phone_screen_dark`/
// `_light` — shown whenever no frame is available. Identity rides `LocalThumbEnv`; `null` shows
// the placeholder only.
// ====================================================================================

private const val SoftRefreshMs = 25_000L

/**
 * A static local: replacing the provided value recomposes every reader below it rather than only
 * the readers of changed fields. With no provider, every shot shows the placeholder.
 */
val LocalThumbEnv: ProvidableCompositionLocal<ThumbEnv?> = staticCompositionLocalOf { null }

/** A device screenshot. Shows the placeholder until a live frame arrives; the frame is
 *  re-requested every [SoftRefreshMs] (every 8 s while privacy-held). [inset] pads the image
 *  by 4 dp. */
@Composable
fun DeviceShot(dark: Boolean, deviceId: Int, modifier: Modifier = Modifier, inset: Boolean = false) {
    val env = LocalThumbEnv.current
    val token = env?.ticket?.token
    val epoch = env?.epoch

    // The in-memory frame for this phone, seeded from `peekThumb` and reset when the id, token
    // or epoch changes.
    val peeked = remember(deviceId, token, epoch) {
        // Seeded during composition so a cached frame appears on the first pass, before any effect
        // runs.
        mutableStateOf(env?.api?.peekThumb(deviceId)?.asImageBitmap())
    }
    // Whether the phone is currently privacy-held.
    val privacyHeld = remember(token, deviceId, epoch) {
        mutableStateOf(env?.api?.isPrivacyHeld(deviceId) == true)
    }
    // Initial fetch: seed from the in-memory frame, then wait a per-phone stagger
    // (`deviceId % 5 × 200 ms`) before forcing a fresh frame. A privacy-held phone blanks its frame.
    LaunchedEffect(deviceId, token, epoch) {
        // Without an env nothing is fetched and the placeholder stays.
        if (env == null) return@LaunchedEffect
        if (env.api.isPrivacyHeld(deviceId)) {
            privacyHeld.value = true
            peeked.value = null
        } else {
            env.api.peekThumb(deviceId)?.asImageBitmap()?.let { peeked.value = it }
        }
        // Spreads the first fetches of a grid apart. For example, id 7 waits 2 × 200 = 400 ms,
        // while ids that are multiples of 5 fetch at once.
        val stagger = (deviceId % 5) * 200L
        if (stagger > 0) delay(stagger)
        val first = withContext(Dispatchers.IO) {
            // Errors are swallowed as null so a failed fetch leaves the current frame in place.
            try { env.api.deviceThumb(env.ticket, deviceId, true)?.asImageBitmap() }
            catch (_: Throwable) { null }
        }
        // Privacy is re-checked after the fetch because it may change meanwhile, and a held phone
        // blanks even a frame that just arrived.
        privacyHeld.value = env.api.isPrivacyHeld(deviceId)
        when {
            privacyHeld.value -> peeked.value = null
            first != null -> peeked.value = first
        }
    }
    // Periodic refresh while the effect is active.
    LaunchedEffect(deviceId, token, epoch) {
        if (env == null) return@LaunchedEffect
        // The loop ends when a key change or leaving composition cancels the effect. Its first
        // fetch comes only after a full interval, which is why the first effect fetches at once.
        while (isActive) {
            // The interval is re-read on every pass, so it switches between 8 s and 25 s as the
            // hold changes.
            delay(if (privacyHeld.value) 8_000L else SoftRefreshMs)
            val next = withContext(Dispatchers.IO) {
                try { env.api.deviceThumb(env.ticket, deviceId, true)?.asImageBitmap() }
                catch (_: Throwable) { null }
            }
            privacyHeld.value = env.api.isPrivacyHeld(deviceId)
            when {
                privacyHeld.value -> peeked.value = null  // privacy-held: blank the frame
                next != null -> peeked.value = next       // keep the last frame when a fetch fails
            }
        }
    }

    Box(modifier) {
        // The inset applies to the notice, the frame and the placeholder alike.
        val frameModifier = if (inset) Modifier.fillMaxSize().padding(4.dp) else Modifier.fillMaxSize()
        // A privacy-held slot shows a maintenance notice instead of any image.
        when {
            privacyHeld.value ->
                Box(frameModifier.background(Color(0xFF0C0E14))) {
                    Column(Modifier.align(Alignment.Center).padding(8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("维护中", color = Color(0xFFF6AD55), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text("运维维护中，请稍候", color = Color(0xFF8B94A3), fontSize = 9.sp)
                    }
                }
            peeked.value != null ->
                // alignment = TopCenter keeps the top of the screenshot when cropping.
                Image(peeked.value!!, null, frameModifier, alignment = Alignment.TopCenter, contentScale = ContentScale.Crop)
            else -> Image(
                painterResource(if (dark) R.drawable.phone_screen_dark else R.drawable.phone_screen_light),
                null,
                frameModifier,
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
            )
        }
    }
}
