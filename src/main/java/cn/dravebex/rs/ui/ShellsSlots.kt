/*
 * Holds a composable slot that shows the camel drawable at a fixed size with no content
 * description, so accessibility services treat it as decorative.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.R

/** 骆驼裸图，34dp */
internal object ShellsSlots {
  val camelBare: @Composable () -> Unit = {
      Image(
          painterResource(R.drawable.cs_camel_bare),
          null,
          Modifier.size(34.dp)
      )
  }
}
