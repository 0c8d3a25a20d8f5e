package cn.dravebex.rs.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(
    dark: Boolean,
    title: String,
    topPadding: PaddingValues,
    flags: UserFlags,
    api: RsApi,
    ticket: Ticket,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    val palette = LocalRsPalette.current
    val context = LocalContext.current
    // Coroutines launched here are tied to this composable and are cancelled when it leaves
    // composition. They run on the UI thread, so the toasts and state writes inside them are safe
    // to make directly.
    val scope = rememberCoroutineScope()
    // 各子页的提示统一走 Toast
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    // hub = 我的账号主页；nick / pass / mobile 为子页（一个页面 + 内部模式切换）
    var mode by remember { mutableStateOf("hub") }

    // 昵称：hub 头像与昵称行、改昵称子页共用
    var nick by remember { mutableStateOf(flags.nickname ?: "") }
    // `remember` reads `flags.nickname` only on first composition. This effect copies it again
    // whenever a different `flags` arrives, which also overwrites any unsaved text in the nickname
    // field.
    LaunchedEffect(flags) { nick = flags.nickname ?: "" }

    // 改密码子页
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // true 时用短信验证码代替旧密码
    var oldPasswordMode by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // 验证码发往的手机号，空表示还没获取过
    var codeMobile by remember { mutableStateOf("") }
    var codeSending by remember { mutableStateOf(false) }

    // 更换手机号子页
    var newPhone by remember { mutableStateOf("") }
    var newCode by remember { mutableStateOf("") }
    var newCodeMobile by remember { mutableStateOf("") }
    var newCodeSending by remember { mutableStateOf(false) }
    var oldCode by remember { mutableStateOf("") }
    // true 时用旧号短信代替当前登录密码
    var oldPhonePasswordMode by remember { mutableStateOf(false) }
    var newBindPhone by remember { mutableStateOf("") }
    var newBindPhoneMobile by remember { mutableStateOf("") }
    var newBindPhoneSending by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .padding(topPadding)
                .fillMaxSize()
                .background(palette.pageBg),
        ) {
            // 主页的返回交给上层，子页返回主页
            SubBar(dark, title, if (mode == "hub") onBack else ({ mode = "hub" }))
            if (mode == "hub") {
                // 主页：账号卡 + 昵称入口 + 改密码 + 改手机号 + 退出
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    // 头像取昵称首字，昵称为空时显示「我」
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .h5Card(palette)
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(Color(0xF0FFFFFF)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Blank nicknames, including whitespace-only ones, fall back to "我".
                            // Only the first character is shown.
                            val avatar = nick.ifBlank { "我" }
                            Text(avatar.take(1), style = h5Text(Fs.bodyStrong, Fw.title, palette.brand))
                        }
                        Column(Modifier.padding(start = 14.dp)) {
                            // A blank result from `maskPhone` is shown as "未绑定".
                            Text(
                                maskPhone(flags.mobile).ifBlank { "未绑定" },
                                style = h5Text(Fs.title, Fw.title, palette.textPrimary),
                            )
                            Text(
                                nick.ifBlank { "未设置昵称" },
                                style = h5Text(Fs.body, color = palette.textSecondary),
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    AccEntry(palette, "修改昵称") { mode = "nick" }
                    Spacer(Modifier.height(16.dp))
                    AccEntry(palette, "修改密码") { mode = "pass" }
                    Spacer(Modifier.height(16.dp))
                    AccEntry(palette, "更换手机号") { mode = "mobile" }
                    // 退出登录（文本按钮）
                    Text(
                        "退出登录",
                        style = h5Text(Fs.body, FontWeight(650), Color(0xFFD4784A)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 40.dp)
                            .clickable(onClick = onLogout)
                            .padding(8.dp),
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // 改昵称 / 密码 / 手机号 子页
                Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Column(
                        modifier = Modifier
                            .h5Card(palette)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // `else` covers "mobile", the only other mode the entries set.
                        when (mode) {
                            "nick" -> {
                                Text("昵称", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                FormField(
                                    dark,
                                    "留空则显示打码手机号",
                                    nick,
                                    { nick = it },
                                )
                                MetalButton("保存", dark, Modifier.fillMaxWidth().padding(top = 4.dp), height = 52.dp) {
                                    scope.launch {
                                        // 空昵称也照传，用来清掉服务端昵称
                                        val r = api.setNick(ticket.tid, ticket.password, nick, openId = openId(ticket.tid))
                                        // Only success returns to the hub. On failure the typed
                                        // nickname stays in the field for another try.
                                        if (r.isSuccess) {
                                            toast("昵称已保存")
                                            mode = "hub"
                                        }
                                        else toast(r.message ?: "保存失败")
                                    }
                                }
                            }
                            "pass" -> {
                                // 改密码：旧密码 / 短信验证码二选一，下方切换条互切
                                if (!oldPasswordMode) {
                                    Text("旧密码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                    FormField(dark, "当前密码", oldPassword, { oldPassword = it }, secret = true)
                                } else {
                                    Text("短信验证码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                        Box(Modifier.weight(1f)) {
                                            FormField(dark, "6 位验证码", code, { code = it })
                                        }
                                        Text(
                                            "获取验证码",
                                            style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                            modifier = Modifier
                                                .padding(start = 8.dp)
                                                .clickable {
                                                    // A code cannot be requested without a bound number.
                                                    // The prompt replaces the send and leaves
                                                    // `codeSending` untouched.
                                                    val mobile = flags.mobile
                                                    if (mobile.isNullOrBlank()) {
                                                        toast("账号未绑定手机号，无法获取验证码")
                                                        return@clickable
                                                    }
                                                    // This flag blocks a second send while one is in
                                                    // flight. It is cleared in `finally`, so a thrown
                                                    // send does not leave the link dead.
                                                    if (codeSending) return@clickable
                                                    codeSending = true
                                                    scope.launch {
                                                        try {
                                                            // All three send links pass the same second argument
                                                            // and ticket id; only the target number differs.
                                                            val r = api.sendOtp(mobile, 1, ticket.tid)
                                                            // A null or false `data` is treated as a failed
                                                            // send. `codeMobile` stays unchanged, so an earlier
                                                            // successful send still counts.
                                                            if (r.data == true) {
                                                                codeMobile = mobile
                                                                val msg = r.msg?.takeIf { it.isNotBlank() } ?: "验证码已发送"
                                                                toast(msg)
                                                            } else {
                                                                toast(r.msg?.takeIf { it.isNotBlank() } ?: "发送失败")
                                                            }
                                                        } finally {
                                                            codeSending = false
                                                        }
                                                    }
                                                },
                                        )
                                    }
                                }
                                Text("新密码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                FormField(dark, "至少 4 位", newPassword, { newPassword = it }, secret = true)
                                Text("确认新密码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                FormField(dark, "再输入一次", confirmPassword, { confirmPassword = it }, secret = true)
                                // Switching modes clears neither input. Both values are kept, and
                                // submit reads only the one for the active mode.
                                val toggle = if (oldPasswordMode) "改用旧密码验证" else "没有旧密码，用短信验证"
                                Text(toggle, style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                    modifier = Modifier.clickable { oldPasswordMode = !oldPasswordMode })
                                MetalButton("修改并重新登录", dark, Modifier.fillMaxWidth(), height = 52.dp) {
                                    // The length check uses the trimmed text, but the untrimmed
                                    // `newPassword` is what gets sent. So "  ab  " is rejected (2
                                    // characters), while " abcd " passes and is submitted with its
                                    // spaces.
                                    if (newPassword.trim().length < 4) {
                                        toast("新密码至少 4 位"); return@MetalButton
                                    }
                                    // This comparison is exact and untrimmed, so a difference of
                                    // only a trailing space counts as a mismatch.
                                    if (newPassword != confirmPassword) {
                                        toast("两次新密码不一致"); return@MetalButton
                                    }
                                    // 两种方式各传一个口令：旧密码或短信验证码
                                    val old: String?
                                    val vcode: String?
                                    if (!oldPasswordMode) {
                                        // The old password is trimmed before sending. Blank input
                                        // stops here with a prompt.
                                        old = oldPassword.trim().takeIf { it.isNotEmpty() }
                                            ?: run { toast("请输入旧密码"); return@MetalButton }
                                        vcode = null
                                    } else {
                                        // `codeMobile` is set only after a successful send, so a
                                        // blank value means no code has gone out yet in this
                                        // screen's lifetime. A typed code is refused until then.
                                        if (codeMobile.isBlank()) { toast("请先获取验证码"); return@MetalButton }
                                        // Any code of 4 or more characters is accepted, with no
                                        // upper bound and no digit check. The "6 位" hint is not
                                        // enforced.
                                        vcode = code.trim().takeIf { it.length >= 4 }
                                            ?: run { toast("请输入验证码"); return@MetalButton }
                                        old = null
                                    }
                                    // `runCatching` turns a thrown request into a toast with the
                                    // exception message. An unsuccessful result instead shows the
                                    // server message, or a fallback.
                                    scope.launch {
                                        runCatching {
                                            api.modifyPassword(
                                                newPwd = newPassword, otpCode = vcode,
                                                password = old, openId = openId(ticket.tid))
                                        }
                                            .onFailure {
                                                toast("密码提交异常: ${it.message}")
                                            }
                                            .onSuccess { if (it.isSuccess) {
                                                // 改密成功后重新登录
                                                toast("密码已修改，请重新登录")
                                                // After a successful change the screen does not go
                                                // back to the hub. Logout is handed to the caller.
                                                onLogout()
                                            } else {
                                                toast(it.message ?: "修改失败")
                                            } }
                                    }
                                }
                            }
                            else -> {
                                // 更换手机号：新手机号 + 验证码，再用当前登录密码或旧号短信二选一确认
                                Text("新手机号", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                FormField(dark, "11 位手机号", newPhone, { newPhone = it })
                                Text("验证码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                    Box(Modifier.weight(1f)) {
                                        FormField(dark, "6 位验证码", newCode, { newCode = it })
                                    }
                                    Text(
                                        "获取验证码",
                                        style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                        modifier = Modifier
                                            .padding(start = 8.dp)
                                            .clickable {
                                                // Only the trimmed length is checked, so any 11
                                                // characters pass, digits or not. The same rule is
                                                // repeated at submit.
                                                val mobile = newPhone.trim().takeIf { it.length == 11 }
                                                    ?: run { toast("请输入 11 位新手机号"); return@clickable }
                                                // Separate in-flight flags let the new-number and
                                                // old-number sends run independently.
                                                if (newCodeSending) return@clickable
                                                newCodeSending = true
                                                scope.launch {
                                                    try {
                                                        val r = api.sendOtp(mobile, 1, ticket.tid)
                                                        if (r.data == true) {
                                                            newCodeMobile = mobile
                                                            val msg = r.msg?.takeIf { it.isNotBlank() } ?: "验证码已发送"
                                                            toast(msg)
                                                        } else {
                                                            toast(r.msg?.takeIf { it.isNotBlank() } ?: "发送失败")
                                                        }
                                                    } finally {
                                                        newCodeSending = false
                                                    }
                                                }
                                            },
                                    )
                                }
                                if (!oldPhonePasswordMode) {
                                    Text("旧密码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                    FormField(dark, "当前登录密码", oldCode, { oldCode = it }, secret = true)
                                } else {
                                    Text("旧号验证码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                        Box(Modifier.weight(1f)) {
                                            FormField(dark, "发到当前绑定号", newBindPhone, { newBindPhone = it })
                                        }
                                        Text(
                                            "发到当前号",
                                            style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                            modifier = Modifier
                                                .padding(start = 8.dp)
                                                .clickable {
                                                    // The old-number code goes to the currently bound
                                                    // `flags.mobile`, not to the number typed above.
                                                    val mobile = flags.mobile
                                                    if (mobile.isNullOrBlank()) {
                                                        toast("账号未绑定手机号，无法发送")
                                                        return@clickable
                                                    }
                                                    if (newBindPhoneSending) return@clickable
                                                    newBindPhoneSending = true
                                                    scope.launch {
                                                        try {
                                                            val r = api.sendOtp(mobile, 1, ticket.tid)
                                                            if (r.data == true) {
                                                                newBindPhoneMobile = mobile
                                                                val msg = r.msg?.takeIf { it.isNotBlank() } ?: "验证码已发送"
                                                                toast(msg)
                                                            } else {
                                                                toast(r.msg?.takeIf { it.isNotBlank() } ?: "发送失败")
                                                            }
                                                        } finally {
                                                            newBindPhoneSending = false
                                                        }
                                                    }
                                                },
                                        )
                                    }
                                }
                                val togglePhone = if (oldPhonePasswordMode) "改用旧密码确认" else "没有旧密码，用旧号短信"
                                Text(togglePhone, style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                    modifier = Modifier.clickable { oldPhonePasswordMode = !oldPhonePasswordMode })
                                MetalButton("更换", dark, Modifier.fillMaxWidth(), height = 52.dp) {
                                    // The number is re-checked at submit because the field may
                                    // have changed since the code was fetched.
                                    val mobile = newPhone.trim().takeIf { it.length == 11 }
                                        ?: run { toast("请输入 11 位新手机号"); return@MetalButton }
                                    // Same minimum of 4 characters as the password code, with no
                                    // upper bound.
                                    val vcode = newCode.trim().takeIf { it.length >= 4 }
                                        ?: run { toast("请输入验证码"); return@MetalButton }
                                    // The new-number code counts only if it was sent to exactly
                                    // the number now in the field. If a code went to one number
                                    // and the field was then edited to another, submission stops
                                    // here until a fresh code is fetched for the new number.
                                    if (newCodeMobile != mobile) {
                                        toast("请重新获取发给 $mobile 的验证码"); return@MetalButton
                                    }
                                    // 两种验证方式各自只传一个口令（password / oldCode 必填其一）
                                    val passwordForUrl: String?
                                    val oldCodeForUrl: String?
                                    if (!oldPhonePasswordMode) {
                                        // The current login password is trimmed, and blank input
                                        // stops submission.
                                        passwordForUrl = oldCode.trim().takeIf { it.isNotEmpty() }
                                            ?: run { toast("请输入当前登录密码"); return@MetalButton }
                                        oldCodeForUrl = null
                                    } else {
                                        // The old-number code must have been requested first. Only
                                        // whether a send succeeded is checked, not which number it
                                        // went to.
                                        if (newBindPhoneMobile.isBlank()) { toast("请先获取旧号验证码"); return@MetalButton }
                                        val oldVcode = newBindPhone.trim().takeIf { it.length >= 4 }
                                            ?: run { toast("请输入旧号验证码"); return@MetalButton }
                                        passwordForUrl = null
                                        oldCodeForUrl = oldVcode
                                    }
                                    // A thrown request reports "更换异常" with the exception message.
                                    // It does not leave the sub-page.
                                    scope.launch {
                                        runCatching {
                                            // Changing the phone number uses the same call with
                                            // `newPwd` set to null. Exactly one of `password` and
                                            // `oldCode` is non-null, chosen by the mode toggle.
                                            api.modifyPassword(
                                                newPwd = null, newMobile = mobile, otpCode = vcode,
                                                password = passwordForUrl, oldCode = oldCodeForUrl,
                                                openId = openId(ticket.tid))
                                        }.onFailure {
                                            toast("更换异常: ${it.message}")
                                        }.onSuccess { if (it.isSuccess) {
                                            toast("手机号已更换")
                                            // `flags` is not updated here, so the hub keeps
                                            // showing the number it was given until the caller
                                            // supplies new flags. The sub-page fields are also not
                                            // cleared on return.
                                            mode = "hub"
                                        } else {
                                            toast(it.message ?: "更换失败")
                                        } }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
