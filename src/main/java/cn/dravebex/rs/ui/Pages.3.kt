package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Redeem page with two modes. Card mode submits the typed codes as one batch, and device mode
 * pairs codes with picked devices.
 */
@Composable
fun RedeemScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit, onBuy: () -> Unit, onCards: () -> Unit, onToast: (String) -> Unit) {
    val p = if (dark) DarkPalette else LightPalette
    var input by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    var total by remember { mutableStateOf(true) }
    var devices by remember { mutableStateOf<List<DeviceItem>>(emptyList()) }
    var picked by remember { mutableStateOf<Set<Int>>(emptySet()) }
    val scope = rememberCoroutineScope()
    // Splits on commas, semicolons and whitespace, drops blanks and repeats (first one kept) and
    // keeps at most 50. For example, "A, B;A\nC" gives [A, B, C].
    val codes = splitCards(input)
    // Card mode is always ready. Device mode needs at least one code and exactly as many codes as
    // picked devices.
    val ready = total || (codes.isNotEmpty() && codes.size == picked.size)

    // Runs again when the mode or the ticket token changes. The list is fetched only in device
    // mode while it is still empty, so a loaded list is reused across mode switches.
    LaunchedEffect(total, ticket.token) {
        if (!total && devices.isEmpty()) devices = withContext(Dispatchers.IO) { redeemDevices(api, ticket) }
    }

    PageScaffold(dark) {
        PageTop(p, "确认兑换", onBack)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { SectionLabel(p, "兑换方式") }
            item {
                Card(p) {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        ActionPill(p, "卡密兑换", if (total) PillStyle.Dark else PillStyle.Ghost, { total = true }, Modifier.weight(1f))
                        ActionPill(p, "指定设备", if (total) PillStyle.Ghost else PillStyle.Dark, { total = false }, Modifier.weight(1f))
                    }
                }
            }
            if (total) {
                item { SectionLabel(p, "卡密信息") }
                item {
                    DashedBox(p, Modifier.fillMaxWidth().clickable { onCards() }) {
                        Text("✨ 从卡包中选择", color = p.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                item {
                    // Any edit clears the device picks, so the code count and the pick count have
                    // to be matched again.
                    RsTextField(input, { input = it; picked = emptySet() }, "输入卡密 激活码，空格/回车分隔（最多50条）",
                        modifier = Modifier.fillMaxWidth(), minLines = 5, maxLines = 8)
                }
                item {
                    Text("解析到 ${codes.size} 条卡密${if (codes.isNotEmpty()) "，将按卡密 1:1 生成报告" else ""}",
                        color = p.sub, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
                }
            } else {
                item { SectionLabel(p, "选择设备（多选）") }
                if (devices.isEmpty()) item { Empty(p, "暂无可选设备") }
                // deviceId is the lazy key and the pick set's element, so it must be unique within
                // the list.
                items(devices, key = { it.deviceId }) { d ->
                    val on = d.deviceId in picked
                    Card(p) {
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { picked = if (on) picked - d.deviceId else picked + d.deviceId }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Box(Modifier.size(22.dp).clip(RoundedCornerShape(6.dp)).background(if (on) p.primary else p.bg),
                                contentAlignment = Alignment.Center) { if (on) Text("✓", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                            Column(Modifier.weight(1f)) {
                                Text(d.name, color = p.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(d.model, color = p.sub, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            item {
                Spacer(Modifier.height(6.dp))
                PrimaryButton(p, if (total) "确认兑换 · 1 张卡密" else "确认兑换 · 已选 ${picked.size} 台设备",
                    enabled = ready) { confirm = true }
                Spacer(Modifier.height(18.dp))
            }
        }

        if (confirm) RsDialog(p, { confirm = false }) {
            Column(Modifier.padding(20.dp)) {
                Text("兑换将消耗卡密额度", color = p.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { confirm = false }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                        Text("取消", color = p.text, fontWeight = FontWeight.SemiBold) }
                    TextButton(onClick = {
                        confirm = false
                        val toast = if (total) "报告已提交，正在生成" else "设备卡密已提交"
                        scope.launch {
                            // Only card mode sends a request. runCatching swallows any failure, so
                            // the same toast appears whether or not the batch call succeeded.
                            if (total) runCatching { withContext(Dispatchers.IO) { api.batchCreateReports(ticket, codes) } }
                            onToast(toast)
                        }
                    }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                        Text("立即兑换", fontWeight = FontWeight.Bold, color = p.primary) }
                }
            }
        }
    }

}

// -------- helpers --------

private fun splitCards(s: String): List<String> =
    s.split(Regex("[,;\\s\\n\\r\\t]+")).map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it }.take(50)
