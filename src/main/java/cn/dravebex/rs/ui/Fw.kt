package cn.dravebex.rs.ui

import androidx.compose.ui.text.font.FontWeight

/**
 * 字重令牌。
 */
object Fw {
    val regular = FontWeight.Normal      // 400
    val semibold = FontWeight.SemiBold   // 600
    val tab = FontWeight(550)            // 介于 regular 与 semibold 之间
    /**
     * title and display share weight 750 as separate tokens.
     */
    val title = FontWeight(750)          // 比 600 粗、比 800 细
    val display = FontWeight(750)
    val price = FontWeight.ExtraBold     // 800
}
