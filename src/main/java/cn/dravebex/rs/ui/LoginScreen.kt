/*
 * Renders the sign-in screen for the four modes it handles: password login, SMS login,
 * registration and password reset. The current mode and every field value live in saveable state
 * and survive configuration changes. Each recomposition resolves the stored mode string to an
 * AuthMode. That value then picks the input rows in the card, the button label, which callback the
 * button fires, and the footer links. All fields are shared across modes, so text typed in one
 * mode stays after switching. AuthRow draws each input line.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.R
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Role

/**
 * Does no network work itself. It passes the raw field values to the caller's callbacks, shows
 * `error` only when it is not blank, and uses `loading` only to change the button label.
 */
@Composable
fun LoginScreen(
    dark: Boolean,
    loading: Boolean,
    error: String,
    stub: String,
    onLogin: (Role, String, String, String, Boolean, Boolean) -> Unit,
    onSmsLogin: (String, String, String, Boolean) -> Unit,
    onRegister: (String, String, String, String, String, Boolean) -> Unit,
    onForget: (String, String, String, String) -> Unit,
    onSendSms: (String, String, String) -> Unit,
    onLegal: (Boolean) -> Unit,
) {
    // Holds the AuthMode name as a plain String, which rememberSaveable can store directly. The
    // footer links change mode by assigning these names.
    var mode by rememberSaveable { mutableStateOf("PASS") }
    // Computed on every recomposition. It is passed as the first argument to every submit callback
    // and to every onSendSms call.
    val base = RsApi.defaultBase(Role.PERSONAL)
    var account by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // One code field serves register, reset and SMS login. A code typed for one purpose is still
    // filled in after switching modes.
    var code by rememberSaveable { mutableStateOf("") }
    var nick by rememberSaveable { mutableStateOf("") }
    // Both checkboxes start checked. `agreed` goes to login, SMS login and register, but not to
    // onForget.
    var agreed by rememberSaveable { mutableStateOf(true) }
    var remember by rememberSaveable { mutableStateOf(true) }
    // Falls back to PASS if the saved string is not a valid AuthMode name. For example, "SMS"
    // resolves to AuthMode.SMS and any other unknown name gives PASS.
    val m = runCatching { AuthMode.valueOf(mode) }.getOrDefault(AuthMode.PASS)
    val text = Color(if (dark) 0xFF8B94A3 else 0xFFA89880)
    val accent = if (dark) 0xFFE8A33D else 0xFFE8871E
    // `loading` affects only the two login modes. With loading true in REGISTER the label is still
    // "注册", but in PASS or SMS it becomes "登录中".
    val actionText = when (m) {
        AuthMode.REGISTER -> "注册"
        AuthMode.FORGET -> "重置"
        else -> if (loading) "登录中" else "登录"
    }
    Box(Modifier.fillMaxSize().background(Color(if (dark) 0xFF0B0E14 else 0xFFFDF9F3))) {
        Image(painterResource(if (dark) R.drawable.login_night else R.drawable.login_day), null, Modifier.fillMaxSize(), alignment = Alignment.BottomCenter, contentScale = ContentScale.Crop)
        // Fades the top of the picture toward the page colour. The overlay starts at alpha 0x4D
        // (about 30%) and is fully transparent from 38% of the height down.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color(if (dark) 0x4D0B0E14 else 0x4DFDF9F3), 0.38f to Color.Transparent)))
        // Draws a thin rounded frame inset 10dp from the screen edges on top of the background. It
        // has no content.
        Box(Modifier.fillMaxSize().padding(10.dp).border(1.dp, Color(if (dark) 0x59E8A33D else 0x38E8871E), RoundedCornerShape(28.dp)))
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Current keyboard height in pixels. Reading it here makes the layout recompose as the
            // keyboard opens or closes.
            val keyboardInset = WindowInsets.ime.getBottom(LocalDensity.current)
            // The logo's top edge sits at 20% of the available height minus 40dp. At maxHeight
            // 800dp that is 120dp. Its width is 62% of the screen, capped at 220dp.
            Image(painterResource(if (dark) R.drawable.logo_camel_gold else R.drawable.logo_camel_day), "示例应用", Modifier.align(Alignment.TopCenter).offset(y = maxHeight * 0.2f - 40.dp).widthIn(max = 220.dp).fillMaxWidth(0.62f), contentScale = ContentScale.FillWidth)
            // Centres the form and shifts it up by half the keyboard height. A 600 px keyboard
            // moves it 300 px, which keeps the centred card above the keyboard. Vertical scrolling
            // covers the case where the form still does not fit.
            Column(
                Modifier
                    .align(Alignment.Center)
                    .offset { IntOffset(0, -keyboardInset / 2) }
                    .fillMaxWidth()
                    .widthIn(max = 360.dp)
                    .padding(horizontal = 28.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The rounded card holding the input rows. Each AuthRow draws its own divider
                // underneath.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (dark) Color(0xB81C1E24) else Color.White)
                        .border(1.dp, if (dark) Color(0x0FFFFFFF) else Color(0xFFE8E3DA), RoundedCornerShape(18.dp)),
                ) {
                    // Mode decides which rows appear. The same `account`, `password` and `code`
                    // state backs the matching rows in every mode.
                    when (m) {
                        AuthMode.REGISTER -> {
                            AuthRow(dark, Glyph.Phone, "手机号", account, false, null) { account = it }
                            AuthRow(dark, Glyph.Code, "验证码", code, false, {
                                // Requests a code with purpose "register" for whatever is in
                                // `account`. The number is not checked on this screen.
                                Text("获取验证码", Modifier.clickable { onSendSms(base, account, "register") }, style = h5Text(Fs.body, color = Color(accent)))
                            }) { code = it }
                            AuthRow(dark, Glyph.Lock, "密码", password, true, null) { password = it }
                            AuthRow(dark, Glyph.User, "昵称（可选）", nick, false, null) { nick = it }
                        }
                        AuthMode.FORGET -> {
                            AuthRow(dark, Glyph.Phone, "手机号", account, false, null) { account = it }
                            AuthRow(dark, Glyph.Code, "验证码", code, false, {
                                // Same request as in REGISTER, but with purpose "forget".
                                Text("获取验证码", Modifier.clickable { onSendSms(base, account, "forget") }, style = h5Text(Fs.body, color = Color(accent)))
                            }) { code = it }
                            AuthRow(dark, Glyph.Lock, "新密码", password, true, null) { password = it }
                        }
                        AuthMode.PASS -> {
                            // Password login accepts a username or a phone number in the same
                            // `account` field.
                            AuthRow(dark, Glyph.User, "用户名/手机号", account, false, null) { account = it }
                            AuthRow(dark, Glyph.Lock, "密码", password, true, null) { password = it }
                        }
                        AuthMode.SMS -> {
                            AuthRow(dark, Glyph.User, "手机号", account, false, null) { account = it }
                            AuthRow(dark, Glyph.Code, "验证码", code, false, {
                                // Uses purpose "login". The caller tells the three uses apart only
                                // by this string.
                                Text("获取验证码", Modifier.clickable { onSendSms(base, account, "login") }, style = h5Text(Fs.body, color = Color(accent)))
                            }) { code = it }
                        }
                    }
                }
                // Shown under the card in every mode, whichever action produced it.
                if (error.isNotBlank()) Text(error, Modifier.padding(top = 12.dp), style = h5Text(Fs.body, color = Color(0xFFFF6B7A)))
                // Dispatches on the resolved mode. Each branch hands over the current state values
                // unchanged. Empty fields and an unchecked agreement box are left for the
                // callbacks to deal with.
                BrandGo(actionText, dark, Modifier.fillMaxWidth().padding(top = 22.dp), {
                    when (m) {
                        AuthMode.REGISTER -> onRegister(base, account, password, nick, code, agreed)
                        AuthMode.FORGET -> onForget(base, account, password, code)
                        // Password login always passes Role.PERSONAL. It is the only callback that
                        // also gets the remember-login flag.
                        AuthMode.PASS -> onLogin(Role.PERSONAL, base, account, password, agreed, remember)
                        AuthMode.SMS -> onSmsLogin(base, account, code, agreed)
                    }
                })
                // Both login modes show the agreement and remember-login toggles, plus links to
                // the other modes. Register and reset get the smaller footer in the else branch.
                if (m == AuthMode.PASS || m == AuthMode.SMS) {
                    Row(Modifier.padding(top = 18.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            GoldCheck(agreed, onToggle = { agreed = !agreed }); Spacer(Modifier.width(8.dp))
                            Text("同意", style = h5Text(Fs.mini, color = text))
                            Text("《用户协议》", Modifier.clickable { onLegal(false) }, style = h5Text(Fs.mini, color = Color(accent)))
                            Text("与", style = h5Text(Fs.mini, color = text))
                            Text("《隐私政策》", Modifier.clickable { onLegal(true) }, style = h5Text(Fs.mini, color = Color(accent)))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            GoldCheck(remember, onToggle = { remember = !remember }); Spacer(Modifier.width(6.dp))
                            Text("记住登录", style = h5Text(Fs.mini, color = text))
                        }
                    }
                    Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        // Switches between the two login modes. The label names the mode it
                        // switches to, not the current one.
                        Text(if (m == AuthMode.SMS) "密码登录" else "短信登录", Modifier.clickable { mode = if (m == AuthMode.SMS) "PASS" else "SMS" }, style = h5Text(Fs.body, color = Color(accent)))
                        Text("找回密码", Modifier.clickable { mode = "FORGET" }, style = h5Text(Fs.body, color = Color(accent)))
                        Text("注册", Modifier.clickable { mode = "REGISTER" }, style = h5Text(Fs.body, color = Color(accent)))
                    }
                } else {
                    // Only registration shows the agreement checkbox in this branch. Reset has no
                    // agreement row and goes straight to the return link.
                    if (m == AuthMode.REGISTER) Row(Modifier.padding(top = 18.dp).fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        GoldCheck(agreed, onToggle = { agreed = !agreed })
                        Spacer(Modifier.width(8.dp)); Text("同意", style = h5Text(Fs.caption, color = text))
                        Text("《用户协议》", Modifier.clickable { onLegal(false) }, style = h5Text(Fs.caption, color = Color(accent)))
                        Text("与", style = h5Text(Fs.caption, color = text))
                        Text("《隐私政策》", Modifier.clickable { onLegal(true) }, style = h5Text(Fs.caption, color = Color(accent)))
                    }
                    // Returns to password login. The typed phone number and password stay in the
                    // shared fields.
                    Text("返回登录", Modifier.padding(top = 16.dp).clickable { mode = "PASS" }, style = h5Text(Fs.body, color = Color(accent)))
                }
            }
        }
    }
}

