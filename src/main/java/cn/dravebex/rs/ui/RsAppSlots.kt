/*
 * Holds a reusable composable slot that fills all available space with one solid, fully opaque
 * dark color.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object RsAppSlots {
  val darkBackdrop: @Composable () -> Unit = {
      // 深色全屏底
      Box(Modifier.fillMaxSize().background(Color(0xFF0E0C0A)))
  }
}
