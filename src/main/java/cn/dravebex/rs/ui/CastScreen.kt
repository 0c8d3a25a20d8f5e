/*
 * Draws the control layer laid over a cast device screen and turns its taps into either DualCast
 * commands or changes to local UI state. CastChrome owns all state as remembered MutableState
 * values, and small non-composable helpers receive those state objects so that cast callbacks and
 * button handlers can change them. The edge strip, top bar, dock, peek strip and floating ball are
 * wrapped by chromeHit, which writes each one's window rectangle into ChromeHits under a string
 * key; an open sheet sets hits.modal. Layering uses zIndex: the ball at 20, the sheet scrim and
 * panel at 30 and 31, the app panel at 35 and the toast at 40.
 */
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
import android.content.Context
import android.content.ClipboardManager
import android.graphics.RectF
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.shadow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.Dp
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.max
import kotlin.math.roundToInt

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
    // can write status, streaming and toast from connection callbacks.
    val statusState = remember { mutableStateOf("准备") }
    // Starts as the initial text, then is replaced by every message the cast status listener
    // delivers. It is shown in the pill until streaming turns true.
    var status by statusState
    // In this file streaming only ever goes from false to true. castEffect sets it on one exact
    // status message and nothing here sets it back, so once it is set the status pill stays
    // hidden.
    val streamingState = remember { mutableStateOf(false) }
    var streaming by streamingState
    var menuOpen by remember { mutableStateOf(false) }   // 顶栏：顶缘触发条点开
    var barShown by remember { mutableStateOf(true) }    // 显栏
    // Chooses between the full dock with four buttons and the small collapsed handle. The 16dp
    // grip row collapses the dock and tapping the handle expands it again.
    var dockExpanded by remember { mutableStateOf(true) }
    // 半屏 sheet：reboot(带确认) / leave / switch / keyboard / tools / "" 关闭
    val sheetState = remember { mutableStateOf("") }
    // Names the open sheet; the empty string means none is open. Any non-empty value other than
    // leave, reboot, switch or keyboard falls through to the tools content, and the floating ball
    // sets it to tools. The LaunchedEffect keyed on it sets hits.modal to true while it is
    // non-empty.
    var sheet by sheetState
    var appPanelOpen by remember { mutableStateOf(false) } // 应用汇总面板
    var peekShown by remember { mutableStateOf(false) }    // 关浮球后右缘触发条，点击还原
    // 推流质量
    var quality by remember { mutableStateOf(StreamQuality.MID) }
    // Keeps the keyboard sheet's text across openings of that sheet. sendText clears it only after
    // a non-blank send; Cancel keeps it.
    val keyboardTextState = remember { mutableStateOf("") }
    var keyboardText by keyboardTextState
    // A blank value hides the toast. It is written by the status listener, the paste helper, the
    // app panel, Rotate and the bar toggle. The LaunchedEffect keyed on it clears it after 1600
    // ms, and a new, different text restarts that wait. Setting the same text again does not
    // restart it, because the key is unchanged.
    val toastState = remember { mutableStateOf("") }
    var toast by toastState
    var landscape by remember { mutableStateOf(false) } // 决定转屏后 toast 显 横屏/竖屏
    // pasteClipboard needs this to reach the system clipboard service.
    val ctx = LocalContext.current

    // 连接监听
    DisposableEffect(cast) { castEffect(cast, statusState, streamingState, toastState, this) }
    // sheet 打开时置 modal
    LaunchedEffect(sheet) { hits.modal = sheet.isNotEmpty() }
    // toast 自动消失
    LaunchedEffect(toast) { if (toast.isNotBlank()) { delay(1600); toast = "" } }

    // Children are drawn in order. zIndex then lifts the ball, sheet, app panel and toast above
    // the pill, edge strip, top bar and dock, which stay on the default layer.
    Box(Modifier.fillMaxSize()) {
        // 连接状态 pill
        if (streaming) Unit else
            Text("$status · ${displayName(device)}", color = Color.White, fontSize = 13.sp, modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 36.dp).background(Color(0x99000000), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 8.dp))

        // === 顶缘触发条 + 顶栏（中心名点开切换） ===
        Box(chromeHit(Modifier, hits, "edge").fillMaxWidth().height(28.dp).clickable { menuOpen = true })
        // The top bar is shown while menuOpen is true or while the leave or switch sheet is open.
        // In this file only the floating ball's tap handler sets menuOpen back to false.
        if (menuOpen || sheet == "leave" || sheet == "switch") {
            // chromeHit runs only while this Row is in composition, so the topbar rectangle is
            // written only while the bar is shown.
            Row(chromeHit(Modifier, hits, "topbar").fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0x99000000), Color.Transparent))).statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The back chip opens the leave confirmation and also forces menuOpen to true, so
                // the bar stays up after that sheet closes.
                Chip("‹") { sheet = "leave"; menuOpen = true }
                // The device name area takes all the width between the two chips, and tapping
                // anywhere in it opens the switch sheet.
                Column(Modifier.weight(1f).clickable { sheet = "switch" }, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(displayName(device), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(expireLabel(device.expire), color = Color(0xFFD6C4A4), fontSize = 11.sp)
                }
                // Toggles barShown, which hides or shows the bottom dock. The tools sheet offers
                // the same toggle and adds a toast.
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
            // The dock is hidden while barShown is false or the tools sheet is open. Both dock
            // forms register under the same key, dock, so the stored rectangle follows whichever
            // form is shown.
            if (dockExpanded) {
                // chromeHit comes first in this chain, so the rectangle it records is the outer
                // box, including the 12dp by 6dp padding around the rounded panel.
                Column(chromeHit(Modifier, hits, "dock").align(Alignment.BottomCenter).padding(horizontal = 12.dp, vertical = 6.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xB80E0C0A)).padding(bottom = 10.dp)) {
                    // The grip row spans the full width but is only 16dp high; tapping it
                    // collapses the dock.
                    Box(Modifier.fillMaxWidth().height(16.dp).clickable { dockExpanded = false }, contentAlignment = Alignment.Center) {
                        Box(Modifier.size(32.dp, 3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x8CE8A33D)))
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // Home and multitask pass a command path and a label straight to
                        // cast.ctrl. Leave and Keyboard only open sheets.
                        DockItem(CastToolId.Leave, "返回") { sheet = "leave" }
                        DockItem(CastToolId.NavHome, "Home") { cast.ctrl("home", "主页") }
                        DockItem(CastToolId.NavTasks, "多任务") { cast.ctrl("two_home", "多任务") }
                        DockItem(CastToolId.Keyboard, "键盘") { sheet = "keyboard" }
                    }
                }
            } else {
                // The collapsed form is an 88x18dp pill; tapping it restores the full dock.
                Box(chromeHit(Modifier, hits, "dock").align(Alignment.BottomCenter).padding(bottom = 4.dp).size(88.dp, 18.dp).clip(RoundedCornerShape(999.dp)).background(Color(0x990E0C0A)).clickable { dockExpanded = true }, contentAlignment = Alignment.Center) {
                    Box(Modifier.size(28.dp, 3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xA0E8A33D)))
                }
            }
        } else Unit

        // === 半屏 sheet：reboot(带确认) / leave / switch / keyboard ===
        if (sheet.isNotEmpty()) {
            // 遮罩点关闭
            Box(Modifier.fillMaxSize().zIndex(30f).background(Color.Black.copy(alpha = 0.45f)).clickable { sheet = "" })
            val src = remember { MutableInteractionSource() } // 吞点击不穿透
            // The panel sits at zIndex 31, just above the scrim at 30, whose tap clears sheet, and
            // it is anchored to the bottom edge.
            Column(Modifier.align(Alignment.BottomCenter).zIndex(31f).fillMaxWidth().clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).background(Color(0xFF1A1714)).padding(16.dp).clickable(indication = null, interactionSource = src) {}) {
                // Matches sheet exactly. Every other non-empty value, including tools, renders the
                // tools content in the else branch.
                when (sheet) {
                    "leave" -> {
                        Text("离开控机？", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("画面会断开。可随时从云机网格再打开。", color = Color(0xFFB8B0A4), fontSize = 13.sp)
                        // Continue only closes the sheet. Exit calls onClose and does not reset
                        // sheet.
                        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) { Ghost("继续看") { sheet = "" }; Go("退出") { onClose() } }
                    }
                    "reboot" -> {
                        // 只重启这一台，带确认
                        Text("重启 ${displayName(device)}？", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("只重启这一台。正在看的画面会断开，稍后需重连。", color = Color(0xFFB8B0A4), fontSize = 13.sp)
                        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Ghost("取消") { sheet = "" }
                            // Only this confirmation sends the reboot command; the Reboot tool
                            // merely opens this sheet. The sheet closes right after cast.ctrl
                            // returns.
                            Go("重启") { cast.ctrl("client/reboot", "重启"); sheet = "" }
                        }
                    }
                    "switch" -> {
                        Text("切换云机", color = Color.White, fontWeight = FontWeight.Bold)
                        Text("同时只控一台。", color = Color(0xFFB8B0A4), fontSize = 13.sp)
                        // Lists every device. The current one, matched by id, is drawn amber and
                        // its click is disabled, so onSwitch is only ever called with a different
                        // device.
                        for (d in devices) {
                            val same = d.id == device.id
                            // The label is displayName, two spaces, then # and the id; for id 42
                            // the label ends in "  #42".
                            val lbl = "${displayName(d)}  #${d.id}"
                            Text(lbl, Modifier.fillMaxWidth().clickable(enabled = !same) { onSwitch(d) }.padding(vertical = 10.dp), color = if (same) Color(0xFFE8A33D) else Color.White)
                        }
                    }
                    "keyboard" -> {
                        Text("键盘输入", color = Color.White, fontWeight = FontWeight.Bold)
                        // Edits go through keyboardText, the delegate of keyboardTextState, so
                        // sendText reads the same value the field shows.
                        FormField(true, "输入文字粘贴到云机", keyboardText, { keyboardText = it })
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Ghost("取消") { sheet = "" }
                            // sendText gets the state objects rather than their values, so it can
                            // clear the text and close the sheet itself.
                            Go("发送") { sendText(cast, keyboardTextState, sheetState) }
                        }
                    }
                    else -> {
                        // === 工具 sheet：分「常用 / 更多」两段带标题 ===
                        Text("常用", color = Color(0xFFA0A0A0), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) // 组标题
                        // With columns = 6, the six common tools fit in a single row. Their order
                        // here is the order shown on screen.
                        ToolCircleRow(listOf<Pair<CastToolId, () -> Unit>>(
                            // 顺序：Home · 多任务 · 粘贴 · 重连 · 切换 · 离开
                            CastToolId.NavHome to { cast.ctrl("home", "主页") },
                            CastToolId.NavTasks to { cast.ctrl("two_home", "多任务") },
                            CastToolId.Paste to { pasteClipboard(ctx, cast, toastState, sheetState) },
                            CastToolId.Reconnect to { cast.ctrl("client/reconnect", "重连") },
                            CastToolId.SwitchDevice to { sheet = "switch" },
                            CastToolId.Leave to { sheet = "leave" },
                        ), columns = 6, circle = 42.dp)

                        // 分隔线：常用→更多 分界
                        Box(Modifier.fillMaxWidth().padding(vertical = 10.dp).height(1.dp).background(Color(0xFFE8A33D).copy(alpha = 0.15f)))

                        // 更多类
                        Text("更多", color = Color(0xFFA0A0A0), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) // 组标题
                        // With columns = 4, the twelve "more" tools form three rows. Rotate only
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
                        ), columns = 4, circle = 48.dp)
                        // Flips barShown, closes the sheet and sets a toast. The toast text is
                        // chosen from the new value, so turning the bar on shows the "shown"
                        // message.
                        Text(if (barShown) "隐藏控制栏 · 沉浸看视频" else "显示控制栏", modifier = Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFE8A33D).copy(alpha = 0.1f)).border(1.5.dp, Color(0xFFE8A33D).copy(alpha = 0.35f), RoundedCornerShape(12.dp)).clickable { barShown = !barShown; sheet = ""; toast = if (barShown) "已显示控制栏" else "已隐藏控制栏 · 沉浸观看" }.padding(vertical = 10.dp), color = Color(0xFFF0D78C), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        // 推流质量切换（按当前值高亮）
                        Row(Modifier.padding(top = 10.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The highlight follows the local quality value, which starts at MID
                            // whenever this composable enters composition. Tapping a chip updates
                            // the highlight and calls cast.setQuality with that entry.
                            for (q in StreamQuality.entries) {
                                // active compares against the local quality state, so the
                                // highlight moves at the tap itself, before cast reports anything.
                                val active = quality == q
                                // weight(1f) gives each quality chip an equal share of the row,
                                // however many StreamQuality entries exist.
                                Text(q.label, Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                    .background(if (active) Color(0xFFE8A33D) else Color(0xFF2A241F))
                                    .clickable { quality = q; cast.setQuality(q) }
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
            // appTicket and appApi are called again on every recomposition of this Box, and their
            // results are passed to AppPickPanel with the device id and name.
            val ticket = cast.appTicket()
            val api = cast.appApi()
            // The panel closes itself through onClose and reports messages through the shared
            // toast, which is drawn above it at zIndex 40.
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

/**
 * Each get/set pair below reads or writes the value of a MutableState passed in. This lets plain
 * functions such as castEffect, pasteClipboard and sendText change Compose state that CastChrome
 * owns.
 */
private fun getStatus(status: MutableState<String>) = status.value

private fun setStatus(status: MutableState<String>, v: String) { status.value = v }

private fun getReturnHint(returnHint: MutableState<Boolean>) = returnHint.value

private fun setReturnHint(returnHint: MutableState<Boolean>, v: Boolean) { returnHint.value = v }

private fun isStreaming(streaming: MutableState<Boolean>) = streaming.value

private fun setStreaming(streaming: MutableState<Boolean>, v: Boolean) { streaming.value = v }

private fun isExpanded(expanded: MutableState<Boolean>) = expanded.value

private fun setExpanded(expanded: MutableState<Boolean>, v: Boolean) { expanded.value = v }

private fun isPanelShown(panelShown: MutableState<Boolean>) = panelShown.value

private fun setPanelShown(panelShown: MutableState<Boolean>, v: Boolean) { panelShown.value = v }

private fun getSheet(sheet: MutableState<String>) = sheet.value

private fun setSheet(sheet: MutableState<String>, v: String) { sheet.value = v }

private fun isConnecting(connecting: MutableState<Boolean>) = connecting.value

private fun setConnecting(connecting: MutableState<Boolean>, v: Boolean) { connecting.value = v }

private fun isQualityOpen(qualityOpen: MutableState<Boolean>) = qualityOpen.value

private fun setQualityOpen(qualityOpen: MutableState<Boolean>, v: Boolean) { qualityOpen.value = v }

private fun getQuality(quality: MutableState<StreamQuality>) = quality.value

private fun setQuality(quality: MutableState<StreamQuality>, v: StreamQuality) { quality.value = v }

private fun getKeyboardText(keyboardText: MutableState<String>) = keyboardText.value

private fun setKeyboardText(keyboardText: MutableState<String>, v: String) { keyboardText.value = v }

private fun getToast(toast: MutableState<String>) = toast.value

private fun setToast(toast: MutableState<String>, v: String) { toast.value = v }

/**
 * Installs a status listener on cast for as long as the DisposableEffect keyed on cast is active.
 * Each time cast changes, the effect runs again and assigns a listener to the new object. Example:
 * the exact message that sets streaming matches none of the keyword tests, so it updates status
 * and streaming but not toast. A message ending in the dispatched suffix updates status and toast
 * only.
 */
private fun castEffect(cast: DualCast, status: MutableState<String>, streaming: MutableState<Boolean>, toast: MutableState<String>, effectScope: DisposableEffectScope): DisposableEffectResult {
    // Every status message is stored in status. One exact message also sets streaming.
    // Messages containing certain keywords are also copied into toast, so one message can
    // update all three states.
    cast.statusListener = { msg ->
        setStatus(status, msg)
        if (msg == "已出画") setStreaming(
            streaming,
            true
        )
        // 下发/发送/失败/清晰度/剪贴板相关的状态也进错误条
        if (
            msg.endsWith("已下发") ||
            msg.contains("已发送") ||
            msg.contains("失败") ||
            msg.contains("清晰度") ||
            msg.contains("剪贴板")
        ) {
            // The toast then clears 1600 ms later through CastChrome's LaunchedEffect; two
            // different messages in a row restart that wait.
            setToast(toast, msg)
        }
    }
    // Compose calls the dispose callback of the returned object when cast changes or CastChrome
    // leaves composition.
    return CastChromeDisposable()
}

/**
 * Reads the first item of the primary clip, coerces it to text, trims it and pastes it into cast,
 * then closes the sheet. A missing clip, a missing item or whitespace-only text all become the
 * empty string through the safe calls and orEmpty; in that case only the toast is set and the
 * sheet stays open.
 */
private fun pasteClipboard(ctx: Context, cast: DualCast, toast: MutableState<String>, sheet: MutableState<String>) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val text = cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString()?.trim().orEmpty()
    // An empty clipboard is reported in toast and nothing is sent.
    if (text.isEmpty()) {
        setToast(toast, "剪贴板是空的")
        return
    }
    // The trimmed text is what gets sent, so surrounding spaces and line breaks are dropped: "
    // hi\n" pastes as "hi".
    cast.paste(text)
    setSheet(sheet, "")
}

/**
 * Pastes the trimmed keyboard text, then empties the field and closes the sheet. Blank input does
 * nothing: the sheet stays open and the text is kept, even if it is only spaces.
 */
private fun sendText(cast: DualCast, keyboardText: MutableState<String>, sheet: MutableState<String>) {
    val u = getKeyboardText(keyboardText).trim()
    if (u.isNotBlank()) {
        cast.paste(u)
        setKeyboardText(keyboardText, "")
        setSheet(sheet, "")
    }
}

/**
 * Updates the remembered quality first, then tells cast. The quality chips run the same two steps
 * inline.
 */
private fun chooseQuality(quality: StreamQuality, cast: DualCast, qualityState: MutableState<StreamQuality>) {
    setQuality(qualityState, quality)
    cast.setQuality(quality)
}

/**
 * 按 key 记录该控件在窗口中的边界矩形，供命中判定；布局变化时随之更新。
 */
@Composable
private fun chromeHit(modifier: Modifier, hits: ChromeHits, key: String): Modifier {
    // Keyed on hits and key: a different ChromeHits or key disposes the old ChromeHitDisposable
    // and creates a new one.
    DisposableEffect(hits, key) {
        ChromeHitDisposable(hits, key)
    }
    // Runs after each placement, so the rectangle follows layout changes and, for the ball, every
    // drag offset. The Compose Rect is copied into an android.graphics.RectF as left, top, right
    // and bottom in window pixels.
    return modifier.onGloballyPositioned { c ->
        val b = c.boundsInWindow()
        hits.put(key, RectF(b.left, b.top, b.right, b.bottom))
    }
}

/**
 * Rounded text button for the top bar. Clipping before background and clickable keeps the fill and
 * the ripple inside the rounded shape, and the padding after clickable is part of the touch area.
 */
@Composable
private fun Chip(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = Color(0xFFE8C36A),
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xC712141A))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/**
 * Dock button: a 36dp tinted circle with the tool icon, above a small title. The whole column,
 * including its 6dp vertical padding, is the tap target.
 */
@Composable
private fun DockItem(id: CastToolId, title: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                // 圆徽章：阴影 → 裁剪 → 暖色填充 → 1.5dp 暖色描边
                .shadow(elevation = 4.dp, shape = CircleShape, clip = false, ambientColor = Color(0xFFE8A33D).copy(alpha = 0.2f), spotColor = Color(0xFFE8A33D).copy(alpha = 0.2f))
                .clip(CircleShape)
                .background(Color(0xFFE8A33D).copy(alpha = 0.18f))
                .border(width = 1.5.dp, color = Color(0xFFE8A33D).copy(alpha = 0.65f), shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 18dp, half the width of the 36dp badge.
            CastToolIcon(id, Modifier.size(18.dp), Color(0xFFF0D78C))
        }
        Text(
            title,
            modifier = Modifier.padding(top = 4.dp),
            color = Color(0xFFD6C4A4),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Secondary dark button, used in the sheets for cancel and continue.
 */
@Composable
private fun Ghost(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF2A241F))
            .clickable(onClick = onClick)
            .padding(12.dp),
        color = Color.White,
    )
}

/**
 * Primary amber button, paired with Ghost for the confirming action. It uses the same shape and
 * padding, so the two buttons match in size for the same label.
 */
@Composable
private fun Go(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFE8A33D))
            .clickable(onClick = onClick)
            .padding(12.dp),
        color = Color(0xFF1A120B),
    )
}

