/*
 * Draws several Compose screens whose state is owned by the caller and passed in as MutableState
 * values, which the screens read during composition and write from click handlers. The notice list
 * keeps a single expanded id in shared state, so at most one notice shows its body at a time.
 * statusBadgeTag and StatusBadge turn a raw status string into a short label and a tinted,
 * bordered pill. The redeem screen switches between a new-device mode and a renewal mode, keeps a
 * multi-select set of device ids and starts submission in the given coroutine scope. The cards
 * screen reads each card from a loose JSONObject, works out its state, colour and expiry, and
 * offers copy, renew and open-new-device actions.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.Context
import org.json.JSONObject

/**
 * Shows the notice list, or an empty-state message when noticeRows is empty; each row toggles
 * whether its body is shown.
 */
@Composable
fun NoticesScreen(
    dark: Boolean,
    noticeRows: List<NoticeItem>,
    palette: RsPalette,
    pagesState: MutableState<String>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Id of the expanded notice; empty when none is open.
    var noticesExpandedId by pagesState
    // The sub bar's trailing action calls onRefresh; this screen never reloads noticeRows itself.
    PageScaffold(dark) {
        SubBar(
            dark,
            title = "公告",
            onBack = onBack,
            trailing = "刷新",
            onTrailing = onRefresh,
        )
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 28.dp),
        ) {
            // An empty list shows only the centred two-line placeholder, so no card or expanded
            // state is drawn.
            when {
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
                    // Keyed on both open and row, because the lambda captures open. Without open
                    // in the key, a remembered toggle would keep the old value, and a second tap
                    // would set the same id again instead of clearing it.
                    val toggle = remember(open, row) {
                        {
                            // Writing through the delegate updates pagesState, so opening one
                            // notice closes any other. Tapping the open one stores the empty
                            // string and collapses it.
                            noticesExpandedId = if (open) "" else row.id
                        }
                    }
                    // The click area sits between h5Card and the inner 14.dp padding, so the whole
                    // card surface, padding included, responds to taps.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp)
                            .h5Card(palette)
                            .clickable(onClick = toggle)
                            .padding(14.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The 6.dp dot takes the accent colour when row.plat is true and the
                            // brand colour otherwise.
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
                            // The trailing glyph tracks the open flag, so it points down only for
                            // the expanded notice.
                            Text(if (open) "▾" else "›", style = h5Text(Fs.body, color = palette.textSecondary))
                        }
                        if (open) {
                            // A blank body is replaced by a fixed placeholder, so an expanded
                            // notice never shows an empty text block.
                            val body = row.content.ifBlank { "（无正文）" }
                            Text(
                                modifier = Modifier.padding(top = 10.dp),
                                text = body,
                                style = h5Text(Fs.body, color = palette.inkSoft),
                            )
                            // The time line is drawn only when row.time has non-blank text, which
                            // avoids an empty 6.dp gap.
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
    // The fill is a faint version of the status colour, a little stronger in dark mode (alpha 0.18
    // against 0.12). The border uses alpha 0.3 in both modes, so the outline stays visible on
    // either background.
    val bg = if (dark) color.copy(alpha = 0.18f) else color.copy(alpha = 0.12f)
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .border(1.dp, color.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, style = h5Text(fontSize = Fs.caption, fontWeight = FontWeight(700), color = color)) }
}

/// 底部行动区。
@Composable
fun RsBottomBar(content: @Composable () -> Unit) { content() }

/// 兑换页主体：开新机/续费切换、兑换码输入、续费时的设备选择与提交。
@Composable
fun RedeemScreenContent(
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
    // The sub bar is drawn outside the scrolling Column, so it stays fixed while the form scrolls.
    SubBar(dark, "兑换开卡", onBack)
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("兑换开卡", modifier = Modifier.padding(bottom = 6.dp),
            style = h5Text(fontSize = 18.sp, fontWeight = Fw.display, color = p.textPrimary))
        Text("可粘贴多张（逗号/空格/换行，最多 50）。开新机只传码；续费须码数=机数。",
            modifier = Modifier.padding(bottom = 14.dp),
            style = h5Text(fontSize = Fs.caption, color = p.textSecondary))
        // The guide to the purchase page shows only in new-device mode while the code field is
        // blank. It disappears as soon as any non-blank text is typed or renewal is chosen.
        if (codeText.value.isBlank() && isNew.value) {
            EmptyGuideBox(dark, "暂无记录", "还没有填写兑换码？也可以先去购机开通", "去购机吧", onGoBuy)
        }
        Column(Modifier.padding(top = 14.dp).h5Card(p).padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Builds the two-segment mode switch from (value, label) pairs. The segment whose
                // value equals isNew is highlighted, and tapping a segment writes its value into
                // isNew.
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
            // The field edits codeText directly. codes and countsMatch are derived by the caller
            // and arrive as parameters, so this screen does not parse the text itself.
            FormField(dark, "粘贴多张，逗号/换行分隔", codeText.value, { codeText.value = it })
            if (codes.isNotEmpty()) {
                Text("已识别 ${codes.size} 张", modifier = Modifier.padding(top = 6.dp),
                    style = h5Text(fontSize = Fs.caption, color = p.textSecondary))
            }
            // Device selection and the count check are drawn only in renewal mode; new-device mode
            // submits codes alone.
            if (!isNew.value) {
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Counts as all selected only when the list is non-empty and every device id
                    // is in the set. With no devices the label stays on select-all, and tapping it
                    // writes an empty set.
                    val allSelected = devices.value.isNotEmpty() && devices.value.all { it.id in selected.value }
                    Text(if (allSelected) "取消全选" else "全选",
                        modifier = Modifier.clickable {
                            // Selecting all replaces the set with exactly the current device ids,
                            // so ids not in devices are dropped.
                            selected.value = if (allSelected) emptySet() else devices.value.map { it.id }.toSet()
                        },
                        style = h5Text(fontSize = Fs.caption, fontWeight = FontWeight(650), color = p.brand))
                    Text("反选",
                        modifier = Modifier.clickable {
                            val ids = devices.value.map { it.id }.toSet()
                            // Inverts the selection over the current devices but keeps ids that
                            // are not in devices. Example: devices {1,2,3} with selected {2,9}
                            // gives {1,3} plus {9}, which is {1,3,9}.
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
                                // checked is read at composition time. A tap removes the id if the
                                // row was drawn checked and adds it otherwise, and the new set
                                // triggers recomposition.
                                selected.value = if (checked) selected.value - device.id else selected.value + device.id
                            }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(if (checked) "☑" else "☐", style = h5Text(fontSize = Fs.body, color = p.brand))
                        // A device with a blank name is shown by its id instead, so the row never
                        // has an empty title.
                        Text(device.name.ifBlank { "#${device.id}" },
                            modifier = Modifier.padding(start = 8.dp).weight(1f),
                            style = h5Text(fontSize = Fs.body, color = p.textPrimary))
                        Text("#${device.id}", style = h5Text(fontSize = Fs.caption, color = p.textSecondary))
                    }
                }
                // Shows selected-device count against code count and appends a must-be-equal note,
                // tinted as danger, whenever countsMatch is false.
                Text("已选 ${selected.value.size} 台 · 码 ${codes.size} 张" + (if (!countsMatch) "（须相等）" else ""),
                    modifier = Modifier.padding(top = 8.dp),
                    style = h5Text(fontSize = Fs.caption, color = if (countsMatch) p.textSecondary else p.danger))
            }
            // Busy takes precedence over mode, so the in-progress label shows in either mode.
            val label = if (busy.value) "处理中…" else if (isNew.value) "兑换" else "确认续费"
            // Enabled only when not busy, counts match and at least one code was parsed.
            CheckoutGo(label, dark, Modifier.fillMaxWidth().padding(top = 14.dp),
                !busy.value && countsMatch && codes.isNotEmpty()) {
                // Busy or an empty code list ends the tap here; only the empty case shows a toast,
                // so a tap while busy is silent.
                if (busy.value || codes.isEmpty()) {
                    if (codes.isEmpty()) toast("请输入兑换码")
                } else if (!isNew.value && !countsMatch) {
                    toast("续费须码数=机数")
                } else {
                    // Busy is set before launching, so a second tap before the coroutine runs is
                    // ignored. redeemAction receives busy along with the other state it works on.
                    busy.value = true
                    scope.launch { redeemAction(api, ticket, codes, isNew, selected, busy, codeText, toast) }
                }
            }
            // Centred link to the caller's card list via onMyCards.
            Text("查看我的兑换卡 ›",
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).clickable(onClick = onMyCards),
                textAlign = TextAlign.Center,
                style = h5Text(fontSize = Fs.body, fontWeight = FontWeight(650), color = p.brand))
        }
    }
}

