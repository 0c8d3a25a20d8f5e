package cn.dravebex.rs.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cn.dravebex.rs.model.NoticeItem

@Composable
fun NoticesScreen(
    dark: Boolean,
    notices: List<NoticeItem>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The palette is re-picked from dark on every recomposition.
    val p = if (dark) darkPalette else lightPalette
    // Text state kept across recompositions and handed to the page content.
    val tab = remember { mutableStateOf("") }
    PageScaffold(dark = dark) {
        // Passing the state holder, not its value, lets the page content both read and change the
        // tab.
        noticesScreenLambda3(dark, onBack, onRefresh, notices, p, tab)
    }
}
