package cn.dravebex.rs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Draws the orders screen body: a title bar, the heading, an empty-state guide and the list of order cards.
@Composable
private fun OrdersScreenContent(enabled: Boolean, palette: RsPalette, state: MutableState<Boolean>, state1: MutableState<List<JSONObject>>, onBack: (() -> Unit)?, onBuy: () -> Unit) {
    SubBar(enabled, "订单记录", onBack)
    // The scroll state is remembered, so the scroll position survives recomposition when the order
    // list changes.
    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start, content = {
        Text(
            text = "订单记录",
            style = h5Text(18.sp, Fw.display, palette.textPrimary),
        )
        // 空状态引导之下仍渲染列表区
        if (!ordersLoading(state) && ordersList(state1).isEmpty()) {
            // The guide appears only once ordersLoading(state) is false and the list is empty, so
            // it does not show while a load is still running.
            EmptyGuideBox(
                enabled,
                "暂无记录",
                "还没有订单，去选一台云机吧",
                "去购机吧",
                onBuy,
            )
        }
        ordersList(state1).forEach { item ->
            val id = item.optString("id")
            // Ids of up to 14 characters are shown whole, and a blank id shows "—". Longer ids
            // keep the first 6 and last 4 characters around an ellipsis, so a 20-character id
            // becomes 11 characters.
            val shortId =
                if (id.length <= 14) id.ifBlank { "—" } else id.take(6) + "…" + id.takeLast(4)
            // Prefers "amount" and falls back to "payAmount". If neither key exists, the price
            // shows as "¥—".
            val amount = item.opt("amount") ?: item.opt("payAmount")
            Column(
                modifier = Modifier.fillMaxWidth().h5Card(palette).padding(14.dp),
                content = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                        content = {
                            Text(
                                text = "订单号 " + shortId,
                                style = h5Text(Fs.body, Fw.semibold, palette.textPrimary),
                            )
                            Text(
                                text = "¥" + (amount ?: "—"),
                                style = h5Text(Fs.bodyStrong, Fw.price, palette.brand),
                            )
                        },
                    )
                    val pro = item.optString("proName")
                    val status = item.optString("statusLabel").ifBlank { item.optString("kind") }
                    Text(
                        text = pro + " · " + status,
                        modifier = Modifier.padding(top = 6.dp),
                        style = h5Text(Fs.caption, color = palette.textSecondary),
                    )
                    val time = item.optString("createTime").ifBlank { item.optString("create_time") }
                    Text(
                        text = time,
                        modifier = Modifier.padding(top = 4.dp),
                        style = h5Text(Fs.mini, color = palette.textSecondary),
                    )
                },
            )
        }
    })
}
