package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AccountScreen(dark: Boolean, ticket: Ticket, api: RsApi, flags: UserFlags, onBack: () -> Unit, onToast: (String) -> Unit, onLogout: () -> Unit) {
    val p = if (dark) DarkPalette else LightPalette
    // hub | nick | mobile | pass
    var page by remember { mutableStateOf("hub") }
    // remember has no keys, so this takes flags.nick only once; later changes to flags do not
    // reset the field.
    var nick by remember { mutableStateOf(flags.nick) }
    var nickPwd by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var emailAddrMasked by remember { mutableStateOf("") }
    var isEmailVerified by remember { mutableStateOf(false) }
    var curPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var newPwd2 by remember { mutableStateOf("") }
    var newMobile by remember { mutableStateOf("") }
    var mobilePwd by remember { mutableStateOf("") }
    var emailPwd by remember { mutableStateOf("") }
    var mobileCode by remember { mutableStateOf("") }
    var newEmail by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var emailCode by remember { mutableStateOf("") }
    var emailPwd2 by remember { mutableStateOf("") }
    var emailPwdRepeat by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val title = when (page) { "nick" -> "修改昵称"; "mobile" -> "更换手机号"; "pass" -> "修改密码"; else -> "账号与安全" }

    // Submits one account change; the reply's retMsg is checked against the action's success set.
    // A successful password change ends the session.
    suspend fun run(action: String, p1: String, p2: String?, pwd: String, success: Set<String>) {
        // Busy is set before the IO call, so a second tap during a pending request returns at once
        // and no duplicate change is sent.
        if (busy) return; busy = true
        // Any exception from the call is caught here and turns into the network error toast rather
        // than reaching the scope.
        val r = withContext(Dispatchers.IO) { runCatching { cn.dravebex.rs.model.Ticket.AccountNKOpt(ticket, action, p1, p2, pwd) } }
        when {
            r.isFailure -> onToast("網絡異常")
            (r.getOrNull()?.retMsg ?: "") in success -> {
                // A successful password change shows no toast and stays on the page; onLogout
                // handles what follows.
                if (action == "pass") onLogout()
                else { onToast("修改成功"); page = "hub" }
            }
            else -> onToast(r.getOrNull()?.retMsg?.takeIf { it.isNotEmpty() } ?: "修改失敗，請重試")
        }
        // All three branches reach this point, so the save button is enabled again after success,
        // failure or error.
        busy = false
    }

    PageScaffold(dark, content = {
        val saveColor = Color(0xFFF97316)
        Column(Modifier.fillMaxSize().background(Color(0xFFF5F5F7)).verticalScroll(rememberScrollState())) {
            // The back arrow leaves the screen only from the hub. On a sub-page it returns to the
            // hub. Save is disabled on the hub and while a request is busy. For "pass", p1 is the
            // current password, p2 the new one and pwd the repeat. Success means retMsg equals
            // "/s" + ticketName + "/", e.g. "/sabc/" for ticket name "abc".
            Navbar("賬號與安全", p, left = { NavEdge(icon = "arrow-left", color = Color(0xFF3B82F6), onClick = { if (page == "hub") onBack() else page = "hub" }) }, right = { NavEdge(text = "保存", color = if (page == "hub") p.accent else saveColor, bold = true, enabled = page != "hub" && !busy, onClick = {
                when (page) {
                    "nick" -> scope.launch { run("nick", nick, null, "", setOf("cg")) }
                    "mobile" -> scope.launch { run("mobile", newMobile, null, mobilePwd, setOf("tomobile")) }
                    "pass" -> scope.launch { run("pass", curPwd, newPwd, newPwd2, setOf("/s${ticket.ticketName}/")) }
                }
            }) },
                center = { Icon("user-alt", 14, p.tubBg); Text(title, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1) })
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                if (page == "hub") {
                    // Rows route by matching their label text, so renaming a label also needs the
                    // matching branch in this click handler.
                    GCard(p) { val rows = listOf(Triple("user-alt", "修改昵稱", "當前：${flags.nick}"), Triple("envelope", "認證郵箱", "未修改郵箱"), Triple("phone-alt", "更換手機號", "新手機接收驗證碼"), Triple("key", "修改密碼", "登錄後可直接修改")); rows.forEachIndexed { i, (ic, m, s) -> GRow(p, ic, m, s = s, last = i == rows.lastIndex, onClick = { when (m) { "修改昵稱" -> page = "nick"; "更換手機號" -> page = "mobile"; "修改密碼" -> page = "pass" } }) } }
                } else {
                    Column(Modifier.padding(horizontal = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        when (page) {
                            "nick" -> {
                                Fld(p, "原始密碼", nickPwd, onValueChange = { nickPwd = it }, mask = true)
                                Fld(p, "新昵稱", nick, { nick = it }, hint = "4–10 位昵稱")
                            }
                            "mobile" -> {
                                // A null mobile shows as empty, and any "✓" in the stored number
                                // is stripped before display.
                                Text("當前認證手機：+852 - ${(flags.mobile ?: "") ?: ""}".replace("✓",""), color = p.sub, fontSize = 12.sp)
                                Fld(p, "登錄密碼", mobilePwd, onValueChange = { mobilePwd = it }, mask = true)
                                Fld(p, "新手機號碼", newMobile, onValueChange = { newMobile = it }, hint = "須為有效手機號", number = true)
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Box(Modifier.weight(1f)) { Fld(p, "訊息驗證碼", mobileCode, { mobileCode = it }, hint = "點按獲取驗證碼") }
                                    Box(Modifier.padding(top = 18.dp).height(38.dp).clip(RoundedCornerShape(10.dp)).background(p.accent).clickable { onToast("驗證碼已發送") }.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) { Text("獲取驗證碼", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                                }
                            }
                            "pass" -> { Fld(p, "原始密碼", curPwd, onValueChange = { curPwd = it }, mask = true); Fld(p, "新的密碼", newPwd, onValueChange = { newPwd = it }, mask = true, hint = "至少 6 位"); Fld(p, "重复新的密碼", newPwd2, onValueChange = { newPwd2 = it }, mask = true); Text("修改密碼後會退出賬號，請重新登錄。", color = p.muted2, fontSize = 10.sp) }
                        }
                    }
                }
            }
        }
    })
}
