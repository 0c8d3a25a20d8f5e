/*
 * Holds a row-scoped composable slot that renders the remind-later label as small gray 13sp text;
 * its RowScope receiver means it is invoked inside a Row.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object UpdateDialogSlots {
  val remindLaterLabel: @Composable RowScope.() -> Unit = {
      Text(
          "稍后提示",
          color = Color(0xFFA89F91),
          fontSize = 13.sp
      )
  }
}
