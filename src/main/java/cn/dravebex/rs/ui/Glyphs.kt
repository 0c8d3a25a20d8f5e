/*
 * Shared look-and-feel building blocks: a gradient brush, several rounded buttons, a
 * payment-channel chip, a checkbox, a scalable brand mark and small outlined icons drawn on
 * Canvas. Buttons choose colors from a dark flag and get text styles from h5Text. MetalButton and
 * CheckoutGo both fill from metalBrush. The icon composables wrap a sized Canvas and delegate to
 * the private drawMe or drawQuick, which place shapes at fractions of the canvas size, so one
 * drawing fits any box the caller gives it. Glyph cases without a branch get a fallback square in
 * drawMe and nothing at all in drawQuick and AuthGlyph.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cn.dravebex.rs.R

// 金属质感渐变
fun metalBrush(dark: Boolean): Brush = if (dark) {
    // No start or end is passed, so the gradient uses the Compose defaults and runs diagonally
    // from the top-left to the bottom-right of whatever it fills. Dark mode uses four stops and
    // light mode three.
    Brush.linearGradient(
        colors = listOf(Color(0xFFFFE98A), Color(0xFFFFD75E), Color(0xFFE8A33D), Color(0xFFC2782A)),
    )
} else {
    Brush.linearGradient(
        colors = listOf(Color(0xFFFFAD33), Color(0xFFFF8A00), Color(0xFFE67300)),
    )
}

/**
 * Modifier order matters here. Shadow comes before clip so the shadow is not clipped away, and
 * clip comes before background and clickable so the fill and the ripple follow the pill. A 999dp
 * radius is more than half the 54dp height, so both ends render as full semicircles.
 */
@Composable
fun BrandGo(label: String, dark: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // 流光金实心按钮
    val bg = Color(if (dark) 0xFFE8A33D else 0xFFE8871E)
    val fg = if (dark) Color(0xFF1A1408) else Color.White
    Box(
        modifier
            .height(54.dp)
            .shadow(10.dp, RoundedCornerShape(999.dp), ambientColor = bg.copy(alpha = 0.35f), spotColor = Color.Black.copy(alpha = 0.3f))
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // copy keeps everything h5Text returns and only adds wide letter spacing for the brand
        // label.
        Text(label, style = h5Text(Fs.title, Fw.semibold, fg, 1f).copy(letterSpacing = 0.12.em))
    }
}

// 结算主按钮
@Composable
fun CheckoutGo(label: String, dark: Boolean, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val fg = Color(if (dark) 0xFF1A120B else 0xFFC2782A)
    // Clip is applied first so the background, the border and the ripple all follow the 14dp
    // corners.
    val base = modifier
        .height(50.dp)
        .clip(RoundedCornerShape(14.dp))
        .then(if (dark) Modifier.background(metalBrush(true)) else Modifier.background(Color(0xFFFFF3B0)).border(1.dp, Color(0xFFFCD34D), RoundedCornerShape(14.dp)))
        .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
        .clickable(enabled = enabled, onClick = onClick)
    Box(base, contentAlignment = Alignment.Center) {
        Text(label, style = h5Text(16.sp, Fw.title, fg, 1f))
    }
}

/** 支付通道芯片（图标 + 名称） */
@Composable
fun PayChip(label: String, wepay: Boolean, on: Boolean, dark: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Only two channels are distinguished: any chip with wepay false gets the blue accent and the
    // other drawable.
    val accent = if (wepay) Color(0xFF07C160) else Color(0xFF1677FF)
    val fg = Color(if (dark) 0xFFF5F0E8 else 0xFF1A1408)
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (on) accent.copy(alpha = if (dark) 0.16f else 0.10f) else Color.Transparent)
            .border(if (on) 1.5.dp else 1.dp, if (on) accent else if (dark) Color(0x14FFFFFF) else Color(0xFFE8E3DA), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the label Text next to it already carries the
        // meaning.
        Image(painterResource(if (wepay) R.drawable.pay_wechat else R.drawable.pay_alipay), contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, style = h5Text(Fs.body, if (on) Fw.semibold else Fw.regular, fg))
    }
}

/**
 * The pill flag switches three things together: the corner radius (999dp instead of 14dp), the
 * font size and the letter spacing. The height parameter overrides the 50dp default.
 */
