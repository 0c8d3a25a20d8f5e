/*
 * Shows a bottom-sheet customer-support chat for one ticket and keeps it in sync with the server
 * through RsApi. CsDesk owns all the state: the message list, the highest seen id, the input text,
 * the sending flag, the error text and the link status. It passes these MutableState holders to
 * plain helper functions, which run their network work on Dispatchers.IO and write the results
 * back. Messages come from a boot load, a 5-second poll, and the replies to text sends and file
 * uploads; every path merges through appendMsg, so each id appears once. CsBubble draws each
 * message, loads images lazily and offers downloads through saveAttach.
 */
package cn.dravebex.rs.ui

import android.content.ClipboardManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws a dimmed full-screen scrim with the chat sheet anchored to the bottom; tapping the scrim
 * or the × calls onClose. All state is remembered here and lasts only while this call stays in
 * composition. Leaving composition cancels the boot and poll loop and any coroutine launched on
 * scope.
 */
@Composable
fun CsDesk(
    dark: Boolean,
    ticket: Ticket,
    api: RsApi,
    onClose: () -> Unit
) {
    val palette = if (dark) darkPalette else lightPalette
    // Background colour of the sheet itself, chosen separately from the palette by the dark flag.
    val sheetBg = if (dark) Color(0xFF151A24) else Color(0xFFFDF9F3)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<CsMsg>>(emptyList()) }
    // Highest message id seen so far. The holder itself is handed to pollCs, so each poll
    // reads the value current at that moment rather than one captured when the loop started.
    val lastId = remember { mutableLongStateOf(0L) }
    val inputText = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // An empty string means no error line is shown. Failed sends and uploads set it, and every new
    // boot, send or upload clears it.
    val err = remember { mutableStateOf("") }
    // "idle" holds only until the boot request returns; after that, every boot, poll, send or
    // upload result switches it between "live" and "drop".
    val link = remember { mutableStateOf("idle") } // idle | live | drop
    val listState = rememberLazyListState()

    // A cancelled pick delivers a null uri, which is ignored. A chosen document goes through
    // uploadUri and so respects the same sending guard as the other uploads.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) uploadUri(scope, sending, err, ctx, api, ticket, messages, lastId, link, uri)
    }

    // Keyed on ticket.token: a new token cancels the running loop, then reloads history and
    // restarts polling from scratch.
    LaunchedEffect(ticket.token) {
        loading.value = true
        err.value = ""
        // The result Pair is read as (success, messages): first decides the link state and second
        // is the initial history.
        val boot = withContext(Dispatchers.IO) { bootCs(api, ticket) }
        loading.value = false
        if (boot.first) {
            link.value = "live"
            messages.value = boot.second
            // Starts polling from the largest id in the history, or 0 when the history is empty.
            lastId.longValue = boot.second.maxOfOrNull { it.id } ?: 0L
        } else {
            link.value = "drop"
        }
        // Runs until the effect is cancelled. delay throws on cancellation, so the loop stops even
        // mid-wait.
        while (isActive) {
            delay(5000)
            val poll = withContext(Dispatchers.IO) { pollCs(api, ticket, lastId) }
            if (poll.first) {
                link.value = "live"
                if (poll.second.isNotEmpty()) {
                    var cur = messages.value
                    // Each polled message goes through appendMsg, so messages that a send or
                    // upload has already added are not duplicated. For example, with ids 40 and 41
                    // shown and a poll returning 41 and 42, the result is 40, 41, 42, and lastId
                    // becomes 42.
                    for (m in poll.second) cur = appendMsg(cur, m)
                    messages.value = cur
                    lastId.longValue = cur.maxOfOrNull { it.id } ?: lastId.longValue
                }
            } else {
                // A failed poll keeps the messages already shown. The loop keeps running, and the
                // next successful poll switches the link back to live.
                link.value = "drop"
            }
        }
    }

    // Keyed on the list size, so it scrolls to the newest item whenever the list grows. A change
    // that leaves the size the same does not scroll.
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) {
            listState.animateScrollToItem(messages.value.lastIndex)
        }
    }

    // Both the dot colour and the label come from the link state; the third label is shown only
    // while it is still "idle".
    val statusColor = if (link.value == "live") palette.accent else palette.brand
    val statusLabel = if (link.value == "live") "可留言 · 已同步" else if (link.value == "drop") "可留言 · 网络不稳" else "全天可留言"

    // The outer Box covers the screen, and any tap on it that reaches this clickable closes the
    // desk.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x94080706))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.TopStart
    ) {
        // The sheet height is 78% of the available height, clamped to 420–640 dp. Its empty
        // clickable consumes taps so they do not fall through to the scrim's onClose. imePadding
        // lifts the sheet, and with it the composer, above the keyboard.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(min = 420.dp, max = 640.dp)
                .fillMaxHeight(0.78f)
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(sheetBg)
                .border(
                    1.dp,
                    if (link.value == "live") palette.accent.copy(alpha = 0.35f) else palette.border,
                    RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
                )
                .clickable {}
                .navigationBarsPadding()
                .imePadding()
        ) {
            // Header
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .background(palette.cardBg)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 9 dp status dot coloured by statusColor, so it follows the link state.
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(statusColor)
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("联系客服", style = h5Text(Fs.body, Fw.display, palette.textPrimary, 1.2f))
                    Text("租户客服 · $statusLabel", style = h5Text(11.sp, color = palette.textSecondary, lineHeight = 1.2f))
                }
                Text("×", modifier = Modifier.clickable(onClick = onClose).padding(8.dp), style = h5Text(22.sp, color = palette.textSecondary))
            }

            // Body
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Empty-state hints. The syncing line shows only while the boot request is still
                // pending.
                if (messages.value.isEmpty()) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 48.dp, end = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("全天可留言，客服上线后回复", style = h5Text(Fs.body, color = Color(0xFFA0A0A0)), modifier = Modifier.padding(bottom = 6.dp))
                        Text("机坏了 / 不会用 · 说明云机编号更方便", style = h5Text(Fs.caption, color = Color(0xFFA0A0A0).copy(alpha = 0.85f)))
                        if (loading.value) {
                            Text("正在同步历史…", style = h5Text(Fs.caption, color = Color(0xFFA0A0A0).copy(alpha = 0.55f)), modifier = Modifier.padding(top = 10.dp))
                        }
                    }
                } else {
                    LazyColumn(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Items are keyed by message id. LazyColumn rejects duplicate keys, and
                        // appendMsg's dedup is what keeps these keys unique.
                        items(messages.value, key = { it.id }) { m ->
                            CsBubble(dark, ticket, api, m)
                        }
                    }
                }
            }

            // A blank err leaves no row at all, so the composer moves up.
            if (err.value.isNotBlank()) {
                Text(err.value, Modifier.padding(horizontal = 14.dp, vertical = 4.dp), style = h5Text(Fs.caption, color = palette.danger))
            }

            // Composer
            Row(
                Modifier
                    .padding(12.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.surface2)
                    .border(1.dp, palette.border, RoundedCornerShape(12.dp))
                    .padding(8.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Disabled while a send or upload is running. It tries the clipboard first and
                // opens the document picker only when the clipboard held nothing it could use.
                Text(
                    "＋",
                    modifier = Modifier
                        .clickable(enabled = !sending.value) {
                            val pasted = tryPasteClipboard(ctx, scope, sending, err, api, ticket, messages, lastId, link)
                            if (!pasted) {
                                // The picker is limited to the same image and plain-text types
                                // that the clipboard path accepts.
                                pickFile.launch(arrayOf("image/png", "image/jpeg", "image/gif", "image/webp", "text/plain"))
                            }
                        }
                        .padding(6.dp),
                    style = h5Text(20.sp, color = palette.brand)
                )
                // The decorationBox draws the placeholder under the inner field only while the
                // input is empty.
                BasicTextField(
                    value = inputText.value,
                    onValueChange = { inputText.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    textStyle = h5Text(Fs.body, color = palette.textPrimary),
                    cursorBrush = SolidColor(palette.brand),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            if (inputText.value.isEmpty()) {
                                Text("描述问题，可粘贴图片", style = h5Text(Fs.body, color = palette.textSecondary))
                            }
                            inner()
                        }
                    }
                )
                // Whitespace-only input counts as empty here, matching the trim in send, so the
                // button never fires for text that send would discard.
                val hasText = inputText.value.trim().isNotEmpty()
                val canSend = hasText && !sending.value
                Text(
                    "发送",
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (hasText) palette.brand else Color.Transparent)
                        .border(if (hasText) 0.dp else 1.dp, palette.border, RoundedCornerShape(12.dp))
                        .clickable(enabled = canSend) {
                            // Success and failure come back through the shared state: the input is
                            // cleared, the list grows, or err is set.
                            send(scope, inputText, sending, err, api, ticket, messages, lastId, link)
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    style = h5Text(Fs.caption, Fw.semibold, if (hasText) palette.brandInk else palette.textSecondary)
                )
            }
        }
    }
}

