/*
 * Draws the app's navigation chrome and a device thumbnail card with Jetpack Compose: a top bar
 * with a logo and an initial-letter avatar, a three-entry bottom tab bar with hand-drawn glyphs,
 * and a phone-framed screenshot card. Each composable picks darkPalette or lightPalette from its
 * dark flag and keeps no state of its own. The selected tab, avatar taps and card taps go back to
 * the caller through the lambda parameters. In the tab bar, one list index drives the label, the
 * glyph and the value passed to onTab, so those three must stay in the same order.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.dravebex.rs.R
import cn.dravebex.rs.model.DeviceItem

// ── 导航 chrome ─────────────────────────────────────────────
@Composable
fun AppTopBar(dark: Boolean, username: String, onMe: () -> Unit) {
    // Every colour below comes from this palette, so a light/dark switch only needs a different
    // dark argument.
    val p = if (dark) darkPalette else lightPalette
    // The background and the 1dp hairline are applied before statusBarsPadding, so they also cover
    // the status-bar inset. The line sits at y = size.height, which is the bar's bottom edge.
    Row(Modifier.fillMaxWidth().background(p.cardBg)
            .drawBehind { val h = 1.dp.toPx(); drawLine(p.border, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = h) }
            .statusBarsPadding().padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // FillHeight scales the logo to the fixed 26dp height and lets its width follow the
        // image's own aspect ratio.
        Image(
            painterResource(if (dark) R.drawable.logo_camel_gold else R.drawable.logo_camel_day),
            "骆驼云", Modifier.height(26.dp), contentScale = ContentScale.FillHeight
        )
        // The weighted spacer takes all leftover width, which pushes the avatar to the right edge.
        Spacer(Modifier.weight(1f))
        // 头像：强调色圆 + 用户名首字
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(p.brand.copy(alpha = 0.22f)).clickable { onMe() },
            contentAlignment = Alignment.Center
        ) {
            // A blank username shows the fallback text instead, and take(1) keeps only the first
            // character. For example, "Alice" shows "A".
            Text((username.ifBlank { "我" }).take(1), style = h5Text(Fs.body, FontWeight.Bold, p.brand))
        }
    }
}

/**
 * The tab index is 0-based: 0, 1 and 2 follow the order of labels, and onTab receives that same
 * index.
 */