@Composable
fun MetalButton(label: String, dark: Boolean, modifier: Modifier = Modifier, pill: Boolean = false, height: Dp = 50.dp, onClick: () -> Unit) {
    val fg = if (dark) Color(0xFF1A120B) else Color.White
    Box(
        modifier
            .height(height)
            .clip(RoundedCornerShape(if (pill) 999.dp else 14.dp))
            .background(metalBrush(dark))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = h5Text(if (pill) Fs.loginGo else 16.sp, Fw.title, fg, 1f).copy(letterSpacing = if (pill) 0.12.em else 0.em),
        )
    }
}

@Composable
fun CamelBallMark(modifier: Modifier = Modifier.size(30.dp, 22.dp)) {
    Canvas(modifier) {
        // 按 64 × 48 的设计网格缩放
        val sx = size.width / 64f
        val sy = size.height / 48f
        // p converts grid units to pixels. Its .x and .y are read separately because the Path
        // methods take raw floats.
        fun p(x: Float, y: Float) = Offset(x * sx, y * sy)
        // shell
        val shell = Path().apply {
            moveTo(p(6f, 36f).x, p(6f, 36f).y)
            cubicTo(p(7.5f, 27f).x, p(7.5f, 27f).y, p(13f, 21f).x, p(13f, 21f).y, p(21f, 19f).x, p(21f, 19f).y)
            cubicTo(p(22.5f, 13f).x, p(22.5f, 13f).y, p(29f, 9f).x, p(29f, 9f).y, p(35f, 11f).x, p(35f, 11f).y)
            cubicTo(p(38f, 12f).x, p(38f, 12f).y, p(40f, 14.5f).x, p(40f, 14.5f).y, p(41f, 18f).x, p(41f, 18f).y)
            cubicTo(p(45f, 18.2f).x, p(45f, 18.2f).y, p(49f, 21f).x, p(49f, 21f).y, p(50f, 25.5f).x, p(50f, 25.5f).y)
            cubicTo(p(53.5f, 26.5f).x, p(53.5f, 26.5f).y, p(56.5f, 30f).x, p(56.5f, 30f).y, p(56.5f, 34f).x, p(56.5f, 34f).y)
            lineTo(p(56.5f, 36f).x, p(56.5f, 36f).y)
            lineTo(p(8f, 36f).x, p(8f, 36f).y)
            lineTo(p(6f, 36f).x, p(6f, 36f).y)
            close()
        }
        // The shell is painted twice: first a dark gradient fill, then a light gradient stroke on
        // top. Reversing the order would let the fill cover the inner half of the outline.
        drawPath(
            shell,
            brush = Brush.linearGradient(listOf(Color(0xFF3A2A14), Color(0xFF1A1408), Color(0xFF0C0A06)), start = p(12f, 5f), end = p(50f, 43f)),
        )
        drawPath(
            shell,
            brush = Brush.linearGradient(listOf(Color(0xFFFFF3C4), Color(0xFFF0D78C), Color(0xFFC9A227)), start = p(6f, 10f), end = p(58f, 40f)),
            style = Stroke(width = 1.6f * sx, join = StrokeJoin.Round),
        )
        // head
        val head = Path().apply {
            moveTo(p(24f, 19f).x, p(24f, 19f).y)
            cubicTo(p(23f, 21.5f).x, p(23f, 21.5f).y, p(20.5f, 23.5f).x, p(20.5f, 23.5f).y, p(20.5f, 23.5f).x, p(20.5f, 23.5f).y)
            cubicTo(p(23f, 22.7f).x, p(23f, 22.7f).y, p(24.7f, 20.7f).x, p(24.7f, 20.7f).y, p(24.7f, 20.7f).x, p(24.7f, 20.7f).y)
            cubicTo(p(25.6f, 19.7f).x, p(25.6f, 19.7f).y, p(25.5f, 18.9f).x, p(25.5f, 18.9f).y, p(24f, 19f).x, p(24f, 19f).y)
            close()
        }
        drawPath(head, Color(0xFF1A1408))
        val hump = Path().apply {
            moveTo(p(40f, 21f).x, p(40f, 21f).y)
            cubicTo(p(41.8f, 22.8f).x, p(41.8f, 22.8f).y, p(44.5f, 24f).x, p(44.5f, 24f).y, p(44.5f, 24f).x, p(44.5f, 24f).y)
            cubicTo(p(41.9f, 21.4f).x, p(41.9f, 21.4f).y, p(40.9f, 19.6f).x, p(40.9f, 19.6f).y, p(40.9f, 19.6f).x, p(40.9f, 19.6f).y)
            cubicTo(p(40.2f, 20.8f).x, p(40.2f, 20.8f).y, p(40f, 21f).x, p(40f, 21f).y, p(40f, 21f).x, p(40f, 21f).y)
            close()
        }
        drawPath(hump, Color(0xFF1A1408))
        // Two open strokes. The middle moveTo starts a new subpath, so no line joins the two
        // glints.
        val glint = Path().apply {
            moveTo(p(22f, 20f).x, p(22f, 20f).y)
            cubicTo(p(26f, 17f).x, p(26f, 17f).y, p(32f, 16f).x, p(32f, 16f).y, p(38f, 18.5f).x, p(38f, 18.5f).y)
            moveTo(p(40f, 22f).x, p(40f, 22f).y)
            cubicTo(p(43f, 23.5f).x, p(43f, 23.5f).y, p(46f, 26f).x, p(46f, 26f).y, p(47f, 29f).x, p(47f, 29f).y)
        }
        drawPath(glint, Color(0xFFFFF6D6).copy(alpha = 0.85f), style = Stroke(width = 1.1f * sx, cap = StrokeCap.Round))
    }
}