/**
 * Lists the user's cards from the JSONObject list in cards, with an empty guide, per-card status
 * pill, copy, renew and open-new-device actions.
 */
@Composable
fun CardsScreenContent(
    dark: Boolean,
    onBack: () -> Unit,
    onBuyCard: () -> Unit,
    cardList: List<String>,
    context: Context,
    onToast: (String) -> Unit,
    loading: MutableState<Boolean>,
    cards: MutableState<List<JSONObject>>,
    palette: RsPalette,
    scope: CoroutineScope,
    api: RsApi,
    ticket: Ticket,
    renewBusy: MutableState<Boolean>,
    renewCard: MutableState<String>,
    selectedDevice: MutableState<String>,
    devices: MutableState<List<DeviceItem>>,
    reloadKey: MutableState<Int>,
) {
    // The copy-all action and its label are passed only when cardList is non-empty; otherwise the
    // label is empty and the callback null.
    SubBar(dark, "\u6211\u7684\u5151\u6362\u5361", onBack, "\u53bb\u8d2d\u5361", onBuyCard, if (cardList.isNotEmpty()) "\u590d\u5236\u5168\u90e8" else "", if (cardList.isNotEmpty()) { { cardsCopyAction(context, cardList, onToast) } } else null)
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The empty guide needs both isCardsLoading(loading) false and getCardList(cards) empty,
        // so no empty state appears while cards are still loading.
        if (!isCardsLoading(loading) && getCardList(cards).isEmpty()) {
            EmptyGuideBox(dark, "\u6682\u65e0\u5151\u6362\u5361", "\u53bb\u8d2d\u4e70\u4e00\u5f20\u5427", "\u53bb\u8d2d\u5361", onBuyCard)
        }
        for (c in getCardList(cards)) {
            val cardNo = cardNo(c)
            // Each field is read under its PascalCase key first, then its camelCase key, and a
            // blank result falls through to the next. A missing product name ends at a fixed
            // default label.
            val proName = c.optString("ProName").ifBlank{ c.optString("proName") }.ifBlank{ "\u5151\u6362\u5361" }
            // "State" wins when present; otherwise "state" is used, and if both are missing optInt
            // gives 0. For example {"state":2} yields 2.
            val state = c.optInt("State", c.optInt("state"))
            // Soft expiry counts as true if either boolean key reads true, or if "SoftExpired"
            // holds the string true in any letter case.
            val softExpired = (c.optBoolean("SoftExpired") || c.optBoolean("softExpired")) || c.optString("SoftExpired").equals("true",true)
            val statusText = cardStatus(c, state, softExpired)
            // Only state 1 counts as active, and only active cards get the renew link and the
            // open-new-device button.
            val isActive = state == 1
            // Keeps just the first ten characters, so a value such as "YYYY-MM-DD hh:mm:ss" is
            // shown as "YYYY-MM-DD". A blank value hides the expiry line.
            val expire = c.optString("ExpireTime").ifBlank{ c.optString("expireTime") }.take(10)
            Column(Modifier.fillMaxWidth().h5Card(palette).padding(16.dp), verticalArrangement = Arrangement.Top) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // An active card that is soft-expired takes the warning color.
                    val statusColor = if  (softExpired && state == 1) {
                        palette.warn
                    } else {
                        // State 2 takes the secondary text colour and state 3 the danger colour.
                        // Any other state, including 0 and a soft-expired card that is not in
                        // state 1, falls through to the brand colour.
                        if  (state == 2) {
                            palette.textSecondary
                        } else {
                            if (state == 3) {
                                palette.danger 
                            }
                            else {
                                palette.brand
                            }
                        }
                    }
                    // The pill uses the same status colour three ways: 0.4 alpha border, 0.12
                    // alpha fill and full-strength text.
                    Text(statusText, modifier = Modifier.clip(RoundedCornerShape(999.dp)).border(1.dp, statusColor.copy(alpha = 0.4f), RoundedCornerShape(999.dp)).background(statusColor.copy(alpha = 0.12f)).padding(9.dp, 3.dp, 9.dp, 3.dp), color = Color.Unspecified, style = h5Text(11.sp, Fw.display, statusColor))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        if (isActive) {
                            // The renew link stays visible but ignores taps while
                            // isCardsSubmitting(renewBusy) is true. Its handler passes the card
                            // number together with the renew and device state to openRenewSheet.
                            Text("\u7eed\u8d39", modifier = Modifier.clickable(enabled = !isCardsSubmitting(renewBusy), onClick = {
                                openRenewSheet(cardNo, scope, renewCard, selectedDevice, onToast, api, ticket, devices)
                            }).padding(4.dp, 4.dp, 4.dp, 4.dp), style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                        }
                        Text("\u590d\u5236", modifier = Modifier.clickable(onClick = {
                            copyPlain(context, cardNo)
                            onToast("\u5361\u53f7\u5df2\u590d\u5236")
                        }).padding(4.dp, 4.dp, 4.dp, 4.dp), style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                    }
                }
                // Splits the card number into groups of four for reading. For example "ABCDEFGHIJ"
                // becomes "ABCD EFGH IJ"; the last group may be shorter.
                val grouped = cardNo.chunked(4).joinToString(" ")
                Text("\u5361\u53f7", modifier = Modifier.padding(top = 12.dp), color = Color.Unspecified, style = h5Text(11.sp, FontWeight(650), palette.textSecondary))
                // Tapping the grouped number copies the raw cardNo without spaces, like the copy
                // link above. maxLines = 1 keeps it on one line.
                Text(grouped, modifier = Modifier.clickable(onClick = {
                    copyPlain(context, cardNo)
                    onToast("\u5361\u53f7\u5df2\u590d\u5236")
                }), color = Color.Unspecified, maxLines = 1, style = h5Text(12.sp, FontWeight(550), palette.textSecondary, 1.45f))
                Text(proName, modifier = Modifier.padding(top = 12.dp), color = Color.Unspecified, style = h5Text(Fs.body, Fw.semibold, palette.textPrimary))
                if (expire.isNotBlank()) {
                    Text("\u6709\u6548\u671f\u81f3 " + expire, modifier = Modifier.padding(top = 8.dp), color = Color.Unspecified, style = h5Text(Fs.caption, color = palette.textSecondary))
                }
                if (isActive) {
                    // Shares the renewBusy guard with the renew link. The button's handler passes
                    // the card number and reloadKey to redeemCardAction.
                    CheckoutGo("\u5f00\u65b0\u673a", dark, Modifier.fillMaxWidth().padding(top = 14.dp), !isCardsSubmitting(renewBusy), {
                        redeemCardAction(scope, renewBusy, onToast, api, ticket, cardNo, reloadKey)
                    })
                }
            }
        }
    }
}
