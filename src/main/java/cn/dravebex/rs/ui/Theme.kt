/*
 * Builds the app's root theme from a single dark flag. The flag picks one of two fixed palettes.
 * Palette fields feed a Material color scheme and the Typography ink. The window's status and
 * navigation bars are restyled after composition. The content is then wrapped in MaterialTheme and
 * ProvideH5Text. Both palettes are built from positional arguments, so each colour's role comes
 * from RsPalette's parameter order.
 */
package cn.dravebex.rs.ui

import android.app.Activity
import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Theme.kt —— 主题引擎：RsTheme 根据 dark 切换 RsPalette + MaterialTheme.colorScheme + Typography，
// 设置系统栏（状态栏/导航栏）颜色与图标明暗，经 ProvideH5Text 下发默认 TextStyle 与 LocalRsPalette。

// dark
val darkPalette = RsPalette(
    Color(0xFF0E0C0A),
    Color(0xFF1A1714),
    Color(0xFF1E1C1A),
    Color(0x38E8A33D),
    Color(0x47E8A33D),
    Color(0x26E8A33D),
    Color(0x26E8A33D),
    Color(0xFFF5F1EA),
    Color(0xFFC4BBB0),
    Color(0xF51A1714),
    Color.White,
    Color(0xFFB8B0A4),
    Color(0xFFE8A33D),
    Color(0xFF1A1408),
    Color(0xFFC2782A),
    Color(0xFFFF4757),
    Color(0xFFFF9F1C),
    Color(0xFF0A0908),
    Color(0xFF00E5C8),
    Color(0xFFF0D78C),
    Color(0xFF1A120B)
)

// light
val lightPalette = RsPalette(
    Color(0xFFFDF9F3),
    Color.White,
    Color(0xFFFFF7ED),
    Color(0xFFE8E3DA),
    Color(0xFFE8E3DA),
    Color.Transparent,
    Color(0xFFE8E3DA),
    Color(0xFF292524),
    Color(0xFFA89880),
    Color.White,
    Color(0xFF1C1917),
    Color(0xFF8B7E6A),
    Color(0xFFE8871E),
    Color.White,
    Color(0xFFF59E0B),
    Color(0xFFDC2626),
    Color(0xFFC2410C),
    Color.Black,
    Color(0xFF2F6B4F),
    Color(0xFFE8871E),
    Color.White
)

/**
 * App 根主题。
 *
 * 按 [dark] 选 [RsPalette]，喂给 Compose [MaterialTheme]：
 *  - `primary` = [RsPalette.brand]、`onPrimary` = [RsPalette.brandInk]
 *  - `background` = 页面底色、`surface` = 卡片底；`onBackground` / `onSurface` = 主字
 *  - `error` = [RsPalette.danger]、`onError` = 白
 *
 * 系统栏（SideEffect）：状态栏 = 导航栏 = pageBg，light⇒深图标 / dark⇒浅图标。
 * Typography 由 [h5Typography] 按主字色生成，内容经 [ProvideH5Text] 包裹。
 */
@Composable
fun RsTheme(dark: Boolean, content: @Composable () -> Unit) {
    val palette = if (dark) darkPalette else lightPalette
    // The dark or light builder is chosen rather than only swapping colours, because every slot
    // not set below keeps that builder's own default.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = palette.brand,
            onPrimary = palette.brandInk,
            background = palette.pageBg,
            onBackground = palette.textPrimary,
            surface = palette.cardBg,
            onSurface = palette.textPrimary,
            error = palette.danger,
            onError = Color.White,
        )
    } else {
        lightColorScheme(
            primary = palette.brand,
            onPrimary = palette.brandInk,
            background = palette.pageBg,
            onBackground = palette.textPrimary,
            surface = palette.cardBg,
            onSurface = palette.textPrimary,
            error = palette.danger,
            onError = Color.White,
        )
    }
    // The view is read here during composition because the SideEffect lambda cannot read
    // composition locals.
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the bars follow any change of dark.
    SideEffect {
        // When the view's context is not itself an Activity, such as a wrapped context, the whole
        // block is skipped and the bars are left unchanged.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // toArgb packs the Compose Color into the int that Window expects.
        window.statusBarColor = palette.pageBg.toArgb()
        window.navigationBarColor = palette.pageBg.toArgb()
        // A light appearance means dark icons, so a light theme (dark == false) gets dark icons on
        // the pale pageBg.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !dark
        WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !dark
        if (!dark) {
            // The flag is ORed into the current bits so that other system UI flags already set on
            // the view are kept.
            view.systemUiVisibility = view.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
    // Every Typography slot gets textPrimary as its colour, so Material text follows the palette
    // without a per-call colour.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = h5Typography(palette.textPrimary),
    ) {
        ProvideH5Text(dark, content)
    }
}
