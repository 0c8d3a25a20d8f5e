/*
 * Draws small vector toolbar icons with Compose Canvas from shape coordinates on a 24-unit grid,
 * choosing the figure by the CastToolId it is given. Each coordinate is multiplied by one scale
 * factor taken from the canvas size, so the stroke width and the shapes grow and shrink together.
 * Outlines share one rounded stroke style. Shapes drawn without a style are filled with the same
 * ink colour.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * 投屏工具条的 20 枚**自绘**矢量标志：按 24×24 网格描边绘制，
 * 随画布尺寸等比缩放。
 */
@Composable
fun CastToolIcon(
    id: CastToolId,
    modifier: Modifier = Modifier.size(18.dp),
    ink: Color = Color(0xFFE8A33D),
) {
    Canvas(modifier) {
        // The scale comes from the shorter side, so the drawing stays square. On an 18×36 px
        // canvas, s = 0.75 and the icon fills only the top 18 px, because the drawing is anchored
        // at the top-left and is not centred.
        val s = minOf(size.width, size.height) / 24f
        // Converts a grid point to pixels. With s = 0.75, grid point (12, 12) becomes (9, 9).
        fun p(x: Float, y: Float) = Offset(x * s, y * s)
        // The stroke width is given in grid units, so it keeps the same proportion at every size.
        // At s = 0.75 it is about 1.3 px.
        val st = Stroke(1.7f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // 圆角描边框：相对 24 网格的坐标，乘缩放
        fun DrawScope.roundRect(x: Float, y: Float, w: Float, h: Float, r: Float) =
            drawRoundRect(
                ink,
                p(x, y),
                Size(w * s, h * s),
                CornerRadius(r * s),
                style = st,
            )
        when (id) {
            CastToolId.NavHome ->
                drawCircle(ink, 7f * s, p(12f, 12f), style = st)
            // Both ids share a 2×2 grid of 6-unit squares starting at 5 and 13. This leaves a
            // 2-unit gap between the squares.
            CastToolId.NavTasks, CastToolId.Control ->
                listOf(5f, 13f).forEach { y ->
                    listOf(5f, 13f).forEach { x -> roundRect(x, y, 6f, 6f, 1f) }
                }
            CastToolId.Paste -> {
                roundRect(8f, 5f, 10f, 13f, 1.5f)
                // The small tab overlaps the top edge of the board outline to suggest a clip.
                roundRect(10f, 5.5f, 4f, 2f, 0.5f)
            }
            CastToolId.Reconnect ->
                drawPath(Path().apply {
                    // The arc runs on a radius-8 circle around (12, 12). It starts at -20° and
                    // sweeps 240° the negative way, which leaves a gap at the upper right. The
                    // separate hook at (20, 4)–(20, 9)–(15, 9) sits in that gap.
                    arcTo(Rect(p(4f, 4f), Size(16f * s, 16f * s)), -20f, -240f, false)
                    moveTo(20f * s, 4f * s); lineTo(20f * s, 9f * s); lineTo(15f * s, 9f * s)
                }, ink, style = st)
            CastToolId.SwitchDevice ->
                drawPath(Path().apply {
                    // Each arrow is a shaft followed by a head. The moveTo calls keep the four
                    // strokes as unconnected subpaths.
                    moveTo(7f * s, 8f * s); lineTo(18f * s, 8f * s)
                    moveTo(15f * s, 5f * s); lineTo(18f * s, 8f * s); lineTo(15f * s, 11f * s)
                    moveTo(17f * s, 16f * s); lineTo(6f * s, 16f * s)
                    moveTo(9f * s, 13f * s); lineTo(6f * s, 16f * s); lineTo(9f * s, 19f * s)
                }, ink, style = st)
            CastToolId.Leave ->
                drawPath(Path().apply {
                    moveTo(10f * s, 5f * s); lineTo(7f * s, 5f * s)
                    // Each quadratic curve uses the corner itself as its control point, so the
                    // bracket's corners are rounded.
                    quadraticBezierTo(5f * s, 5f * s, 5f * s, 7f * s); lineTo(5f * s, 17f * s)
                    quadraticBezierTo(5f * s, 19f * s, 7f * s, 19f * s); lineTo(10f * s, 19f * s)
                    moveTo(14f * s, 12f * s); lineTo(21f * s, 12f * s)
                    moveTo(18f * s, 9f * s); lineTo(21f * s, 12f * s); lineTo(18f * s, 15f * s)
                }, ink, style = st)
            CastToolId.VolUp, CastToolId.VolDown ->
                // 实心喇叭 + 描边声波，VolUp 多一道外波
                drawPath(Path().apply {
                    moveTo(4f * s, 10f * s); lineTo(7f * s, 10f * s); lineTo(11f * s, 7f * s); lineTo(11f * s, 17f * s)
                    lineTo(7f * s, 14f * s); lineTo(4f * s, 14f * s); close()
                }, ink).also {
                    drawPath(Path().apply {
                        moveTo(15f * s, 9.5f * s)
                        quadraticBezierTo(17f * s, 12f * s, 15f * s, 14.5f * s)
                    }, ink, style = st)
                    if (id == CastToolId.VolUp) {
                        drawPath(Path().apply {
                            moveTo(17.5f * s, 7.5f * s)
                            quadraticBezierTo(21f * s, 12f * s, 17.5f * s, 16.5f * s)
                        }, ink, style = st)
                    }
                }
            CastToolId.Scan -> {
                drawPath(Path().apply {
                    moveTo(4f * s, 8f * s); lineTo(4f * s, 5f * s); lineTo(7f * s, 5f * s)
                    moveTo(16f * s, 5f * s); lineTo(19f * s, 5f * s); lineTo(19f * s, 8f * s)
                    moveTo(19f * s, 16f * s); lineTo(19f * s, 19f * s); lineTo(16f * s, 19f * s)
                    moveTo(7f * s, 19f * s); lineTo(4f * s, 19f * s); lineTo(4f * s, 16f * s)
                    moveTo(7f * s, 12f * s); lineTo(17f * s, 12f * s)
                }, ink, style = st)
                // The two filled 3-unit squares sit on opposite sides of the centre line, inside
                // the four corner brackets.
                drawRect(ink, topLeft = p(7f, 8f), size = Size(3f * s, 3f * s))
                drawRect(ink, topLeft = p(14f, 13f), size = Size(3f * s, 3f * s))
            }
            CastToolId.Reboot ->
                drawPath(Path().apply {
                    moveTo(12f * s, 3f * s); lineTo(12f * s, 11f * s)
                    // forceMoveTo is false, so a straight segment joins the stem end (12, 11) to
                    // the arc start. That start is at -120° on the radius-7 circle around (12,
                    // 13), roughly (8.5, 6.9).
                    arcTo(Rect(p(5f, 6f), Size(14f * s, 14f * s)), -120f, 240f, false)
                }, ink, style = st)
            CastToolId.Rotate -> {
                roundRect(7f, 3.5f, 10f, 17f, 2f)
                drawPath(Path().apply {
                    // The rect gives a radius-4 circle centred at (8, 10). The arc starts at (4,
                    // 10), which is the corner of the arrowhead drawn next.
                    arcTo(Rect(p(4f, 6f), Size(8f * s, 8f * s)), 180f, -90f, false)
                    moveTo(4f * s, 7.5f * s); lineTo(4f * s, 10f * s); lineTo(6.5f * s, 10f * s)
                }, ink, style = st)
            }
            CastToolId.LockOri, CastToolId.UnlockOri -> {
                roundRect(7f, 10f, 10f, 9f, 1.5f)
                drawPath(Path().apply {
                    moveTo(9f * s, 10f * s); lineTo(9f * s, 8f * s)
                    if (id == CastToolId.LockOri) {
                        // The arc starts at 180° on the radius-3 circle around (12, 8), which is
                        // exactly the shackle's current point (9, 8). No joining line appears. The
                        // arc ends at (15, 8) before dropping to the body.
                        arcTo(Rect(p(9f, 5f), Size(6f * s, 6f * s)), 180f, 180f, false)
                        lineTo(15f * s, 10f * s)
                    } else {
                        // This open shackle ends at (14.2, 6.5), short of the body, to show the
                        // unlocked state.
                        quadraticBezierTo(9f * s, 5f * s, 14.2f * s, 6.5f * s)
                    }
                }, ink, style = st)
            }
            CastToolId.Renew -> {
                drawCircle(ink, 8f * s, p(12f, 12f), style = st)
                drawPath(Path().apply {
                    moveTo(10f * s, 9.5f * s); lineTo(13.2f * s, 9.5f * s)
                    quadraticBezierTo(15f * s, 11f * s, 13.2f * s, 12.5f * s)
                    lineTo(10f * s, 12.5f * s); lineTo(10f * s, 14.5f * s); lineTo(14.5f * s, 14.5f * s)
                }, ink, style = st)
            }
            CastToolId.Machine -> {
                drawCircle(ink, 7f * s, p(12f, 12f), style = st)
                drawCircle(ink, 2.2f * s, p(12f, 12f), style = st)
                drawPath(Path().apply {
                    // The tick marks run from 3.5 to 6 across the ring, which spans 5 to 19. Each
                    // tick therefore pokes 1.5 units outside the ring and 1 unit inside it.
                    moveTo(12f * s, 3.5f * s); lineTo(12f * s, 6f * s)
                    moveTo(12f * s, 18f * s); lineTo(12f * s, 20.5f * s)
                    moveTo(3.5f * s, 12f * s); lineTo(6f * s, 12f * s)
                    moveTo(18f * s, 12f * s); lineTo(20.5f * s, 12f * s)
                }, ink, style = st)
            }
            CastToolId.Anjian -> {
                roundRect(5f, 7f, 14f, 10f, 2f)
                drawPath(Path().apply {
                    moveTo(12f * s, 9f * s); lineTo(12f * s, 15f * s)
                    moveTo(9f * s, 12f * s); lineTo(12f * s, 9f * s); lineTo(15f * s, 12f * s)
                }, ink, style = st)
            }
            CastToolId.BallOff -> {
                drawCircle(ink, 7f * s, p(12f, 12f), style = st)
                drawPath(Path().apply {
                    // The slash endpoints lie 5 units from the centre on each axis, about 7.07
                    // units away. That places them just past the radius-7 ring.
                    moveTo(7f * s, 17f * s); lineTo(17f * s, 7f * s)
                }, ink, style = st)
            }
            CastToolId.Apps -> {
                roundRect(4f, 4f, 16f, 16f, 3f)
                // These four filled 3-unit tiles leave a 2-unit gap between them inside the
                // 16-unit frame.
                drawRect(ink, topLeft = p(8f, 8f), size = Size(3f * s, 3f * s))
                drawRect(ink, topLeft = p(13f, 8f), size = Size(3f * s, 3f * s))
                drawRect(ink, topLeft = p(8f, 13f), size = Size(3f * s, 3f * s))
                drawRect(ink, topLeft = p(13f, 13f), size = Size(3f * s, 3f * s))
            }
            CastToolId.Keyboard ->
                roundRect(3.5f, 7f, 17f, 11f, 2f).also {
                    listOf(7f, 12f, 17f).forEach {
                        // The dots have no style, so they are drawn filled. They sit at three
                        // evenly spaced keys above the space-bar stroke.
                        drawCircle(ink, 0.6f * s, p(it, 11f))
                    }
                    drawPath(Path().apply {
                        moveTo(7f * s, 14.5f * s); lineTo(17f * s, 14.5f * s)
                    }, ink, style = st)
                }
        }
    }
}