/**
 * One input line: an icon, a single-line text field that fills the remaining width, and an
 * optional trailing element. A 1dp divider sits below the line.
 */
@Composable
private fun AuthRow(dark: Boolean, glyph: Glyph, hint: String, value: String, password: Boolean, trailing: (@Composable () -> Unit)?, onChange: (String) -> Unit) {
    val textColor = Color(if (dark) 0xFFF5F1EA else 0xFF1C1917)
    val hintColor = Color(if (dark) 0xFF8B94A3 else 0xFFA89880)
    Column {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            AuthGlyph(glyph, dark)
            Spacer(Modifier.size(12.dp))
            // The hint is drawn inside the decoration box only while `value` is empty, with the
            // real text layer `inner()` drawn on top. The field is controlled, so every keystroke
            // goes through onChange back to the caller's state. With `password` true, characters
            // are masked when displayed while `value` keeps the plain text.
            BasicTextField(value, onChange, Modifier.weight(1f), textStyle = h5Text(Fs.bodyStrong, color = textColor), cursorBrush = SolidColor(Color(0xFFE8A33D)), visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None, singleLine = true, decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) { if (value.isEmpty()) Text(hint, style = h5Text(Fs.bodyStrong, color = hintColor)); inner() }
            })
            // Appears after the text field; the send-code link uses this slot.
            trailing?.invoke()
        }
        // Divider between rows, drawn under every row including the last one in the card.
        Box(Modifier.fillMaxWidth().height(1.dp).background(if (dark) Color(0x0FFFFFFF) else Color(0xFFEFEAE2)))
    }
}