/**
 * Renders one message as an image, a file card or a text bubble, aligned right for the user and
 * left for everyone else. It keeps its own coroutine scope for the image download and for
 * saveAttach.
 */
@Composable
internal fun CsBubble(dark: Boolean, ticket: Ticket, api: RsApi, m: CsMsg) {
    val palette = if (dark) darkPalette else lightPalette
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only fromRole "user" counts as the local side; any other role is drawn as the support side.
    val isUser = m.fromRole == "user"
    val userBubble = if (dark) Color(0xFF1E293B) else Color(0xFFFFF3E0)
    val otherBubble = if (dark) Color(0x26E8A33D) else Color(0xFFF1F5F9)
    val textColor = if (dark) Color.White else palette.textPrimary

    // Keyed on m.id, so a bubble reused for a different message starts with no bitmap instead of
    // showing the old image. showImage is not keyed.
    val img = remember(m.id) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    val showImage = remember { mutableStateOf(false) }

    // Fetches the bitmap only for image messages that carry a file. A null result leaves the
    // loading text in place.
    LaunchedEffect(m.id, m.hasFile, m.kind) {
        if (m.hasFile && m.kind == "image") {
            img.value = withContext(Dispatchers.IO) { loadCsImage(api, ticket, m) }
        }
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The avatar sits on the outer edge: before the column for support, after it for the user
        // (see the end of the Row).
        if (!isUser) {
            CsAvatar(m.fromName.ifBlank { "客" })
            Spacer(Modifier.width(10.dp))
        }
        Column(
            Modifier.widthIn(max = 280.dp),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
        ) {
            if (!isUser) {
                Text(
                    m.fromName.ifBlank { "值班客服" },
                    modifier = Modifier.padding(start = 4.dp, bottom = 5.dp),
                    style = h5Text(Fs.caption, color = palette.textSecondary)
                )
            }
            val bmp = img.value
            // Chooses between three layouts: an image, or its loading text, for image files; a
            // download card for any other kind that has a file; otherwise the text body, which
            // also covers a message marked as a file but with hasFile false.
            if (m.kind == "image" && m.hasFile) {
                if (bmp != null) {
                    Image(
                        bitmap = bmp,
                        contentDescription = m.fileName,
                        modifier = Modifier
                            .widthIn(max = 200.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { showImage.value = true },
                        contentScale = ContentScale.FillWidth
                    )
                } else {
                    Text("图片加载中…", style = h5Text(Fs.caption, color = palette.textSecondary))
                }
            } else if (m.kind != "text" && m.hasFile) {
                // Tapping the card saves the attachment through saveAttach, which reports the
                // outcome with a toast.
                Column(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.cardBg)
                        .border(1.dp, palette.border, RoundedCornerShape(12.dp))
                        .clickable { saveAttach(scope, ctx, api, ticket, m) }
                        .padding(12.dp)
                ) {
                    Text(m.fileName.ifBlank { "文件" }, style = h5Text(Fs.body, Fw.semibold, palette.textPrimary))
                    Text("点击下载", modifier = Modifier.padding(top = 2.dp), style = h5Text(Fs.caption, color = palette.textSecondary))
                }
            } else {
                // The tail corner is the 6 dp one, on the bottom corner nearest the avatar:
                // bottom-start for support and bottom-end for the user.
                Text(
                    m.body,
                    modifier = Modifier
                        .clip(
                            RoundedCornerShape(
                                topStart = 16.dp,
                                topEnd = 16.dp,
                                bottomEnd = if (isUser) 6.dp else 16.dp,
                                bottomStart = if (isUser) 16.dp else 6.dp
                            )
                        )
                        .background(if (isUser) userBubble else otherBubble)
                        .padding(horizontal = 9.dp, vertical = 12.dp),
                    style = h5Text(Fs.body, color = textColor, lineHeight = 1.55f)
                )
            }
            // Takes characters 11 to 15. For a timestamp laid out as yyyy-MM-dd HH:mm:ss, that
            // slice is HH:mm. A string of 11 characters or fewer gives an empty slice, and no time
            // is shown.
            val t = m.createdAt.drop(11).take(5)
            if (t.isNotBlank()) {
                Text(t, modifier = Modifier.padding(top = 4.dp), style = h5Text(10.sp, color = palette.textSecondary))
            }
        }
        if (isUser) {
            Spacer(Modifier.width(10.dp))
            CsAvatar("我")
        }
    }

    // The preview dialog opens only when the bitmap has loaded, so a tap before loading finishes
    // shows nothing.
    if (showImage.value && img.value != null) {
        Dialog(onDismissRequest = { showImage.value = false }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF0B0F14))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The non-null assertion depends on the enclosing condition, which has just
                // checked img.value.
                Image(
                    bitmap = img.value!!,
                    contentDescription = m.fileName,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp),
                    contentScale = ContentScale.Fit
                )
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("下载", modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.brand)
                        .clickable { saveAttach(scope, ctx, api, ticket, m) }
                        .padding(horizontal = 16.dp, vertical = 8.dp), style = h5Text(Fs.body, Fw.semibold, Color.White))
                    Text("关闭", modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                        .clickable { showImage.value = false }
                        .padding(horizontal = 16.dp, vertical = 8.dp), style = h5Text(Fs.body, color = Color.White))
                }
            }
        }
    }
}

