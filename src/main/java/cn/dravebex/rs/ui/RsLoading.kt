/*
 * Shows a loading cover: the shared dark backdrop fills the screen, and the given text sits
 * centered over it.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** 启动加载遮罩：深色全屏底 + 居中提示文字。 */
@Composable
fun RsLoading(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Emitted before the text because Box paints later children on top.
        RsAppSlots.darkBackdrop()
        Text(text, style = h5Text(Fs.body, color = Color(0xFF8B94A3)))
    }
}
