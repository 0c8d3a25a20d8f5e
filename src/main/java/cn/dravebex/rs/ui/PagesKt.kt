package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.model.NoticeItem

/**
 * Which notice is expanded lives in the caller-owned pagesState, not in local state here.
 */
@Composable
fun NoticesScreen(
    frameInset: Boolean,
    noticeRows: List<NoticeItem>,
    palette: RsPalette,
    pagesState: MutableState<String>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Id of the expanded notice; empty when none is open.
    var noticesExpandedId by pagesState
    RsScreen(frameInset = frameInset, palette = palette) {
        SubBar(
            inset = frameInset,
            title = "公告",
            onBack = onBack,
            actionLabel = "刷新",
            onAction = onRefresh,
        )
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 28.dp),
        ) {
            when {
                // An empty list shows a placeholder, so the screen never renders as a blank scroll
                // area.
                noticeRows.isEmpty() -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("暂无公告", style = h5Text(Fs.bodyStrong, Fw.semibold, palette.textPrimary))
                    Text(
                        "有新通知时会出现在这里",
                        modifier = Modifier.padding(top = 8.dp),
                        style = h5Text(Fs.body, color = palette.textSecondary),
                    )
                }

                else -> noticeRows.forEach { row ->
                    val open = noticesExpandedId == row.id
                    // Keyed on open and row so the lambda picks up the current open flag; a lambda
                    // kept from an earlier composition would write the wrong id.
                    val toggle = remember(open, row) {
                        {
                            // One id is stored for the whole list, so opening a card closes any
                            // other, and tapping the open card clears the id.
                            noticesExpandedId = if (open) "" else row.id
                        }
                    }
                    // Modifier order matters: the bottom padding sits outside the card as the gap
                    // between cards, while the 14dp inner padding falls inside the clickable area.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp)
                            .h5Card(palette)
                            .clickable(onClick = toggle)
                            .padding(14.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(if (row.plat) palette.accent else palette.brand),
                            )
                            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(row.title, style = h5Text(Fs.body, Fw.semibold, palette.textPrimary))
                                Text(
                                    "${row.sign}  ${row.date}",
                                    modifier = Modifier.padding(top = 3.dp),
                                    style = h5Text(Fs.mini, color = palette.textSecondary),
                                )
                            }
                            Text(if (open) "▾" else "›", style = h5Text(Fs.body, color = palette.textSecondary))
                        }
                        if (open) {
                            // Blank content still shows a placeholder, so an expanded card never
                            // looks empty.
                            val body = row.content.ifBlank { "（无正文）" }
                            Text(
                                modifier = Modifier.padding(top = 10.dp),
                                text = body,
                                style = h5Text(Fs.body, color = palette.inkSoft),
                            )
                            // The time line is left out entirely when blank rather than leaving an
                            // empty gap.
                            if (row.time.isNotBlank()) {
                                Text(
                                    row.time,
                                    modifier = Modifier.padding(top = 6.dp),
                                    style = h5Text(Fs.caption, color = palette.textSecondary),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
