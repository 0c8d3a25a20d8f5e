/*
 * Renders a text string as a QR code on a white rounded square, drawing dark modules on a Compose
 * Canvas. Encoding is cached per text, and if it fails the box stays plain white. Module size is
 * rounded down to whole pixels, and the grid is centred with a four-module quiet margin.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.nayuki.qrcodegen.QrCode

import kotlin.ranges.coerceAtLeast

/**
 * 用 [io.nayuki.qrcodegen] 把邀请链接渲染成二维码。白底黑点，Compose Canvas 绘制。
 */
@Composable
fun InviteQr(text: String, modifier: Modifier = Modifier, box: Dp = 58.dp) {
    val qr = remember(text) {
        // Blank text is replaced by a single space, and any encoding exception becomes null
        // instead of crashing composition.
        runCatching { QrCode.encodeText(text.ifBlank { " " }, QrCode.Ecc.MEDIUM) }.getOrNull()
    }
    Box(
        modifier = modifier
            .size(box)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        if (qr != null) {
            Canvas(Modifier.fillMaxSize()) {
                val n = qr.size
                val quiet = 4
                val total = (n + 2 * quiet).toFloat()
                // With 120px and a 21-module code, total is 29, giving a 4px cell and an offset of
                // 2. Below 29px the cell stays 1 and the offset goes negative.
                val cell = (minOf(size.width, size.height) / total).toInt().coerceAtLeast(1).toFloat()
                val offset = (minOf(size.width, size.height) - cell * total) /
                    2f
                val color = Color(0xFF101010)
                for (y in 0 until n) for (x in 0 until n) {
                    if (qr.getModule(x, y)) {
                        // Each square is 0.6px oversized so neighbouring dark modules overlap
                        // without hairline gaps.
                        drawRect(
                            color,
                            Offset(offset + (x + quiet) * cell, offset + (y + quiet) * cell),
                            Size(cell + 0.6f, cell + 0.6f),
                        )
                    }
                }
            }
        }
    }
}
