package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Role

// Invitation sheet: invite code, its QR image, copy buttons and a close control over a dimmed backdrop.
@Composable
fun InviteScreen(dark: Boolean, code: String, onBack: () -> Unit, onToast: (String) -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    val ctx = LocalContext.current
    // A blank code leaves the link empty, so the QR falls back to its placeholder and the link
    // button copies an empty string.
    val link = if (code.isBlank()) "" else RsApi.defaultBase(Role.PERSONAL) + "/login?c=" + code   // 邀请链接指向个人端登录页
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Declared before the sheet so the sheet draws over it; tapping the dimmed area closes the
        // screen through onBack.
        Box(Modifier.fillMaxSize().background(Color(0x94080706)).clickable(onClick = onBack))
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(p.cardBg)
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("我的邀请码", style = h5Text(16.sp, Fw.semibold, p.textPrimary))
                // The close glyph calls the same onBack as the backdrop, so both dismiss paths
                // behave alike.
                Text("×", modifier = Modifier.clickable { onBack() }, style = h5Text(22.sp, color = p.textSecondary))
            }
            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                // A blank link is swapped for a fixed non-empty string, so the QR always has
                // content to encode.
                InviteQr(link.ifBlank { "camel" }, size = 160.dp)
            }
            Text(code, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                style = h5Text(Fs.bodyStrong, Fw.display, p.textPrimary))
            Text("新用户打开链接或填写邀请码后注册，其消费可计入你的推广积分", modifier = Modifier.padding(top = 8.dp),
                style = h5Text(Fs.caption, color = p.textSecondary))
            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons take weight 1f and split the row equally after the 8 dp gap; each
                // copies first, then shows its toast.
                Text("复制邀请码", Modifier.weight(1f).height(42.dp)
                    .border(1.5.dp, p.brand.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                    .clickable { copyPlain(ctx, code); onToast("邀请码已复制") }
                    .padding(vertical = 10.dp), textAlign = TextAlign.Center,
                    style = h5Text(Fs.body, FontWeight.Bold, p.brand))
                Text("复制邀请链接", Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(12.dp)).background(p.brand)
                    .clickable { copyPlain(ctx, link); onToast("邀请链接已复制") }
                    .padding(vertical = 10.dp), textAlign = TextAlign.Center,
                    style = h5Text(Fs.body, Fw.price, p.brandInk))
            }
        }
    }
}