/** 金色勾选框 */
@Composable
fun GoldCheck(on: Boolean, onToggle: () -> Unit) {
    val gold = Color(0xFFE8A33D)
    // The box draws its border before its background, so when on the gold fill covers the inner
    // part of the border.
    Box(
        Modifier
            .size(16.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(1.dp, gold, RoundedCornerShape(3.dp))
            .background(if (on) gold else Color.Transparent)
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        if (on) {
            // The 10dp canvas is centered in the 16dp box by contentAlignment.
            Canvas(Modifier.size(10.dp)) {
                // dp.toPx uses the DrawScope density, so the stroke stays 1.6dp thick on every
                // screen.
                val pen = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round)
                val path = Path().apply {
                    // The tick runs from the left-middle down to the bottom point and then up to
                    // the top-right. At 10dp the points fall at about (1.2, 5.2), (3.8, 7.8) and
                    // (8.8, 2.2) dp.
                    moveTo(size.width * 0.12f, size.height * 0.52f)
                    lineTo(size.width * 0.38f, size.height * 0.78f)
                    lineTo(size.width * 0.88f, size.height * 0.22f)
                }
                drawPath(path, Color.White, style = pen)
            }
        }
    }
}

// ── 认证用自绘图标 ────────────────────────────
@Composable
fun AuthGlyph(kind: Glyph, dark: Boolean) {
    // c colors the outer ring and pen colors the icon strokes; both literals carry a partial alpha
    // byte, so the whole glyph is translucent.
    val c = Color(if (dark) 0x73C8C8D2 else 0x73E8871E)
    val pen = Color(if (dark) 0x8CC8C8D2 else 0x80E8871E)
    // The circular ring comes from the border modifier, while the lambda draws the inner figure,
    // both inside the same 22dp box.
    Canvas(Modifier.size(22.dp).border(1.5.dp, c, CircleShape)) {
        val pw = Stroke(width = 1.4f.dp.toPx())
        val w = size.width
        val h = size.height
        when (kind) {
            Glyph.User -> {
                // User is a head circle with radius 0.16 of the smaller side (about 3.5dp at 22dp)
                // over a rounded body rectangle.
                drawCircle(pen, radius = size.minDimension * 0.16f, center = Offset(w * 0.5f, h * 0.36f), style = pw)
                drawRoundRect(pen, topLeft = Offset(w * 0.22f, h * 0.62f), size = Size(w * 0.56f, h * 0.28f), cornerRadius = CornerRadius(6.dp.toPx()), style = pw)
            }
            Glyph.Lock -> {
                drawRoundRect(pen, topLeft = Offset(w * 0.28f, h * 0.42f), size = Size(w * 0.44f, h * 0.38f), cornerRadius = CornerRadius(3.dp.toPx()), style = pw)
                // Compose measures angles clockwise from 3 o'clock, so sweeping from 200° to 340°
                // centers the arc on 270°, the top, and draws it as a shackle above the lock body.
                drawArc(pen, 200f, 140f, false, topLeft = Offset(w * 0.34f, h * 0.18f), size = Size(w * 0.32f, h * 0.32f), style = pw)
            }
            Glyph.Phone -> drawRoundRect(pen, topLeft = Offset(w * 0.32f, h * 0.18f), size = Size(w * 0.36f, h * 0.64f), cornerRadius = CornerRadius(3.dp.toPx()), style = pw)
            Glyph.Code -> {
                // These circles have no style argument, so they are drawn filled rather than
                // stroked.
                drawCircle(pen, radius = 1.6f.dp.toPx(), center = Offset(w * 0.32f, h * 0.5f))
                drawCircle(pen, radius = 1.6f.dp.toPx(), center = Offset(w * 0.68f, h * 0.5f))
            }
            else -> {}
        }
    }
}

