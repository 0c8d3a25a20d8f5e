package cn.dravebex.rs.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cn.dravebex.rs.cast.ChromeHits

@Composable
private fun FloatBall(hits: ChromeHits, onClick: () -> Unit) {
    // The click lambda always calls the latest onClick passed in.
    val currentOnClick by rememberUpdatedState(onClick)
    var pressed by remember { mutableStateOf(false) }
    var rootCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // 呼吸光晕：缩放与透明度往返循环
    val pulse = rememberInfiniteTransition(label = "ball-glow")
    val pulseScale by pulse.animateFloat(
        initialValue = 0.90f, targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow-scale",
    )
    // Same spec as the scale, so the glow is largest when it is most opaque. A full in-and-out
    // cycle takes 4800ms.
    val pulseAlpha by pulse.animateFloat(
        initialValue = 0.50f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow-alpha",
    )

    // Fills the parent and sits above lower zIndex siblings, so the offset is measured from the
    // parent's top-left.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(20f),
    ) {
        val maxW = maxWidth
        val maxH = maxHeight
        val ball = 56.dp
        val m = 16.dp
        // When pressed, the 16dp margin is dropped so the ball sits flush in the corner. For maxW
        // = 360dp: 360 - 56 = 304dp, against 288dp otherwise.
        val cornerX = if (pressed) maxW - ball else (maxW - ball - m)
        val cornerY = if (pressed) maxH - ball else (maxH - ball - m)

        FloatingActionButton(
            onClick = { pressed = false; currentOnClick() },
            modifier = Modifier
                .offset(x = cornerX, y = cornerY)
                .onGloballyPositioned { rootCoords = it }
                .graphicsLayer {
                    // Scaling happens in the draw layer around the centre, so the offset and the
                    // layout size stay at 56dp. Reading the animated values here redraws the layer
                    // each frame instead of recomposing.
                    scaleX = pulseScale
                    scaleY = pulseScale
                    alpha = pulseAlpha
                },
            containerColor = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Icon(Icons.Filled.CastConnected, null)
        }
    }
}