/**
 * Draws a rounded tile showing the name's first character, uppercased, with a background picked
 * from eight colours by a 31-multiplier hash of the name. For "AB", h = 65*31 + 66 = 2081, and
 * 2081 % 8 = 1, so the second colour is used and the tile shows "A". The same name always gets the
 * same colour.
 */
@Composable
private fun CsAvatar(name: String) {
    val colors = listOf(
        Color(0xFFC2782A), Color(0xFF2F6B4F), Color(0xFF3D6EA8), Color(0xFF8B5A2B),
        Color(0xFF5B6B8C), Color(0xFFA65D4E), Color(0xFF4A7C74), Color(0xFF8A6A3D)
    )
    var h = 0
    for (c in name) h = h * 31 + c.code
    // The hash may overflow to a negative value
    val bg = colors[kotlin.math.abs(h) % colors.size]
    Box(
        Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(bg),
        contentAlignment = Alignment.Center
    ) {
        Text(name.take(1).uppercase(), style = h5Text(Fs.caption, Fw.display, Color.White, 1.0f))
    }
}

/**
 * Dedups by id with a linear scan and keeps the copy already present. A duplicate returns the same
 * list unchanged; otherwise a new list is built with m appended, so the state holder sees a new
 * value.
 */
private fun appendMsg(cur: List<CsMsg>, m: CsMsg): List<CsMsg> {
    if (cur.any { it.id == m.id }) return cur
    return cur + m
}

