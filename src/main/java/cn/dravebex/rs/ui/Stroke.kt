package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Rounded hairline border; 1.5dp wide unless given.
fun Modifier.h5Hairline(radius: Dp, color: Color, width: Dp = 1.5.dp): Modifier =
    border(width, color, RoundedCornerShape(radius))

// Card look: rounded corners (16dp by default), a drop shadow, the cardBg fill and a
// 1dp border. On the dark theme the shadow is stronger and a 1dp lineLift stroke is
// drawn around the card for a raised edge.
fun Modifier.h5Card(p: RsPalette, radius: Dp = 16.dp): Modifier {
    val shape = RoundedCornerShape(radius)
    // Dark mode is detected by comparing page backgrounds, so any palette that reuses
    // darkPalette's pageBg also gets the dark card treatment.
    return if (p.pageBg == darkPalette.pageBg) {
        // Shadow comes before clip so the clip doesn't cut it away; alpha 0x59 (about 35%) versus
        // 0x0F (about 6%) on light.
        shadow(8.dp, shape, spotColor = Color(0x59000000), ambientColor = Color(0x59000000))
            .clip(shape).background(p.cardBg).border(1.dp, p.border, shape)
            .then(Modifier.drawBehind {
                // Drawn inside the clip, so half of the edge-centred stroke is cut off.
                drawRoundRect(
                    color = p.lineLift,
                    cornerRadius = CornerRadius(radius.toPx()),
                    style = Stroke(width = 1.dp.toPx()),
                )
            })
    } else {
        shadow(4.dp, shape, spotColor = Color(0x0F000000), ambientColor = Color(0x0F000000))
            .clip(shape).background(p.cardBg).border(1.dp, p.border, shape)
    }
}
