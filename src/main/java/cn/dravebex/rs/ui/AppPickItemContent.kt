/*
 * Renders one row of an app-picking lazy list: from an index into items it shows the app's icon,
 * its name and bundle, and a label that follows the shared purpose state. Tapping anywhere on the
 * row runs an AppPickActionClick built from that app and the shared api, ticket, deviceId, toast
 * and close callbacks and purpose state. The icon path is looked up by bundle in the shared icons
 * map state, so rows recompose when that map is replaced.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceApp
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.CoroutineScope

/**
 * 应用选择列表中的单行 [AppPickItemContent]：
 *
 *  - 左 [AppIconCell] 图标；
 *  - 中名字 fontSize body textPrimary + bundle fontSize caption textSecondary 双行；
 *  - 右 purpose 标签（run 时“启动”，否则“卸载”）fontSize caption semibold / brand；
 *  - 整行 clickable → [AppPickActionClick]。
 */
internal class AppPickItemContent(
    private val items: List<DeviceApp>,
    private val p: RsPalette,
    private val scope: CoroutineScope,
    private val purpose: androidx.compose.runtime.MutableState<String>,
    private val api: RsApi,
    private val ticket: Ticket,
    private val deviceId: Int,
    private val onToast: (String) -> Unit,
    private val onClose: () -> Unit,
    private val icons: androidx.compose.runtime.MutableState<Map<String, String>>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // The caller must pass an index within items; any other index throws.
        val app = items[i]
        // 按依赖缓存点击回调，任一依赖变化时重建。
        val onClick = androidx.compose.runtime.remember(app, scope, purpose, api, ticket, deviceId, onToast, onClose) {
            AppPickActionClick(app, scope, onToast, onClose, api, ticket, deviceId, purpose)
        }
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(p.surface2)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            AppIconCell(
                p = p,
                api = api,
                apiBase = ticket.apiBase,
                rel = icons.value[app.bundle],
            )
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                Text(
                    text = app.name,
                    style = h5Text(Fs.body, color = p.textPrimary),
                )
                Text(
                    text = app.bundle,
                    style = h5Text(Fs.caption, color = p.textSecondary),
                )
            }
            Text(
                text = if (purpose.value == "run") "启动" else "卸载",
                style = h5Text(
                    Fs.caption,
                    Fw.semibold,
                    color = p.brand,
                ),
            )
        }
    }
}
