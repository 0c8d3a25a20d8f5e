/*
 * Builds every text style through h5Text, which fixes the font family, disables font padding,
 * centres and trims the line height, and sets lineHeight to size times a multiplier. h5Typography
 * fills Material's Typography slots from it for one ink colour. ProvideH5Text supplies a matching
 * default LocalTextStyle and the chosen palette to the subtree. LocalRsPalette falls back to
 * darkPalette when nothing provides it.
 */
package cn.dravebex.rs.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit

// Type.kt —— 排印层：h5Text 字排原子 + h5Typography + ProvideH5Text。
// 行高 lh 为相对字号的倍数（lineHeight = size × lh）。

/** 当前 RsPalette（子树读取活态色板）。默认 DarkPalette，ProvideH5Text 按 dark 选定后下发。 */
val LocalRsPalette: ProvidableCompositionLocal<RsPalette> = staticCompositionLocalOf { darkPalette }

/**
 * 唯一字排原子。
 *
 * 返回完整 [TextStyle]：
 *   1. 字体 = 系统栈 `FontFamily.SansSerif`。
 *   2. `PlatformTextStyle(includeFontPadding=false)` +
 *      `LineHeightStyle(Center, trim=Both)` 双开。
 *   3. lineHeight = size × lh。
 */
fun h5Text(
    fontSize: TextUnit,
    fontWeight: FontWeight = Fw.regular,
    color: Color = Color.Unspecified,
    lineHeight: Float = 1.45f,
): TextStyle = TextStyle(
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = FontFamily.SansSerif,
    lineHeight = fontSize * lineHeight,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
    ),
)

/**
 * 组装 Material [Typography]；未给出的槽沿用 Material 默认值。
 */
fun h5Typography(ink: Color): Typography {
    // This uses the same arguments as ProvideH5Text's default style, so bodyMedium and
    // LocalTextStyle match when ink is the palette's textPrimary. For example, a 14.sp size with
    // the default 1.45 multiplier gives 20.3.sp of line height.
    val raw = h5Text(Fs.body, Fw.regular, ink)
    // Headings and labels pass a tighter multiplier of 1.2 or 1.25. A 20.sp size at 1.25 therefore
    // gets 25.sp of line height.
    return Typography(
        displayLarge = h5Text(Fs.display, Fw.display, ink, lineHeight = 1.2f),
        headlineMedium = h5Text(Fs.hello, Fw.display, ink, lineHeight = 1.25f),
        titleLarge = h5Text(Fs.title, Fw.title, ink, lineHeight = 1.25f),
        titleMedium = h5Text(Fs.bodyStrong, Fw.semibold, ink),
        bodyLarge = h5Text(Fs.bodyStrong, Fw.regular, ink),
        bodyMedium = raw,
        bodySmall = h5Text(Fs.caption, Fw.regular, ink),
        labelLarge = h5Text(Fs.body, Fw.semibold, ink),
        labelMedium = h5Text(Fs.tab, Fw.tab, ink, lineHeight = 1.2f),
        labelSmall = h5Text(Fs.mini, Fw.regular, ink, lineHeight = 1.2f),
    )
}

/**
 * 根级排印包裹：给整棵树下发默认 TextStyle（body 字号 + 所选色板主字色）
 * 与 [LocalRsPalette]（按 [dark] 选 [RsPalette]）。
 */
@Composable
fun ProvideH5Text(dark: Boolean, content: @Composable () -> Unit) {
    // The palette is selected again from dark, so callers must pass the same flag that RsTheme
    // used.
    val palette = if (dark) darkPalette else lightPalette
    val raw = h5Text(Fs.body, Fw.regular, palette.textPrimary)
    // Because LocalRsPalette is static, providing a different palette recomposes the whole content
    // rather than only its readers.
    CompositionLocalProvider(
        LocalTextStyle provides raw,
        LocalRsPalette provides palette,
        content = content,
    )
}
