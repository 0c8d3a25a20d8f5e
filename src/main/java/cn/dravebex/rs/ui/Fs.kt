/*
 * Font-size tokens in sp for the UI; mini and caption are both 12.sp.
 */
package cn.dravebex.rs.ui

import androidx.compose.ui.unit.sp

/**
 * 排版字号令牌（sp）。
 */
object Fs {
    val mini = 12.sp
    val caption = 12.sp
    val body = 13.sp
    val bodyStrong = 15.sp
    val title = 17.sp
    val tab = 11.sp
    val loginGo = 17.sp
    val display = 26.sp
    val price = 22.sp
    val hello = 20.sp
}
