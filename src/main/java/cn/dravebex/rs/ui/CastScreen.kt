package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.cast.ChromeHits
import cn.dravebex.rs.cast.DualCast
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.StreamQuality
import kotlinx.coroutines.delay

/**
 * 控制 chrome：
 * 状态 pill · 顶栏(返回+信息+显栏) · 底部可折叠 dock · 半屏 sheet(reboot 带确认)。
 */
@Composable
fun CastChrome(
    device: DeviceItem,
    devices: List<DeviceItem>,
    cast: DualCast,
    hits: ChromeHits,
    onClose: () -> Unit,
    onSwitch: (DeviceItem) -> Unit,
    onRenew: () -> Unit,
) {
    // The state objects are held as well as delegated so that castEffect, which is not composable,
    // can write status, connecting and toast from connection callbacks.
    val statusState = remember { mutableStateOf("准备") }
    var status by statusState
    val connectingState = remember { mutableStateOf(false) }
    var connecting by connectingState
    var menuOpen by remember { mutableStateOf(false) }   // 顶栏：顶缘触发条点开
    var barShown by remember { mutableStateOf(true) }    // 显栏
    var dockExpanded by remember { mutableStateOf(true) }
    // 半屏 sheet：reboot(带确认) / leave / switch / keyboard / tools / "" 关闭
    val sheetState = remember { mutableStateOf("") }
    var sheet by sheetState
    var appPanelOpen by remember { mutableStateOf(false) } // 应用汇总面板
    var peekShown by remember { mutableStateOf(false) }    // 关浮球后右缘触发条，点击还原
    // 推流质量
    var quality by remember { mutableStateOf(StreamQuality.MID) }
    // Typed text lives at this level, so it survives closing and reopening the keyboard sheet
    // unless sendText changes it.
    val keyboardTextState = remember { mutableStateOf("") }
    var keyboardText by keyboardTextState
    val toastState = remember { mutableStateOf("") }
    var toast by toastState
    var landscape by remember { mutableStateOf(false) } // 决定转屏后 toast 显 横屏/竖屏
    val ctx = LocalContext.current

    // 连接监听
    DisposableEffect(cast) { castEffect(cast, statusState, connectingState, toastState, this) }
    // sheet 打开时置 modal
    LaunchedEffect(sheet) { hits.modal = sheet.isNotEmpty() }
    // toast 自动消失
    LaunchedEffect(toast) { if (toast.isNotBlank()) { delay(1600); toast = "" } }

    // Drawing order follows declaration order, except where zIndex lifts the scrim, sheet, app
    // panel and toast above the rest.
    Box(Modifier.fillMaxSize()) {
        // 连接状态 pill
        if (connecting) Unit else
            Text("$status · ${displayName(device)}", color = Color.White, fontSize = 13.sp, modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 36.dp).background(Color(0x99000000), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 8.dp))

        // === 顶缘触发条 + 顶栏（中心名点开切换） ===
        Box(chromeHit(Modifier, hits, "edge").fillMaxWidth().height(28.dp).clickable { menuOpen = true })
        // The top bar is also forced visible while the leave or switch sheet is open, even if
        // menuOpen is false, so the bar that opened the sheet stays on screen behind it.
        if (menuOpen || sheet == "leave" || sheet == "switch") {
            Row(chromeHit(Modifier, hits, "topbar").fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0x99000000), Color.Transparent))).statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Setting menuOpen here keeps the top bar shown after the leave sheet is
                // dismissed.
                Chip("‹") { sheet = "leave"; menuOpen = true }
                Column(Modifier.weight(1f).clickable { sheet = "switch" }, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(displayName(device), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(expireLabel(device.expire), color = Color(0xFFD6C4A4), fontSize = 11.sp)
                }
                // This toggle and the one in the tools sheet both flip the same barShown.
                Chip(if (barShown) "隐栏" else "显栏") { barShown = !barShown }
            }
        } else Unit
        // === 悬浮球：打开工具 sheet ===
        if (!peekShown && sheet != "tools") FloatBall(hits) { sheet = "tools"; menuOpen = false }
        // === 藏起后右缘只剩细条，点击还原 ===
        if (peekShown && sheet != "tools") Box(chromeHit(Modifier, hits, "peek").align(Alignment.CenterEnd).size(10.dp, 56.dp)
            .background(Color(0xFFE8A33D).copy(alpha = 0.5f), RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
            .clickable { peekShown = false })

        // === 底部可折叠 dock ===
        if (barShown && sheet != "tools") {
            // The whole dock is hidden while the tools sheet is open or the bar is hidden.
            // dockExpanded keeps its value across that.
            if (dockExpanded) {
                Column(chromeHit(Modifier, hits, "dock").align(Alignment.BottomCenter).padding(horizontal = 12.dp, vertical = 6.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xB80E0C0A)).padding(bottom = 10.dp)) {
                    // Tapping the 16dp grip strip at the top collapses the dock to the small pill
                    // below.
                    Box(Modifier.fillMaxWidth().height(16.dp).clickable { dockExpanded = false }, contentAlignment = Alignment.Center) {
                        Box(Modifier.size(32.dp, 3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x8CE8A33D)))
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        DockItem(CastToolId.Leave, "返回") { sheet = "leave" }
                        DockItem(CastToolId.NavHome, "Home") { cast.ctrl("home", "主页") }
                        DockItem(CastToolId.NavTasks, "多任务") { cast.ctrl("two_home", "多任务") }
                        DockItem(CastToolId.Keyboard, "键盘") { sheet = "keyboard" }
                    }
                }
            } else {
                // The collapsed pill registers under the same "dock" hit tag as the expanded dock.
                // Tapping it expands the dock again.
                Box(chromeHit(Modifier, hits, "dock").align(Alignment.BottomCenter).padding(bottom = 4.dp).size(88.dp, 18.dp).clip(RoundedCornerShape(999.dp)).background(Color(0x990E0C0A)).clickable { dockExpanded = true }, contentAlignment = Alignment.Center) {
                    Box(Modifier.size(28.dp, 3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xA0E8A33D)))
                }
            }
        } else Unit

        // === 半屏 sheet：reboot(带确认) / leave / switch / keyboard ===
        if (sheet.isNotEmpty()) {
            // 遮罩点关闭
            Box(Modifier.fillMaxSize().zIndex(30f).background(Color.Black.copy(alpha = 0.45f)).clickable { sheet = "" })
            // The empty clickable on the sheet consumes taps that would otherwise fall through to
            // the scrim below and close the sheet. The source is remembered inside this branch, so
            // a new one is made each time a sheet opens.
            val src = remember { MutableInteractionSource() } // 吞点击不穿透
            // zIndex 31 keeps the sheet above the scrim at 30. The app panel sits at 35 and the
            // toast at 40, so both stay visible over an open sheet.
            Column(Modifier.align(Alignment.BottomCenter).zIndex(31f).fillMaxWidth().clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).background(Color(0xFF1A1714)).padding(16.dp).clickable(indication = null, interactionSource = src) {}) {
                // Any non-empty value not matched here, including "tools", falls through to the
                // tools sheet.
                when (sheet) {
                    "leave" -> {
                        Text("离开控机？", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("画面会断开。可随时从云机网格再打开。", color = Color(0xFFB8B0A4), fontSize = 13.sp)
                        // Exit calls onClose without clearing sheet. Any cleanup is left to the
                        // caller.
                        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) { Ghost("继续看") { sheet = "" }; Go("退出") { onClose() } }
                    }
                    "reboot" -> {
                        // 只重启这一台，带确认
                        Text("重启 ${displayName(device)}？", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("只重启这一台。正在看的画面会断开，稍后需重连。", color = Color(0xFFB8B0A4), fontSize = 13.sp)
                        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Ghost("取消") { sheet = "" }
                            // The reboot request is sent first, then the sheet closes. The only
                            // way to reach this is through the confirm sheet opened by the Reboot
                            // tool.
                            Go("重启") { cast.ctrl("client/reboot", "重启"); sheet = "" }
                        }
                    }
                    "switch" -> {
                        Text("切换云机", color = Color.White, fontWeight = FontWeight.Bold)
                        Text("同时只控一台。", color = Color(0xFFB8B0A4), fontSize = 13.sp)
                        // devices includes the current device, which is shown but disabled.
                        for (d in devices) {
                            // The current device stays listed but cannot be tapped, and it is
                            // drawn in the accent colour.
                            val same = d.id == device.id
                            val lbl = "${displayName(d)}  #${d.id}"
                            Text(lbl, Modifier.fillMaxWidth().clickable(enabled = !same) { onSwitch(d) }.padding(vertical = 10.dp), color = if (same) Color(0xFFE8A33D) else Color.White)
                        }
                    }
                    "keyboard" -> {
                        Text("键盘输入", color = Color.White, fontWeight = FontWeight.Bold)
                        // Edits write straight into keyboardTextState, the same object handed to
                        // sendText.
                        FormField(true, "输入文字粘贴到云机", keyboardText, { keyboardText = it })
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Ghost("取消") { sheet = "" }
                            // sendText gets the state objects rather than their values, so it can
                            // read the text and change the field or the sheet itself.
                            Go("发送") { sendText(cast, keyboardTextState, sheetState) }
                        }
                    }
                    else -> {
                        // === 工具 sheet：分「常用 / 更多」两段带标题 ===
                        Text("常用", color = Color(0xFFA0A0A0), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) // 组标题
                        // With perRow = 6, the six common tools fit in a single row. Their order
                        // here is the order shown on screen.
                        ToolCircleRow(listOf<Pair<CastToolId, () -> Unit>>(
                            // 顺序：Home · 多任务 · 粘贴 · 重连 · 切换 · 离开
                            CastToolId.NavHome to { cast.ctrl("home", "主页") },
                            CastToolId.NavTasks to { cast.ctrl("two_home", "多任务") },
                            CastToolId.Paste to { pasteClipboard(ctx, cast, toastState, sheetState) },
                            CastToolId.Reconnect to { cast.ctrl("client/reconnect", "重连") },
                            CastToolId.SwitchDevice to { sheet = "switch" },
                            CastToolId.Leave to { sheet = "leave" },
                        ), perRow = 6, itemSize = 42.dp)

                        // 分隔线：常用→更多 分界
                        Box(Modifier.fillMaxWidth().padding(vertical = 10.dp).height(1.dp).background(Color(0xFFE8A33D).copy(alpha = 0.15f)))

                        // 更多类
                        Text("更多", color = Color(0xFFA0A0A0), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) // 组标题
                        // With perRow = 4, the twelve "more" tools form three rows. Rotate only
                        // flips landscape to pick its toast text and sends nothing to cast.
                        ToolCircleRow(listOf<Pair<CastToolId, () -> Unit>>(
                            CastToolId.VolUp to { cast.ctrl("client/volume_up", "音量+") },
                            CastToolId.VolDown to { cast.ctrl("client/volume_down", "音量-") },
                            CastToolId.Control to { cast.ctrl("client/control_center_show", "控制中心") },
                            CastToolId.Scan to { cast.ctrl("client/scan_qr", "扫码") },
                            CastToolId.Apps to { sheet = ""; appPanelOpen = true },
                            CastToolId.Reboot to { sheet = "reboot" },
                            CastToolId.Rotate to { landscape = !landscape; toast = if (landscape) "已横屏" else "已竖屏" },
                            CastToolId.LockOri to { cast.ctrl("client/lock_orientation", "竖排锁") },
                            CastToolId.UnlockOri to { cast.ctrl("client/unlock_orientation", "解竖排") },
                            CastToolId.Renew to onRenew,
                            CastToolId.Machine to { cast.ctrl("client/ensure_machine", "一键机况") },
                            CastToolId.Anjian to { cast.ctrl("client/ensure_anjian", "按键升到最新") },
                            CastToolId.BallOff to { peekShown = true; sheet = "" },
                        ), perRow = 4, itemSize = 48.dp)
                        // barShown is flipped before the toast text is chosen, so the toast
                        // describes the new state. The sheet closes at the same time.
                        Text(if (barShown) "隐藏控制栏 · 沉浸看视频" else "显示控制栏", modifier = Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFE8A33D).copy(alpha = 0.1f)).border(1.5.dp, Color(0xFFE8A33D).copy(alpha = 0.35f), RoundedCornerShape(12.dp)).clickable { barShown = !barShown; sheet = ""; toast = if (barShown) "已显示控制栏" else "已隐藏控制栏 · 沉浸观看" }.padding(vertical = 10.dp), color = Color(0xFFF0D78C), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        // 推流质量切换（按当前值高亮）
                        Row(Modifier.padding(top = 10.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The highlight follows the local quality value, which starts at MID
                            // whenever this composable enters composition. Tapping a chip updates
                            // the highlight and calls cast.setQuality with that entry's id.
                            for (q in StreamQuality.entries) {
                                val active = quality == q
                                Text(q.label, Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                    .background(if (active) Color(0xFFE8A33D) else Color(0xFF2A241F))
                                    .clickable { quality = q; cast.setQuality(q.id) }
                                    .padding(vertical = 8.dp),
                                    color = if (active) Color(0xFF1A120B) else Color.White,
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        }
        // === 应用汇总面板 ===
        if (appPanelOpen) Box(Modifier.fillMaxSize().zIndex(35f)) {
            // The ticket and api are read again on every recomposition of the panel, while it
            // stays open.
            val ticket = cast.appTicket()
            val api = cast.appApi()
            AppPickPanel(true, ticket, api, device.id, displayName(device),
                onClose = { appPanelOpen = false },
                onToast = { toast = it },
            )
        }
        // === toast ===
        // zIndex(40) 盖过底栏
        if (toast.isNotBlank()) Text(toast, color = Color.White, fontSize = 12.sp, modifier = Modifier.align(Alignment.BottomCenter).zIndex(40f).padding(bottom = 96.dp).clip(RoundedCornerShape(99.dp)).background(Color(0xEB0B0E14)).padding(horizontal = 12.dp, vertical = 8.dp))
    }
}
