package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.cast.ChromeHits
import kotlin.math.max
import kotlin.math.roundToInt

// Content of the floating ball's BoxWithConstraints: places the ball inside the available
// space, keeps drags within its bounds, and draws the halo, rim and camel mark.
@Composable
private fun BoxWithConstraintsScope.FloatingBallVariant(
    chromeHits: ChromeHits,
    onBallTap: State<() -> Unit>,
    ballCoordsState: MutableState<LayoutCoordinates?>,
    pressedState: MutableState<Boolean>,
    scaleState: State<Float>,
    alphaState: State<Float>,
) {
    val density = LocalDensity.current
    val ballSize = 64.dp
    val edgeMargin = 14.dp
    val edgeMarginPx = with(density) { edgeMargin.toPx() }
    val topInset = 64.dp
    val topInsetPx = with(density) { topInset.toPx() }
    val bottomInset = 100.dp
    val bottomInsetPx = with(density) { bottomInset.toPx() }
    val ballSizePx = with(density) { ballSize.toPx() }
    val minXPx = with(density) { 8.dp.toPx() }
    val maxXPx = (constraints.maxWidth - ballSizePx).toFloat()
    val minYPx = topInsetPx
    val maxYPx = (constraints.maxHeight - bottomInsetPx).toFloat()
    // Remembered without keys, so the start position is computed once and a later constraints
    // change does not move the ball. Only the drag clamps follow the new bounds. At 1080px width
    // and density 2.75 it starts at 1080 - 176 - 49.5 = 854.5.
    val ballX = remember {
        mutableFloatStateOf(
            (constraints.maxWidth - ballSizePx - with(density) { 18.dp.toPx() }).coerceAtLeast(minXPx),
        )
    }
    // On a short screen, maxYPx minus 60dp can land above the top inset, so max() keeps the start
    // at or below minYPx.
    val ballY = remember { mutableFloatStateOf(max(minYPx, maxYPx - with(density) { 60.dp.toPx() })) }
    var ballCoords by ballCoordsState
    var pendingClick by pressedState
    val ballScale by scaleState
    val ballAlpha by alphaState

    // The 84dp box is shifted up and left by edgeMargin, so ballX/ballY never equal the box's own
    // corner. At density 2, ballX = 300 puts the box at 272.
    val ballBody = Modifier
        .offset {
            IntOffset(
                (ballX.floatValue - edgeMarginPx).roundToInt(),
                (ballY.floatValue - edgeMarginPx).roundToInt(),
            )
        }
        .size(84.dp)
        .onGloballyPositioned { ballCoords = it }

    // Keyed on the constraints so the gesture restarts and picks up the current maxXPx/maxYPx
    // instead of keeping the first ones.
    val ballHitZone = chromeHit(ballBody, chromeHits, "ball")
        .pointerInput(constraints.maxWidth, constraints.maxHeight) {
            // Dragging moves the ball within its bounds; a press without movement counts as a tap.
            awaitEachGesture {
                val down = awaitFirstDown()
                pendingClick = true
                var moved = false
                while (true) {
                    val event = awaitPointerEvent()
                    // If the original pointer disappears from the event, the gesture ends as
                    // though it were released.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    val delta = change.positionChange()
                    if (delta != Offset.Zero) {
                        moved = true
                        // coerceAtLeast runs last, so when the space is narrower than the ball
                        // (maxXPx < minXPx), the minimum wins.
                        ballX.floatValue = (ballX.floatValue + delta.x).coerceAtMost(maxXPx).coerceAtLeast(minXPx)
                        ballY.floatValue = (ballY.floatValue + delta.y).coerceAtMost(maxYPx).coerceAtLeast(minYPx)
                        // Consumed so other pointer handlers do not also act on the drag.
                        change.consume()
                    }
                }
                pendingClick = false
                // Any nonzero movement, even one pixel, cancels the tap.
                if (!moved) onBallTap.value()
            }
        }

    val ballVisual = Modifier
        .size(84.dp)
        .graphicsLayer {
            // While pressed, the fixed 0.95 overrides the supplied scale and alpha.
            val scale = if (pendingClick) 0.95f else ballScale
            scaleX = scale
            scaleY = scale
            alpha = if (pendingClick) 0.95f else ballAlpha
        }
        .background(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0.00f to Color(0xFFFFECAA).copy(alpha = 0.55f),
                    0.40f to Color(0xFFE8A33D).copy(alpha = 0.22f),
                    0.72f to Color.Transparent,
                ),
            ),
            shape = CircleShape,
        )

    val ballFill = Modifier
        .size(ballSize)
        .shadow(
            elevation = 10.dp,
            shape = CircleShape,
            ambientColor = Color(0xFFE8A33D).copy(alpha = 0.55f),
            spotColor = Color(0xFFE8A33D).copy(alpha = 0.55f),
        )
        .clip(CircleShape)
        .background(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0.00f to Color(0xFFFFF1C2),
                    0.28f to Color(0xFFF0D78C),
                    0.58f to Color(0xFFE8A33D),
                    1.00f to Color(0xFF8A6A1E),
                ),
            ),
            shape = CircleShape,
        )
        .border(2.dp, Color(0xFFFFF3C4).copy(alpha = 0.85f), CircleShape)

    Box(modifier = ballHitZone, contentAlignment = Alignment.Center) {
        Box(modifier = ballVisual)
        Box(modifier = ballFill, contentAlignment = Alignment.Center) {
            CamelBallMark()
        }
    }
}
