/*
 * Draws one device card in a lazy list: a tappable 9:16 thumbnail, the name and expiry text, and a
 * sideways-scrolling strip of pill buttons. The class holds the whole device list and every
 * handler, and invoke picks its device by index. Most buttons pass the row's device to a callback,
 * but the app button writes it into the shared appPick state instead. Act draws every pill.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.UserFlags

internal class PhonesPaneItem(
    private val items: List<DeviceItem>,
    private val palette: RsPalette,
    private val onOpen: (DeviceItem) -> Unit,
    private val dark: Boolean,
    private val flags: UserFlags,
    private val onRenew: (DeviceItem?) -> Unit,
    private val onAuth: (DeviceItem) -> Unit,
    private val onRevoke: (DeviceItem) -> Unit,
    private val onMove: (DeviceItem) -> Unit,
    private val onReboot: (DeviceItem) -> Unit,
    private val appPick: MutableState<DeviceItem?>,
) {
    /**
     * The index must be inside items, or items[i] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Clip comes before background so the fill follows the 16dp corners. Padding comes last,
        // so the content sits inside the fill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(palette.cardBg)
                .padding(12.dp),
        ) {
            // device thumbnail, opens the device on tap
            Box(modifier = Modifier.width(64.dp).aspectRatio(9f / 16f).clip(RoundedCornerShape(12.dp)).clickable { onOpen(item) }) {
                // The box is 64dp wide, and the 9:16 ratio makes it 64 / (9/16) ≈ 113.8dp tall.
                // The shot fills that box, and the clip rounds it.
                DeviceShot(dark, item.id, modifier = Modifier.fillMaxSize())
            }
            // weight(1f) gives the text column all the width the thumbnail leaves.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(displayName(item), color = palette.textPrimary, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold)
                Text(expireLabel(item.expire), color = palette.textSecondary,
                    fontSize = 12.sp)
                // Seven buttons are wider than a phone's row, so the row scrolls sideways.
                Row(
                    modifier = Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Opening is reachable both from this pill and from the thumbnail.
                    Act("打开", palette.brand) { onOpen(item) }
                    // 续费:仅在可购买设备时显示
                    if (flags.canBuyDevice) Act("续费", palette.textSecondary) { onRenew(null) }
                    Act("授权", palette.textSecondary) { onAuth(item) }
                    Act("收回", palette.textSecondary) { onRevoke(item) }
                    Act("移机", palette.textSecondary) { onMove(item) }
                    // No callback runs here. Any composable reading appPick recomposes with this
                    // device.
                    Act("应用", palette.textSecondary) { appPick.value = item }
                    Act("重启", palette.textSecondary) { onReboot(item) }
                }
            }
        }
    }
}

/** 行内小按钮：描边胶囊 + 文字，颜色同描边 */
@Composable
internal fun Act(label: String, color: Color, onClick: () -> Unit) {
    // A 99dp radius is more than half of a caption pill's height, so both ends come out fully
    // round. The clip comes before clickable so the ripple stays inside the pill. The padding
    // comes after clickable, so the padded area also takes taps. The border uses the label colour
    // at 45% alpha.
    Text(label, style = h5Text(Fs.caption, Fw.semibold, color, 1.2f),
        modifier = Modifier.clip(RoundedCornerShape(99.dp)).border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(99.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp))
}
