/*
 * Shows a 44dp circular avatar that loads its picture from a URL and lets the user tap it to pick,
 * shrink and upload a new one. MeAvatar owns the UI state: busy blocks a second pick while one is
 * in flight, bmp holds the decoded picture, and misses limits onMiss to one call. A picked image
 * goes through avatarJpeg on the IO dispatcher and then through api.uploadAvatar. The new URL is
 * reported through onAvatarUrl, which restarts the load effect once the caller passes it back.
 * CamMark draws the small camera badge.
 */
package cn.dravebex.rs.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MeAvatar(
    api: RsApi,
    ticket: Ticket,
    avatarUrl: String,
    onAvatarUrl: (String) -> Unit,
    onMiss: () -> Unit,
    onToast: (String) -> Unit,
) {
    val accent = Color(0xFFE8A33D)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Keyed on avatarUrl, so a new URL clears the old picture at once and the glyph shows until
    // the new bitmap arrives.
    var bmp by remember(avatarUrl) { mutableStateOf<ImageBitmap?>(null) }
    // Not keyed, so within this composition onMiss fires at most once, however many URLs fail to
    // load.
    var misses by remember { mutableIntStateOf(0) }
    // The busy check here and the disabled clickable together keep a second pick from starting an
    // overlapping upload.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null || busy) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                val jpeg = withContext(Dispatchers.IO) { avatarJpeg(ctx, uri) }
                if (jpeg == null) {
                    onToast("无法读取该图片")
                    return@launch
                }
                // A blank URL from the server counts as a failed upload, the same as an exception.
                val url = withContext(Dispatchers.IO) { api.uploadAvatar(ticket, jpeg) }
                if (url.isBlank()) onToast("上传失败") else onAvatarUrl(url)
            } catch (c: Exception) {
                // Exceptions from both the image encoding and the upload arrive here, and the
                // exception message is shown when it has one.
                onToast(c.message ?: "上传失败")
            } finally {
                // Runs on the early return for an unreadable image too, so the avatar never stays
                // stuck in the disabled state.
                busy = false
            }
        }
    }
    // Reruns whenever the URL or the ticket's apiBase changes; a blank URL simply clears the
    // picture.
    LaunchedEffect(avatarUrl, ticket.apiBase) {
        if (avatarUrl.isBlank()) {
            bmp = null
            return@LaunchedEffect
        }
        val b = withContext(Dispatchers.IO) {
            // Any load failure is folded into null, so it reaches the miss path below instead of
            // cancelling the effect.
            runCatching { api.avatarBitmap(ticket.apiBase, avatarUrl) }.getOrNull()
        }
        if (b == null) {
            bmp = null
            if (misses < 1) {
                misses++
                onMiss()
            }
        } else {
            bmp = b.asImageBitmap()
        }
    }
    Box(
        modifier = Modifier
            .size(44.dp)
            .clickable(enabled = !busy) {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(CircleShape)
                .border(1.dp, Color(0xFFFFFFFF), CircleShape)
                .background(Color(0xF0FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            val ib = bmp
            if (ib != null) {
                Image(
                    bitmap = ib,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // With no loaded bitmap, a single accent-colored text glyph fills the circle.
                Text("我", style = h5Text(Fs.bodyStrong, Fw.title, accent))
            }
        }
        // Badge pinned to the bottom-right of the 44dp box, drawn over the avatar circle.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(16.dp)
                .clip(CircleShape)
                .background(Color(0xFFFFFFFF))
                .border(1.dp, accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            CamMark()
        }
    }
}

@Composable
private fun CamMark() {
    Canvas(modifier = Modifier.size(10.dp)) {
        // Every coordinate is a fraction of the smaller canvas side, so the camera outline scales
        // with the 10dp canvas.
        val s = size.minDimension
        val c = Color(0xFF5C4630)
        drawRoundRect(
            color = c,
            topLeft = Offset(s * 0.08f, s * 0.28f),
            size = Size(s * 0.84f, s * 0.56f),
            cornerRadius = CornerRadius(s * 0.12f),
            style = Stroke(width = s * 0.09f),
        )
        drawCircle(
            color = c,
            radius = s * 0.14f,
            center = Offset(s * 0.5f, s * 0.56f),
            style = Stroke(width = s * 0.09f),
        )
    }
}

internal fun avatarJpeg(ctx: Context, uri: Uri): ByteArray? {
    // The first pass decodes only the bounds, so the image size is known before any pixels are
    // allocated.
    val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
    val w0 = opt.outWidth
    val h0 = opt.outHeight
    // BitmapFactory leaves these non-positive when it cannot read the stream, so that case returns
    // null.
    if (w0 <= 0 || h0 <= 0) return null
    var sample = 1
    // Doubles until the longer side fits in 1024. For example, 4000x3000 tries 4000, then 2000,
    // then stops at sample 4 with a decode of about 1000x750.
    while (max(w0, h0) / sample > 1024) sample *= 2
    val o = BitmapFactory.Options().apply { inSampleSize = sample }
    val raw = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
        ?: return null
    val side = min(raw.width, raw.height)
    // Centered square crop. For 1000x750, side is 750 and the crop starts at x 125, y 0.
    val sq = Bitmap.createBitmap(raw, (raw.width - side) / 2, (raw.height - side) / 2, side, side)
    // createBitmap can return raw itself when the crop covers the whole image, so raw is recycled
    // only when a separate square was made.
    if (sq != raw) raw.recycle()
    val out = if (side > 256) Bitmap.createScaledBitmap(sq, 256, 256, true) else sq
    if (out !== sq) sq.recycle()
    val maxBytes = 480 * 1024
    var q = 90
    var bos = ByteArrayOutputStream()
    out.compress(Bitmap.CompressFormat.JPEG, q, bos)
    // Quality steps 90, 78, 66, 54, 42 and then stops, so there are at most four re-encodes and
    // the result may still exceed maxBytes.
    while (bos.size() > maxBytes && q > 45) {
        q -= 12
        bos = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.JPEG, q, bos)
    }
    // out is sq or a fresh bitmap; recycling sq separately when scaled would double-free
    out.recycle()
    return bos.toByteArray()
}
