package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A circle row of tools. Always lays out [columns] items per row, evenly spaced */
@Composable
private fun ToolCircleRow(
    items: List<Pair<CastToolId, () -> Unit>>,
    columns: Int,
    circle: Dp,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // columns must be positive, since chunked throws otherwise. An empty list yields no rows.
        // The last chunk may be shorter and is padded by the trailing spacers.
        items.chunked(columns).forEach { rowItems ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = if (columns == 4) 14.dp else 6.dp),
                horizontalArrangement = Arrangement.spacedBy(if (columns == 4) 8.dp else 6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for ((id, onClick) in rowItems) {
                    // Every cell gets an equal weight, so each item's width is the row width minus
                    // spacing, divided by columns.
                    Column(
                        Modifier.weight(1f).clickable(onClick = onClick),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Shadow comes before clip so it is drawn outside the circle. Clip comes
                        // before background so the fill is round. The border is drawn last, on top
                        // of the fill.
                        Box(
                            Modifier
                                .size(circle)
                                .shadow(elevation = 4.dp, shape = CircleShape,
                                    ambientColor = Color(0xFFE8A33D).copy(alpha = 0.12f),
                                    spotColor = Color(0xFFE8A33D).copy(alpha = 0.12f))
                                .clip(CircleShape)
                                .background(Color(0x8C0E0C0A))
                                .border(1.dp, Color(0xFFE8A33D).copy(alpha = 0.40f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon is scaled to the circle, e.g. a 56dp circle gives a 25.76dp
                            // icon.
                            CastToolIcon(id, Modifier.size(circle * 0.46f), Color(0xFFE8A33D))
                        }
                        // Labels are cut to one line so all cells in a row keep the same height.
                        Text(id.label, color = Color(0xFFD6C4A4), fontSize = 10.sp, maxLines = 1,
                            modifier = Modifier.padding(top = 6.dp))
                    }
                }
                // fill the remaining slots so short rows keep the same item widths
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