/**
 * Shared result handler for both upload paths. It reads the Pair as (error text, created message),
 * where a null message means failure.
 */
private fun applyUpload(
    sending: androidx.compose.runtime.MutableState<Boolean>,
    messages: androidx.compose.runtime.MutableState<List<CsMsg>>,
    lastId: androidx.compose.runtime.MutableLongState,
    link: androidx.compose.runtime.MutableState<String>,
    err: androidx.compose.runtime.MutableState<String>,
    result: Pair<String, CsMsg?>
) {
    // Cleared before anything else so the composer unlocks whether the upload succeeded or failed.
    sending.value = false
    val m = result.second
    if (m != null) {
        messages.value = appendMsg(messages.value, m)
        // maxOf keeps lastId from moving backwards if a poll has already recorded a larger id.
        lastId.longValue = maxOf(lastId.longValue, m.id)
        link.value = "live"
    } else {
        // Falls back to a generic upload-failed message when the server text is blank.
        err.value = result.first.ifBlank { "上传失败" }
    }
}

/**
 * Uploads an in-memory file, used for pasted bitmaps, under the given display name.
 */
private fun uploadBytes(
    scope: CoroutineScope,
    sending: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String>,
    api: RsApi,
    ticket: Ticket,
    messages: androidx.compose.runtime.MutableState<List<CsMsg>>,
    lastId: androidx.compose.runtime.MutableLongState,
    link: androidx.compose.runtime.MutableState<String>,
    name: String,
    bytes: ByteArray
) {
    // The flag is set synchronously before the launch, so a second call in the same frame sees it
    // and returns without starting a parallel upload.
    if (sending.value) return
    sending.value = true
    err.value = ""
    scope.launch {
        val result = withContext(Dispatchers.IO) { uploadCs(api, ticket, name, bytes) }
        applyUpload(sending, messages, lastId, link, err, result)
    }
}

