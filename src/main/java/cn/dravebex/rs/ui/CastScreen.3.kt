package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun DockItem(id: CastToolId, title: String, onClick: () -> Unit) {
    // Clickable is applied before padding, so the 6dp vertical padding is also part of the touch
    // area.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shadow comes before clip so it is drawn outside the circle rather than cut away; clip
        // comes before background and border so both follow the circle.
        Box(
            modifier = Modifier
                .size(36.dp)
                // 圆徽章：阴影 → 裁剪 → 暖色填充 → 1.5dp 暖色描边
                .shadow(elevation = 4.dp, shape = CircleShape, clip = false, ambientColor = Color(0xFFE8A33D).copy(alpha = 0.2f), spotColor = Color(0xFFE8A33D).copy(alpha = 0.2f))
                .clip(CircleShape)
                .background(Color(0xFFE8A33D).copy(alpha = 0.18f))
                .border(width = 1.5.dp, color = Color(0xFFE8A33D).copy(alpha = 0.65f), shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            CastToolIcon(id, Modifier.size(18.dp), Color(0xFFF0D78C))
        }
        Text(
            title,
            modifier = Modifier.padding(top = 4.dp),
            color = Color(0xFFD6C4A4),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun Ghost(label: String, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple keeps the 10dp corners; padding comes last
    // so the fill and tap area include it.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF2A241F))
            .clickable(onClick = onClick)
            .padding(12.dp),
        color = Color.White,
    )
}

@Composable
private fun Go(label: String, onClick: () -> Unit) {
    // Same modifier order as Ghost: clipped ripple, with padding inside the filled, tappable area.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFE8A33D))
            .clickable(onClick = onClick)
            .padding(12.dp),
        color = Color(0xFF1A120B),
    )
}