/** A circle row of tools. Always lays out [columns] items per row, evenly spaced */
@Composable
private fun ToolCircleRow(
    items: List<Pair<CastToolId, () -> Unit>>,
    columns: Int,
    circle: Dp,
) {
    // Each row is a full-width Row inside this Column, and the Column adds 4dp of horizontal
    // inset.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // chunked splits the items into rows of columns. The 13 entries given with columns 4 make
        // rows of 4, 4, 4 and 1; the 6 entries given with columns 6 make one full row. Rows built
        // with columns 4 get a 14dp bottom gap and 8dp spacing, and all others get 6dp for both.
        items.chunked(columns).forEach { rowItems ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = if (columns == 4) 14.dp else 6.dp),
                horizontalArrangement = Arrangement.spacedBy(if (columns == 4) 8.dp else 6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for ((id, onClick) in rowItems) {
                    // weight(1f) gives each tool the width (rowWidth minus spacing times (columns
                    // - 1)) divided by columns. The whole column, circle and label together, is
                    // the click target.
                    Column(
                        Modifier.weight(1f).clickable(onClick = onClick),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier
                                .size(circle)
                                .shadow(elevation = 4.dp, shape = CircleShape,
                                    ambientColor = Color(0xFFE8A33D).copy(alpha = 0.12f),
                                    spotColor = Color(0xFFE8A33D).copy(alpha = 0.12f))
                                .clip(CircleShape)
                                .background(Color(0x8C0E0C0A))
                                .border(1.dp, Color(0xFFE8A33D).copy(alpha = 0.40f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon is 46% of the circle: 42dp gives 19.32dp and 48dp gives
                            // 22.08dp.
                            CastToolIcon(id, Modifier.size(circle * 0.46f), Color(0xFFE8A33D))
                        }
                        // Labels are cut to a single line.
                        Text(id.label, color = Color(0xFFD6C4A4), fontSize = 10.sp, maxLines = 1,
                            modifier = Modifier.padding(top = 6.dp))
                    }
                }
                // fill the remaining slots so short rows keep the same item widths
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Hosts the draggable floating ball in a full-size layer at zIndex 20. It also prepares the shared
 * states and the glow animation that FloatingBallVariant uses.
 */
@Composable
private fun FloatBall(hits: ChromeHits, onClick: () -> Unit) {
    // rememberUpdatedState lets the pointer handler, which is keyed only on the available size,
    // call the latest onClick without being restarted when onClick changes.
    val currentOnClick = rememberUpdatedState(onClick)
    // Shared with the drag handler and read as dragging, which draws the ball at a fixed 0.95
    // scale and alpha.
    val pressed = remember { mutableStateOf(false) }
    // Filled by onGloballyPositioned on the ball body and passed on to the drag handler.
    val rootCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // 呼吸光晕：缩放与透明度往返循环
    val pulse = rememberInfiniteTransition(label = "ball-glow")
    // Scale runs from 0.90 to 1.18 and back with linear easing, 2400 ms each way, so one full
    // breath takes 4800 ms.
    val pulseScale = pulse.animateFloat(
        initialValue = 0.90f, targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow-scale",
    )
    // Alpha uses the same transition and timing, so it reaches 1.0 at the same moment the scale
    // reaches 1.18.
    val pulseAlpha = pulse.animateFloat(
        initialValue = 0.50f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow-alpha",
    )

    // fillMaxSize gives FloatingBallVariant the whole chrome area as its constraints, and those
    // constraints set the drag limits. zIndex 20 keeps the ball under the sheet scrim at 30.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(20f),
    ) {
        FloatingBallVariant(hits, currentOnClick, rootCoords, pressed, pulseScale, pulseAlpha)
    }
}

// Content of the floating ball's BoxWithConstraints: places the ball inside the available
// space, keeps drags within its bounds, and draws the halo, rim and camel mark.
@Composable
private fun BoxWithConstraintsScope.FloatingBallVariant(
    chromeHits: ChromeHits,
    onBallTap: State<() -> Unit>,
    ballCoordsState: MutableState<LayoutCoordinates?>,
    pressedState: MutableState<Boolean>,
    scaleState: State<Float>,
    alphaState: State<Float>,
) {
    val density = LocalDensity.current
    val ballSize = 64.dp
    val edgeMargin = 14.dp
    // All limits and positions below are in pixels, converted with the current density.
    val edgeMarginPx = with(density) { edgeMargin.toPx() }
    val topInset = 64.dp
    val topInsetPx = with(density) { topInset.toPx() }
    val bottomInset = 100.dp
    val bottomInsetPx = with(density) { bottomInset.toPx() }
    val ballSizePx = with(density) { ballSize.toPx() }
    val minXPx = with(density) { 8.dp.toPx() }
    // The right limit leaves room for the 64dp ball. At density 2 and a width of 1080 px: 1080 -
    // 128 = 952.
    val maxXPx = (constraints.maxWidth - ballSizePx).toFloat()
    val minYPx = topInsetPx
    // The bottom limit is the height minus 100dp. At density 2 and a height of 2000 px: 2000 - 200
    // = 1800.
    val maxYPx = (constraints.maxHeight - bottomInsetPx).toFloat()
    // Starts 18dp left of the right limit but never less than 8dp from the left; in the example
    // that is 1080 - 128 - 36 = 916. remember has no key, so later size changes do not move the
    // ball.
    val ballX = remember {
        mutableFloatStateOf(
            (constraints.maxWidth - ballSizePx - with(density) { 18.dp.toPx() }).coerceAtLeast(minXPx),
        )
    }
    // Starts 60dp above the bottom limit, 1800 - 120 = 1680 in the example. max with minYPx keeps
    // it at least 64dp from the top on short screens.
    val ballY = remember { mutableFloatStateOf(max(minYPx, maxYPx - with(density) { 60.dp.toPx() })) }
    var ballCoords by ballCoordsState
    // The same state as FloatBall's pressed; the drag handler writes it.
    var dragging by pressedState
    val ballScale by scaleState
    val ballAlpha by alphaState

    // The 84dp body is drawn 14dp up and left of (ballX, ballY). The 64dp fill is centered in it
    // with 10dp on every side, and ballVisual fills the full 84dp with the glow.
    val ballBody = Modifier
        .offset {
            // The lambda form of offset reads ballX and ballY during placement, so a position
            // change moves the ball without recomposing this function.
            IntOffset(
                (ballX.floatValue - edgeMarginPx).roundToInt(),
                (ballY.floatValue - edgeMarginPx).roundToInt(),
            )
        }
        .size(84.dp)
        .onGloballyPositioned { ballCoords = it }

    // chromeHit is applied after the offset, so the rectangle registered under ball is the 84dp
    // box at its current position. pointerInput is keyed on the max width and height, so the
    // handler restarts with the new limits when the space changes.
    val ballHitZone = chromeHit(ballBody, chromeHits, "ball")
        .pointerInput(constraints.maxWidth, constraints.maxHeight,
            FloatBallDragHandler(minXPx, maxXPx, minYPx, maxYPx, onBallTap, ballCoordsState, ballX, ballY, pressedState))

    // The animated values are read inside graphicsLayer, so each frame only updates the layer and
    // does not recompose.
    val ballVisual = Modifier
        .size(84.dp)
        .graphicsLayer {
            // While dragging, the fixed 0.95 overrides the supplied scale and alpha.
            val scale = if (dragging) 0.95f else ballScale
            scaleX = scale
            scaleY = scale
            alpha = if (dragging) 0.95f else ballAlpha
        }
        .background(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0.00f to Color(0xFFFFECAA).copy(alpha = 0.55f),
                    0.40f to Color(0xFFE8A33D).copy(alpha = 0.22f),
                    0.72f to Color.Transparent,
                ),
            ),
            shape = CircleShape,
        )

    // The solid ball: 64dp, with a shadow tinted in the accent color and a four-stop radial
    // gradient from a pale center to a dark rim. A 2dp light border is drawn on top after
    // clipping.
    val ballFill = Modifier
        .size(ballSize)
        .shadow(
            elevation = 10.dp,
            shape = CircleShape,
            ambientColor = Color(0xFFE8A33D).copy(alpha = 0.55f),
            spotColor = Color(0xFFE8A33D).copy(alpha = 0.55f),
        )
        .clip(CircleShape)
        .background(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0.00f to Color(0xFFFFF1C2),
                    0.28f to Color(0xFFF0D78C),
                    0.58f to Color(0xFFE8A33D),
                    1.00f to Color(0xFF8A6A1E),
                ),
            ),
            shape = CircleShape,
        )
        .border(2.dp, Color(0xFFFFF3C4).copy(alpha = 0.85f), CircleShape)

    // ballHitZone carries the offset, size, bounds recording and pointer handling, so both
    // children move and take touches as one.
    Box(modifier = ballHitZone, contentAlignment = Alignment.Center) {
        // Drawn first, so the glow sits behind the solid fill.
        Box(modifier = ballVisual)
        Box(modifier = ballFill, contentAlignment = Alignment.Center) {
            CamelBallMark()
        }
    }
}