/**
 * Uploads a content Uri, from the picker or the clipboard, by reading it through ctx on the IO
 * dispatcher.
 */
private fun uploadUri(
    scope: CoroutineScope,
    sending: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String>,
    ctx: android.content.Context,
    api: RsApi,
    ticket: Ticket,
    messages: androidx.compose.runtime.MutableState<List<CsMsg>>,
    lastId: androidx.compose.runtime.MutableLongState,
    link: androidx.compose.runtime.MutableState<String>,
    uri: Uri
) {
    // Uses the same synchronous sending guard as uploadBytes, so text sends and both upload paths
    // exclude one another.
    if (sending.value) return
    sending.value = true
    err.value = ""
    scope.launch {
        val result = withContext(Dispatchers.IO) { uploadFile(ctx, uri, api, ticket) }
        applyUpload(sending, messages, lastId, link, err, result)
    }
}

/**
 * Returns true when it found usable clipboard content and called an upload helper, and false when
 * the caller should fall back to the document picker. Uris are checked in a first pass over the
 * clip items, and bitmaps in a second.
 */
private fun tryPasteClipboard(
    ctx: android.content.Context,
    scope: CoroutineScope,
    sending: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String>,
    api: RsApi,
    ticket: Ticket,
    messages: androidx.compose.runtime.MutableState<List<CsMsg>>,
    lastId: androidx.compose.runtime.MutableLongState,
    link: androidx.compose.runtime.MutableState<String>
): Boolean {
    // A missing clipboard service, an empty clipboard or a null clip all count as nothing to
    // paste.
    val cm = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
    if (!cm.hasPrimaryClip()) return false
    val clip = cm.primaryClip ?: return false
    // Uris of images or text files take precedence over bitmaps
    for (i in 0 until clip.itemCount) {
        val item = clip.getItemAt(i) ?: continue
        val uri = item.uri
        if (uri != null) {
            // A Uri is accepted if its resolved MIME type is an image or plain text, or if its
            // string contains one of the listed extensions anywhere, ignoring case. A null MIME
            // type becomes an empty string, so only the extension test can match it.
            val mime = ctx.contentResolver.getType(uri) ?: ""
            if (mime.startsWith("image/") || mime == "text/plain" || uri.toString().contains(".png", true) || uri.toString().contains(".jpg", true) || uri.toString().contains(".jpeg", true) || uri.toString().contains(".txt", true)) {
                uploadUri(scope, sending, err, ctx, api, ticket, messages, lastId, link, uri)
                return true
            }
        }
    }
    // This pass runs only if no item had an acceptable Uri. The first item that yields a usable
    // bitmap is uploaded.
    for (i in 0 until clip.itemCount) {
        val item = clip.getItemAt(i) ?: continue
        var readBitmap: android.graphics.Bitmap? = null
        try {
            // getBitmap is looked up by reflection. Any failure, such as the method being absent,
            // leaves readBitmap null, and that item is skipped.
            readBitmap = item.javaClass.getMethod("getBitmap").invoke(item) as? android.graphics.Bitmap
        } catch (_: Throwable) {
        }
        // Recycled bitmaps are skipped because their pixels can no longer be compressed.
        if (readBitmap != null && !readBitmap.isRecycled) {
            val bos = java.io.ByteArrayOutputStream()
            readBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 92, bos)
            // The current time in milliseconds makes each pasted file name distinct.
            val name = "paste-${System.currentTimeMillis()}.png"
            uploadBytes(scope, sending, err, api, ticket, messages, lastId, link, name, bos.toByteArray())
            return true
        }
    }
    return false
}

