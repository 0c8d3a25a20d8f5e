package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Ticket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MsgsScreen(s: NavStore) {
    ShellV3(s, current = Screen.Msgs) {
        // The back arrow goes to Home rather than popping the stack.
        SubBar(s.dark, "消息") { s.go(Screen.Home) }
        Text("服务消息", modifier = Modifier.padding(10.dp), color = sub(s.dark))
    }
}

/// 页面配色 token。
data class RsPalette(val brand: Color, val success: Color, val danger: Color,
    val bg: Color, val surface: Color, val border: Color,
    val textPrimary: Color, val textSecondary: Color)

/**
 * Both palettes fill the same slots, so screens switch between them with no per-field checks.
 */
val LightPalette = RsPalette(
    brand = BrandStrong, success = SuccessInk, danger = DangerInk,
    bg = SoftGrey, surface = Color.White, border = BrandSoft,
    textPrimary = InkBlue, textSecondary = MutedBlue,
)

/**
 * Border is white at 0x33 alpha, about 20%, so it works over any dark surface.
 */
val DarkPalette = RsPalette(
    brand = BrandDark, success = SuccessDark, danger = DangerDark,
    bg = BgDarkV3, surface = SurfaceDark, border = Color(0x33FFFFFF.toInt()),
    textPrimary = Color(0xFFE5E7EB), textSecondary = Color(0xFF9CA3AF),
)

/// 把 status 映射为标签文案。
fun statusBadgeTag(status: String): String = when (status) {
    "pending" -> "待签收"
    "returned" -> "已归还"
    "return_pending", "return_failed", "loss", "deduct" -> "归还中"
    "out_overdue" -> "超期"
    "wait_redeem", "payed" -> "待兑换"
    "normal" -> "借用中"
    else -> status
}

/// 状态色带边框的 Badge。
@Composable
fun StatusBadge(text: String, color: Color, dark: Boolean) {
    // Dark mode uses a stronger fill (0.18 vs 0.12 alpha) so the tint still shows on dark
    // surfaces.
    val bg = if (dark) color.copy(alpha = 0.18f) else color.copy(alpha = 0.12f)
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .border(1.dp, color.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, style = h5Text(fontSize = Fs.caption, fontWeight = FontWeight(700), color = color)) }
}

/// 成功强调 Banner。
@Composable
fun ConfirmBanner(text: String, p: RsPalette) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(10.dp))
            .border(1.dp, p.success.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
            .background(p.success.copy(alpha = 0.1f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) { Text(text, style = h5Text(fontSize = Fs.body, color = p.success)) }
}

/// 空状态（提示用户下一步动作）。
@Composable
fun EmptyGuide(s: NavStore, icon: ImageVector? = null, title: String, sub: String, ctaLabel: String? = null, cta: (() -> Unit)? = null) {
    Box(Modifier.padding(16.dp), contentAlignment = Alignment.Center) {
        EmptyBox(dark = s.dark, icon = icon, title = title, text = sub, actionLabel = ctaLabel, onAction = cta)
    }
}

/// 扫码入口卡（主扫 + 右侧从相册识别链接）。
@Composable
fun ScanEntryBox(p: RsPalette, scanLabel: String, photoLabel: String, onScan: () -> Unit, onPhoto: () -> Unit) {
    Row(Modifier.padding(16.dp).fillMaxWidth().border(1.dp, p.border, RoundedCornerShape(14.dp))
            .background(p.surface, RoundedCornerShape(14.dp)).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Button(onClick = onScan, modifier = Modifier.weight(1f), colors = primaryBtnColors(p.brand)) {
            Text(scanLabel, style = h5Text(fontSize = Fs.body, fontWeight = FontWeight(650), color = Color.White))
        }
        // Text with clickable instead of a button; the 8.dp padding after clickable widens the tap
        // area.
        Text("从相册识别", color = p.brand, fontSize = Fs.caption,
            fontWeight = FontWeight(650), modifier = Modifier.clickable { onPhoto() }.padding(8.dp))
    }
    // Held only with remember, so the switch goes back to on whenever ScanEntryBox leaves the
    // composition. Nothing here stores or reads it elsewhere.
    var on by remember { mutableStateOf(true) }
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("借出/归还提醒", style = h5Text(fontSize = Fs.caption, color = p.textSecondary), modifier = Modifier.weight(1f))
        Text(if (on) "开" else "关", style = h5Text(fontSize = Fs.caption, fontWeight = FontWeight(650),
            color = if (on) p.brand else p.textSecondary))
        Switch(checked = on, onCheckedChange = { on = it }, colors = SwitchDefaults.colors(checkedTrackColor = p.brand.copy(alpha = .5f), checkedThumbColor = p.brand))
    }
}

/// 底部行动区。
@Composable
fun RsBottomBar(content: @Composable () -> Unit) { content() }