/** “我”页菜单图标 */
@Composable
fun MeGlyph(kind: Glyph, iconInk: Color) {
    // MeGlyph and StatGlyph share drawMe but use different containers (a rounded square at 32dp, a
    // circle at 28dp). The fractional coordinates let the same drawing fit both the 18dp and 16dp
    // canvases.
    Box(
        Modifier.size(32.dp).clip(RoundedCornerShape(12.dp)).background(Color(0x1AE8A33D)).border(1.5.dp, Color(0x73E8A33D), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(18.dp)) { drawMe(kind, iconInk) }
    }
}

/** 数据概览项图标 */
@Composable
fun StatGlyph(kind: Glyph, iconInk: Color) {
    Box(
        Modifier.size(28.dp).clip(CircleShape).background(Color(0x1AE8A33D)).border(1.5.dp, Color(0x80E8A33D), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(16.dp)) { drawMe(kind, iconInk) }
    }
}

/** 我的购买/兑换/通知 图标容器（支持自定义内容） */
@Composable
fun QuickGlyph(kind: Glyph, dark: Boolean, camel: (@Composable () -> Unit)? = null) {
    val bg = if (dark) Color(0x26E8A33D) else Color(0xFFFFF3E0)
    val ink = Color(if (dark) 0xFFE8A33D else 0xFFE8871E)
    // When camel is given, it replaces the drawn icon entirely and kind is ignored.
    Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(bg), contentAlignment = Alignment.Center) {
        if (camel != null) camel()
        else Canvas(Modifier.size(24.dp)) { drawQuick(kind, ink) }
    }
}

/**
 * Coordinates are fractions of the canvas, and widths are fixed in dp through toPx.
 */
private fun DrawScope.drawMe(kind: Glyph, ink: Color) {
    val w = size.width
    val h = size.height
    val pen = Stroke(width = 1.5f.dp.toPx(), cap = StrokeCap.Round)
    when (kind) {
        // Phone and Device share one tall rounded rectangle.
        Glyph.Phone, Glyph.Device -> {
            drawRoundRect(ink, topLeft = Offset(w * 0.32f, h * 0.12f), size = Size(w * 0.36f, h * 0.76f), cornerRadius = CornerRadius(3.dp.toPx()), style = pen)
        }
        Glyph.Doc -> {
            drawRoundRect(ink, topLeft = Offset(w * 0.28f, h * 0.18f), size = Size(w * 0.44f, h * 0.64f), cornerRadius = CornerRadius(2.dp.toPx()), style = pen)
        }
        Glyph.Card -> {
            drawRoundRect(ink, topLeft = Offset(w * 0.12f, h * 0.28f), size = Size(w * 0.76f, h * 0.44f), cornerRadius = CornerRadius(3.dp.toPx()), style = pen)
        }
        Glyph.Key -> {
            // The key's shaft starts at (0.52, 0.52), slightly inside the ring's radius, so the
            // two strokes overlap and read as one shape.
            drawCircle(ink, radius = size.minDimension * 0.22f, center = Offset(w * 0.38f, h * 0.38f), style = pen)
            drawLine(ink, Offset(w * 0.52f, h * 0.52f), Offset(w * 0.82f, h * 0.82f), strokeWidth = 1.5f.dp.toPx(), cap = StrokeCap.Round)
        }
        Glyph.Moon -> drawCircle(ink, radius = size.minDimension * 0.32f, center = Offset(w * 0.52f, h * 0.5f), style = pen)
        // Out is a square outline with 3dp corners; the fallback below draws the same square with
        // 2dp corners.
        Glyph.Out -> drawRoundRect(ink, topLeft = Offset(w * 0.22f, h * 0.22f), size = Size(w * 0.56f, h * 0.56f), cornerRadius = CornerRadius(3.dp.toPx()), style = pen)
        Glyph.Bell -> {
            // Two quadratic curves meet at the crown (0.5, 0.22). The base line then runs to x =
            // 0.18, and close returns to the start at x = 0.22.
            val bell = Path().apply {
                moveTo(w * 0.22f, h * 0.62f)
                quadraticTo(w * 0.22f, h * 0.28f, w * 0.5f, h * 0.22f)
                quadraticTo(w * 0.78f, h * 0.28f, w * 0.78f, h * 0.62f)
                lineTo(w * 0.18f, h * 0.62f); close()
            }
            drawPath(bell, ink, style = pen)
            drawLine(ink, Offset(w * 0.4f, h * 0.78f), Offset(w * 0.6f, h * 0.78f), strokeWidth = 1.5f.dp.toPx(), cap = StrokeCap.Round)
        }
        else -> drawRoundRect(ink, topLeft = Offset(w * 0.22f, h * 0.22f), size = Size(w * 0.56f, h * 0.56f), cornerRadius = CornerRadius(2.dp.toPx()), style = pen)
    }
}