/**
 * Sends the trimmed input as a text message. The input is left unchanged until the server
 * confirms.
 */
private fun send(
    scope: CoroutineScope,
    inputText: androidx.compose.runtime.MutableState<String>,
    sending: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String>,
    api: RsApi,
    ticket: Ticket,
    messages: androidx.compose.runtime.MutableState<List<CsMsg>>,
    lastId: androidx.compose.runtime.MutableLongState,
    link: androidx.compose.runtime.MutableState<String>
) {
    val body = inputText.value.trim()
    if (body.isEmpty()) return
    // The button is already disabled while sending; this check also covers calls that arrive
    // before recomposition.
    if (sending.value) return
    sending.value = true
    err.value = ""
    scope.launch {
        val result = withContext(Dispatchers.IO) { sendCs(api, ticket, body) }
        sending.value = false
        val m = result.second
        if (m != null) {
            // The input is cleared only after success, so a failed send leaves the text in place
            // for a retry.
            inputText.value = ""
            messages.value = appendMsg(messages.value, m)
            lastId.longValue = maxOf(lastId.longValue, m.id)
            link.value = "live"
        } else {
            // Falls back to a generic send-failed message when the server text is blank.
            err.value = result.first.ifBlank { "发送失败，请重试" }
        }
    }
}

/**
 * Downloads the message's attachment on IO, then shows a failure or a saved toast. The toast runs
 * back on the scope's main-thread context after withContext returns.
 */
private fun saveAttach(scope: CoroutineScope, ctx: android.content.Context, api: RsApi, ticket: Ticket, m: CsMsg) {
    scope.launch {
        val ok = withContext(Dispatchers.IO) { saveCsAttachment(api, ticket, m, ctx) }
        if (!ok) android.widget.Toast.makeText(ctx, "下载失败", android.widget.Toast.LENGTH_SHORT).show()
        else android.widget.Toast.makeText(ctx, "已保存到下载", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/**
 * Writes bytes into the public Downloads collection and returns true only if every step completes
 * without throwing.
 */
internal fun saveCsBytes(ctx: android.content.Context, fileName: String, bytes: ByteArray, mimeHint: String): Boolean {
    // Replaces characters that are reserved in file names (\ / : * ? " < > |) with underscores.
    // For example, "a/b:c.png" becomes "a_b_c.png". A blank result becomes cs.bin.
    val safe = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "cs.bin" }
    // A non-blank mimeHint wins. Otherwise the MIME type comes from the sanitized extension,
    // ignoring case, so the cs.bin fallback maps to application/octet-stream.
    val mime = mimeHint.ifBlank {
        when {
            safe.endsWith(".png", true) -> "image/png"
            safe.endsWith(".jpg", true) || safe.endsWith(".jpeg", true) -> "image/jpeg"
            safe.endsWith(".gif", true) -> "image/gif"
            safe.endsWith(".webp", true) -> "image/webp"
            safe.endsWith(".txt", true) -> "text/plain"
            else -> "application/octet-stream"
        }
    }
    return try {
        // On Android 10 and later the file is created through MediaStore, so no direct path to
        // external storage is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val values = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safe)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime)
                // IS_PENDING = 1 hides the new row from other apps while the bytes are still being
                // written.
                put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = ctx.contentResolver
            // A null insert means no row was created, and the method reports failure.
            val uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
            values.clear()
            // Setting IS_PENDING back to 0 publishes the finished file. This must come after the
            // stream is closed, which use guarantees.
            values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } else {
            // Before Android 10, the file is written straight into the public Downloads directory,
            // replacing any file with the same name.
            @Suppress("DEPRECATION")
            val dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
            // mkdirs creates the Downloads directory if it is missing. Its result is not checked,
            // so a failure shows up as an exception when the stream opens, which the catch turns
            // into false.
            if (!dir.exists()) dir.mkdirs()
            val f = java.io.File(dir, safe)
            java.io.FileOutputStream(f).use { it.write(bytes) }
            // Asks the media scanner to index the new file so it appears in download and gallery
            // views.
            ctx.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, android.net.Uri.fromFile(f)))
        }
        true
    } catch (_: Throwable) {
        false
    }
}
