package cn.dravebex.rs.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState

// Clipboard copy and the share-sheet confirm action used by the page-level screens.

// Validates the share-sheet input, stores the error text and submits only when there is none.
// A permanent share is submitted with 0 hours.
private fun shareSheetConfirm(
    permanent: Boolean,
    onSubmit: (String, Int) -> Unit,
    peerState: MutableState<String>,
    hoursState: MutableState<String>,
    agreedState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    val peer = peerState.value.trim()
    // Non-numeric or empty hours become 0, which the hours check rejects unless the share is
    // permanent.
    val hours = hoursState.value.toIntOrNull() ?: 0
    // Only the first failing check is reported, and an empty string means the input is valid.
    errorState.value = when {
        peer.isBlank() -> "请填写对方账号"
        !permanent && hours < 1 -> "请填写授权小时数"
        !agreedState.value -> "请先勾选并同意《蓝鲸平台用户协议》"
        else -> ""
    }
    if (errorState.value.isBlank()) onSubmit(peer, if (permanent) 0 else hours)
}

fun copyPlain(ctx: Context, text: String) {
    // Blank text leaves the current clipboard contents untouched.
    if (text.isBlank()) return
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("rs", text))
}