/// 兑换页主体：开新机/续费切换、兑换码输入、续费时的设备选择与提交。
@Composable
private fun RedeemScreenContent(
    dark: Boolean,
    onBack: () -> Unit,
    p: RsPalette,
    onGoBuy: () -> Unit,
    codeText: MutableState<String>,
    isNew: MutableState<Boolean>,
    codes: List<String>,
    countsMatch: Boolean,
    toast: (String) -> Unit,
    scope: CoroutineScope,
    api: RsApi,
    ticket: Ticket,
    onMyCards: () -> Unit,
    devices: MutableState<List<DeviceItem>>,
    selected: MutableState<Set<Int>>,
    busy: MutableState<Boolean>,
) {
    SubBar(dark, "兑换开卡", onBack)
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("兑换开卡", modifier = Modifier.padding(bottom = 6.dp),
            style = h5Text(fontSize = 18.sp, fontWeight = Fw.display, color = p.textPrimary))
        Text("可粘贴多张（逗号/空格/换行，最多 50）。开新机只传码；续费须码数=机数。",
            modifier = Modifier.padding(bottom = 14.dp),
            style = h5Text(fontSize = Fs.caption, color = p.textSecondary))
        // The buy-device guide shows only in new-device mode with no code text. Switching to
        // renewal hides it even when the text is empty.
        if (codeText.value.isBlank() && isNew.value) {
            EmptyGuideBox(dark, "暂无记录", "还没有填写兑换码？也可以先去购机开通", "去购机吧", onGoBuy)
        }
        Column(Modifier.padding(top = 14.dp).h5Card(p).padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // true means new device and false means renewal. Tapping a tab only flips isNew
                // and leaves the codes and the selection as they are.
                for ((value, label) in listOf(true to "开新机", false to "续费")) {
                    val on = isNew.value == value
                    Text(label,
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, if (on) p.brand else p.border, RoundedCornerShape(10.dp))
                            .background(if (on) p.brand.copy(alpha = 0.12f) else Color.Transparent)
                            .clickable { isNew.value = value }
                            .padding(vertical = 10.dp),
                        textAlign = TextAlign.Center,
                        style = h5Text(fontSize = Fs.caption, fontWeight = FontWeight(650),
                            color = if (on) p.brand else p.textSecondary))
                }
            }
            Text("兑换码", modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
                style = h5Text(fontSize = Fs.caption, fontWeight = FontWeight(650), color = p.textSecondary))
            FormField(dark, "粘贴多张，逗号/换行分隔", codeText.value, { codeText.value = it })
            // The recognised count is hidden while no codes are parsed.
            if (codes.isNotEmpty()) {
                Text("已识别 ${codes.size} 张", modifier = Modifier.padding(top = 6.dp),
                    style = h5Text(fontSize = Fs.caption, color = p.textSecondary))
            }
            // Device selection applies only to renewal. In new-device mode only codes are sent.
            if (!isNew.value) {
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // False for an empty device list, so the label then reads "select all", and
                    // tapping it sets an empty selection.
                    val allSelected = devices.value.isNotEmpty() && devices.value.all { it.id in selected.value }
                    Text(if (allSelected) "取消全选" else "全选",
                        modifier = Modifier.clickable {
                            // "Select all" replaces the set with the listed ids, dropping any
                            // others. "Deselect all" clears everything.
                            selected.value = if (allSelected) emptySet() else devices.value.map { it.id }.toSet()
                        },
                        style = h5Text(fontSize = Fs.caption, fontWeight = FontWeight(650), color = p.brand))
                    Text("反选",
                        modifier = Modifier.clickable {
                            val ids = devices.value.map { it.id }.toSet()
                            // Inverts only the ids of the listed devices and keeps selected ids
                            // that are not in the list. Example: devices {1,2,3}, selected {2,9}
                            // gives {1,3,9}.
                            selected.value = ids.filter { it !in selected.value }.toSet() +
                                selected.value.filter { it !in ids }
                        },
                        style = h5Text(fontSize = Fs.caption, fontWeight = FontWeight(650), color = p.brand))
                }
                for (device in devices.value) {
                    val checked = device.id in selected.value
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, p.border, RoundedCornerShape(10.dp))
                            .clickable {
                                // checked is read when the row is composed, and the tap toggles
                                // from that value.
                                selected.value = if (checked) selected.value - device.id else selected.value + device.id
                            }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(if (checked) "☑" else "☐", style = h5Text(fontSize = Fs.body, color = p.brand))
                        // A blank name falls back to "#id", so the row then shows the id twice.
                        Text(device.name.ifBlank { "#${device.id}" },
                            modifier = Modifier.padding(start = 8.dp).weight(1f),
                            style = h5Text(fontSize = Fs.body, color = p.textPrimary))
                        Text("#${device.id}", style = h5Text(fontSize = Fs.caption, color = p.textSecondary))
                    }
                }
                // The hint turns to the danger colour and adds "(must be equal)" while countsMatch
                // is false.
                Text("已选 ${selected.value.size} 台 · 码 ${codes.size} 张" + (if (!countsMatch) "（须相等）" else ""),
                    modifier = Modifier.padding(top = 8.dp),
                    style = h5Text(fontSize = Fs.caption, color = if (countsMatch) p.textSecondary else p.danger))
            }
            // Busy wins over the mode, so the label reads "processing" whenever a submit is in
            // flight.
            val label = if (busy.value) "处理中…" else if (isNew.value) "兑换" else "确认续费"
            CheckoutGo(label, dark, Modifier.fillMaxWidth().padding(top = 14.dp),
                !busy.value && countsMatch && codes.isNotEmpty()) {
                // The button's enabled flag already blocks these cases, but the handler checks
                // again. A tap while busy with codes present does nothing and shows no toast.
                if (busy.value || codes.isEmpty()) {
                    if (codes.isEmpty()) toast("请输入兑换码")
                } else if (!isNew.value && !countsMatch) {
                    toast("续费须码数=机数")
                } else {
                    // Busy is set before launching, so a second tap before the coroutine runs is
                    // ignored. submitRedeem receives busy along with the other state it works on.
                    busy.value = true
                    scope.launch { submitRedeem(codes, toast, isNew, selected, api, ticket, busy, codeText) }
                }
            }
            Text("查看我的兑换卡 ›",
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).clickable(onClick = onMyCards),
                textAlign = TextAlign.Center,
                style = h5Text(fontSize = Fs.body, fontWeight = FontWeight(650), color = p.brand))
        }
    }
}
