package cn.dravebex.rs.ui

import androidx.compose.ui.graphics.Color

// Theme colors; light and dark themes each supply one instance.
data class RsPalette(
    val pageBg: Color,
    val cardBg: Color,
    val surface2: Color,
    val border: Color,
    val lineChip: Color,
    val lineLift: Color,
    val lastLine: Color,
    val inkSoft: Color,
    val tabIdle: Color,
    val tabBg: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val brand: Color,
    val brandInk: Color,
    val brand2: Color,
    val danger: Color,
    val warn: Color,
    val playBg: Color,
    val accent: Color,
    val iconInk: Color,
    val metalInk: Color,
)