@Composable
fun AppTabBar(dark: Boolean, tab: Int, onTab: (Int) -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    val labels = listOf("首页", "云机", "我的")
    // Light mode uses a faint shadow on white, while dark mode uses the palette's tabBg. Both draw
    // a 1dp hairline at y = 0 along the top edge.
    Row(Modifier.fillMaxWidth()
            .then(if (dark) Modifier.background(p.tabBg)
                  else Modifier.shadow(4.dp, ambientColor = Color(0x0A1C1917), spotColor = Color(0x0A1C1917)).background(Color.White))
            .drawBehind { val h = 1.dp.toPx(); drawLine(p.border, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = h) }
            .navigationBarsPadding().padding(bottom = 10.dp),
        verticalAlignment = Alignment.Top) {
        labels.forEachIndexed { i, t ->
            val selected = tab == i
            val c = if (selected) p.brand else p.tabIdle
            // A selected light-mode tab gets 2dp more outer inset on each side and a 14dp radius
            // instead of 12dp, so its tinted background reads as a separate pill.
            Column(Modifier.weight(1f).padding(start = if (!dark && selected) 8.dp else 6.dp, top = if (!dark && selected) 6.dp else 4.dp,
                        end = if (!dark && selected) 8.dp else 6.dp, bottom = if (!dark && selected) 4.dp else 0.dp)
                    .clip(RoundedCornerShape(if (!dark && selected) 14.dp else 12.dp))
                    .background(when {
                        // Dark mode tints the selected tab at alpha 0.12 and light mode at 0.16.
                        // Unselected tabs stay transparent.
                        selected && dark -> p.brand.copy(alpha = 0.12f)
                        selected && !dark -> p.brand.copy(alpha = 0.16f)
                        else -> Color.Transparent
                    })
                    .clickable { onTab(i) }
                    .padding(top = if (!dark && selected) 8.dp else 6.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Passes the same index to TabGlyph, so adding a label means adding a matching
                // case there.
                TabGlyph(i, c)
                Text(t, style = h5Text(Fs.tab, if (selected) FontWeight.Bold else Fw.tab, c, 1.2f))
                // Only dark mode draws the gradient underline, sized to 44% of the tab's width.
                if (selected && dark) {
                    // 选中项底部强调色光条
                    Box(Modifier.padding(top = 4.dp).fillMaxWidth(0.44f).height(2.dp)
                        .background(Brush.horizontalGradient(listOf(Color.Transparent, p.brand, Color.Transparent))))
                }
            }
        }
    }
}

// 首页(房屋)/云机(机座)/我的(头)：22dp 描边字形
@Composable
private fun TabGlyph(index: Int, color: Color) {
    // All coordinates are fractions of the 22dp canvas, so each glyph scales with the canvas size.
    Canvas(Modifier.size(22.dp)) {
        // One 1.5dp stroke with round caps and joins is shared by all three glyphs, so each is an
        // outline only.
        val sw = 1.5.dp.toPx(); val st = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (index) {
            // Draws a closed house outline. On a 22-unit square, the eaves are at (3.7, 10.3), the
            // peak at (11, 3.7) and the base corners at y = 18.3.
            0 -> { val p = Path().apply { moveTo(size.width * 0.17f, size.height * 0.47f); lineTo(size.width * 0.50f, size.height * 0.17f); lineTo(size.width * 0.83f, size.height * 0.47f); lineTo(size.width * 0.83f, size.height * 0.83f); lineTo(size.width * 0.17f, size.height * 0.83f); close() }
                   drawPath(p, color, style = st) }
            // Draws a portrait rounded rectangle, 42% wide and 79% tall, centred horizontally as a
            // handset outline.
            1 -> { drawRoundRect(color, Offset(size.width * 0.29f, size.height * 0.10f),
                       Size(size.width * 0.42f, size.height * 0.79f), CornerRadius(4.dp.toPx(), 4.dp.toPx()), style = st) }
            else -> { drawCircle(color, size.minDimension * 0.11f, Offset(size.width * 0.50f, size.height * 0.33f), style = st)
                      // The head is a circle of radius 0.11 × the canvas's smaller side. Below it,
                      // a quadratic curve from 27% to 73% of the width, bending toward the control
                      // point at mid-height, forms the shoulders.
                      val p = Path().apply { moveTo(size.width * 0.27f, size.height * 0.77f); quadraticBezierTo(size.width * 0.50f, size.height * 0.50f, size.width * 0.73f, size.height * 0.77f) }
                      drawPath(p, color, style = st) }
        }
    }
}

// ── 组件：带手机边框的设备截屏缩略图 ───────────────────────
@Composable
fun DeviceCard(dark: Boolean, device: DeviceItem, compact: Boolean, onOpen: () -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    // daysLeft can return null. The elvis operator turns null into 99, so an unknown expiry never
    // counts as soon. The range 0..7 is inclusive: 7 days left shows the warning, but a negative
    // value, or 8 days, does not.
    val d = daysLeft(device.expire)
    val expirySoon = (d ?: 99) in 0..7
    Column(Modifier.clickable { onOpen() }, horizontalAlignment = Alignment.CenterHorizontally) {
        // 手机壳：比例 9:16 / 圆角 16
        Box(Modifier.fillMaxWidth().aspectRatio(9f / 16f).clip(RoundedCornerShape(16.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF3A3530), Color(0xFF1A1714), Color(0xFF0E0C0A))))
                .padding(6.dp),
            contentAlignment = Alignment.TopStart) {
            // The inner corner of 11dp sits inside the 6dp bezel of the 16dp outer frame, so the
            // screenshot follows the frame's curve.
            DeviceShot(dark, device.id, Modifier.fillMaxSize().clip(RoundedCornerShape(11.dp)))
            // 刘海
            Box(Modifier.align(Alignment.TopCenter).padding(top = 4.dp).width(28.dp).height(7.dp)
                .clip(RoundedCornerShape(99.dp)).background(Color(0xFF0A0B0C)))
            // 顶角状态标签（叠加）
            Row(Modifier.align(Alignment.TopStart).padding(8.dp)
                .clip(RoundedCornerShape(99.dp)).background(Color.Black.copy(alpha = 0.55f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The status dot uses the palette's warn colour near expiry and a fixed teal
                // otherwise, matching the label text beside it.
                Box(Modifier.size(5.dp).clip(CircleShape)
                    .background(if (expirySoon) p.warn else Color(0xFF00E5C8)))
                Spacer(Modifier.width(4.dp))
                // Near expiry the badge shows expireLabel's text; otherwise it shows the fixed
                // online label.
                Text(if (expirySoon) expireLabel(device.expire) else "在线",
                    style = h5Text(9.sp, FontWeight.Bold, Color.White, 1.0f))
            }
        }
        // 卡片标题区在下方，距卡片 8dp
        Text(displayName(device), modifier = Modifier.padding(top = 8.dp),
            style = h5Text(if (compact) Fs.tab else Fs.body, FontWeight(650),
                p.textPrimary, 1.2f),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