/**
 * Kinds without a branch draw nothing, leaving only the tinted tile from QuickGlyph.
 */
private fun DrawScope.drawQuick(kind: Glyph, ink: Color) {
    val w = size.width
    val h = size.height
    val pen = Stroke(width = 1.5f.dp.toPx(), cap = StrokeCap.Round)
    when (kind) {
        Glyph.Buy -> {
            // Buy is a tall rectangle with a plus sign centered at x = 0.5. The horizontal bar at
            // 0.44 sits near the middle of the vertical bar, which runs from 0.34 to 0.53.
            drawRoundRect(ink, topLeft = Offset(w * 0.29f, h * 0.15f), size = Size(w * 0.42f, h * 0.7f), cornerRadius = CornerRadius(2.2f.dp.toPx()), style = pen)
            drawLine(ink, Offset(w * 0.5f, h * 0.34f), Offset(w * 0.5f, h * 0.53f), strokeWidth = 1.5f.dp.toPx(), cap = StrokeCap.Round)
            drawLine(ink, Offset(w * 0.4f, h * 0.44f), Offset(w * 0.6f, h * 0.44f), strokeWidth = 1.5f.dp.toPx(), cap = StrokeCap.Round)
        }
        Glyph.Redeem -> {
            drawRoundRect(ink, topLeft = Offset(w * 0.15f, h * 0.26f), size = Size(w * 0.7f, h * 0.48f), cornerRadius = CornerRadius(2.2f.dp.toPx()), style = pen)
            // Redeem is a card with a full-width stripe (no cap set, so the default square-free
            // butt ends). The filled dot has a radius of 1.1dp × 2 = 2.2dp.
            drawLine(ink, Offset(w * 0.15f, h * 0.42f), Offset(w * 0.85f, h * 0.42f), strokeWidth = 1.5f.dp.toPx())
            drawCircle(ink, radius = 1.1f.dp.toPx() * 2f, center = Offset(w * 0.34f, h * 0.59f))
        }
        Glyph.Notice -> {
            // The bell body is closed from quadratic curves that flare out to x = 0.18 and x =
            // 0.82 at y = 0.7. The last curve already ends at the start point, so close adds no
            // visible segment.
            val bell = Path().apply {
                moveTo(w * 0.28f, h * 0.38f)
                quadraticTo(w * 0.28f, h * 0.16f, w * 0.5f, h * 0.16f)
                quadraticTo(w * 0.72f, h * 0.16f, w * 0.72f, h * 0.38f)
                quadraticTo(w * 0.72f, h * 0.62f, w * 0.82f, h * 0.7f)
                lineTo(w * 0.18f, h * 0.7f)
                quadraticTo(w * 0.28f, h * 0.62f, w * 0.28f, h * 0.38f); close()
            }
            drawPath(bell, ink, style = pen)
            // The short clapper line sits below the bell at y = 0.8.
            drawLine(ink, Offset(w * 0.42f, h * 0.8f), Offset(w * 0.58f, h * 0.8f), strokeWidth = 1.5f.dp.toPx(), cap = StrokeCap.Round)
        }
        else -> {}
    }
}
