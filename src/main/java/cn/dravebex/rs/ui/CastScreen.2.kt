package cn.dravebex.rs.ui

import android.content.Context
import android.content.ClipboardManager
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.cast.ChromeHits
import cn.dravebex.rs.cast.DualCast
import cn.dravebex.rs.model.StreamQuality

private fun castChromeLambda1(status: MutableState<String>) = status.value

private fun castChromeLambda4(returnHint: MutableState<Boolean>) = returnHint.value

private fun castChromeLambda5(returnHint: MutableState<Boolean>, v: Boolean) { returnHint.value = v }

private fun castChromeLambda7(streaming: MutableState<Boolean>) = streaming.value

private fun castChromeLambda8(streaming: MutableState<Boolean>, v: Boolean) { streaming.value = v }

private fun castChromeLambda10(expanded: MutableState<Boolean>) = expanded.value

private fun castChromeLambda11(expanded: MutableState<Boolean>, v: Boolean) { expanded.value = v }

private fun castChromeLambda13(showPanel: MutableState<Boolean>) = showPanel.value

private fun castChromeLambda14(showPanel: MutableState<Boolean>, v: Boolean) { showPanel.value = v }

private fun castChromeLambda16(remoteUrl: MutableState<String>) = remoteUrl.value

private fun castChromeLambda19(connecting: MutableState<Boolean>) = connecting.value

private fun castChromeLambda20(connecting: MutableState<Boolean>, v: Boolean) { connecting.value = v }

private fun castChromeLambda22(qualityOpen: MutableState<Boolean>) = qualityOpen.value

private fun castChromeLambda23(qualityOpen: MutableState<Boolean>, v: Boolean) { qualityOpen.value = v }

private fun castChromeLambda25(quality: MutableState<StreamQuality>) = quality.value

private fun castChromeLambda28(url: MutableState<String>) = url.value

private fun castChromeLambda31(scene: MutableState<String>) = scene.value

private fun castChromeLambda34(returnHint: MutableState<Boolean>) = returnHint.value

private fun castChromeLambda35(returnHint: MutableState<Boolean>, v: Boolean) { returnHint.value = v }

private fun castChromeLambda36_0(cast: DualCast, status: MutableState<String>, returnHint: MutableState<Boolean>, cmdError: MutableState<String>, DisposableEffect: DisposableEffectScope): DisposableEffectResult {
    // Every status message is stored in status. One exact message also raises the return hint.
    // Messages containing certain keywords are also copied into cmdError, so one message can
    // update all three states.
    cast.setStatusListener { msg ->
        castChromeLambda2(status, msg)
        if (msg == "已出画") castChromeLambda5(
            returnHint,
            true
        )
        // 下发/发送/失败/清晰度/剪贴板相关的状态也进错误条
        if (
            msg.endsWith("已下发") ||
            msg.contains("已发送") ||
            msg.contains("失败") ||
            msg.contains("清晰度") ||
            msg.contains("剪贴板")
        ) {
            castChromeLambda32(cmdError, msg)
        }
    }
    return DisposableEffect.onDispose { }
}

private fun castChromePasteClipboard(ctx: Context, cast: DualCast, cmdError: MutableState<String>, remoteUrl: MutableState<String>) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Uses only the first clip item, coerced to text and trimmed. A missing clip or item gives an
    // empty string.
    val text = cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString()?.trim().orEmpty()
    // An empty clipboard is reported in cmdError and nothing is sent.
    if (text.isEmpty()) {
        castChromeLambda32(cmdError, "剪贴板是空的")
        return
    }
    cast.paste(text)
    // Cleared only after a paste has been sent.
    castChromeLambda17(remoteUrl, "")
}

private fun castChromeLambda39_10_2_1_0(cast: DualCast, url: MutableState<String>, remoteUrl: MutableState<String>) {
    val u = castChromeLambda28(url).trim()
    // Blank input is ignored, and both fields keep their values.
    if (u.isNotBlank()) {
        cast.paste(u)
        castChromeLambda29(url, "")
        castChromeLambda17(remoteUrl, "")
    }
}

private fun castChromeLambda39_10_24_0_0_0(it: StreamQuality, cast: DualCast, quality: MutableState<StreamQuality>) {
    // Local state is set before the cast is told, so the UI shows the choice even if setQuality
    // fails later.
    castChromeLambda26(quality, it)
    cast.setQuality(it)
}

/**
 * 按 key 记录该控件在窗口中的边界矩形，供命中判定；布局变化时随之更新。
 */
@Composable
private fun Modifier.chromeHit(hits: ChromeHits, key: String): Modifier {
    // Keyed on hits and key, so the entry is removed when the control leaves composition or its
    // key changes. Hit testing then never sees a rect for a control that is gone.
    DisposableEffect(hits, key) {
        onDispose { hits.remove(key) }
    }
    return onGloballyPositioned { c ->
        val b = c.boundsInWindow()
        // Window coordinates. Each layout pass overwrites the earlier rect for this key.
        hits.put(key, RectF(b.left, b.top, b.right, b.bottom))
    }
}

@Composable
private fun Chip(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = Color(0xFFE8C36A),
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xC712141A))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}
