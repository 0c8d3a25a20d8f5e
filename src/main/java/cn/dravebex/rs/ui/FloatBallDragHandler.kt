/*
 * Turns each pointer gesture on the floating ball into either a drag, written straight into the
 * shared xPx and yPx states, or a click. Offsets use window coordinates from the ball's latest
 * layout, so the ball moving under the finger does not skew them.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp

/**
 * 悬浮球的指针处理：按下后移动超过 10dp 即开始拖动，位置限制在 min/max 范围内；
 * 未拖动就抬起则视为点击。
 */
class FloatBallDragHandler(
    private val minX: Float,
    private val maxX: Float,
    private val minY: Float,
    private val maxY: Float,
    private val click: State<() -> Unit>,
    private val ballCoords: MutableState<LayoutCoordinates?>,
    private val xPx: MutableFloatState,
    private val yPx: MutableFloatState,
    private val dragging: MutableState<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val slop = 10.dp.toPx()
        awaitEachGesture {
            val down = awaitFirstDown()
            // With no measured layout yet, the press is ignored: no drag and no click.
            val measuredCoords = ballCoords.value ?: return@awaitEachGesture
            val baseX = xPx.floatValue
            val baseY = yPx.floatValue
            // Base and origin are fixed at the press, so each move sets the offset from the start
            // instead of summing deltas.
            val origin = measuredCoords.localToWindow(down.position)
            var dragOn = false
            val trackedId = down.id
            do {
                val events = awaitPointerEvent()
                val change = events.changes.firstOrNull { it.id == trackedId } ?: return@awaitEachGesture
                val moveCoords = ballCoords.value ?: return@awaitEachGesture
                val now = moveCoords.localToWindow(change.position)
                val dx = now.x - origin.x
                val dy = now.y - origin.y
                // Squared distances skip a square root; with a slop of 10px, a move of (6,8) is
                // exactly 10 and stays a press, while (6,9) starts a drag.
                if (!dragOn && dx * dx + dy * dy > slop * slop) {
                    dragOn = true
                    dragging.value = true
                }
                if (dragOn) {
                    xPx.floatValue = (baseX + dx).coerceIn(minX, maxX)
                    yPx.floatValue = (baseY + dy).coerceIn(minY, maxY)
                }
                change.consume()
            } while (change.pressed)
            dragging.value = false
            // Only a gesture that never passed the slop counts as a click.
            if (!dragOn) click.value()
        }
    }
}
