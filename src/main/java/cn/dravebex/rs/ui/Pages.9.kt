package cn.dravebex.rs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Summary report page: loads the report data, then shows either the denial message or the payment and refund figures.
@Composable
fun ReportScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    var report by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf("") }
    // Keyed on the token, so a new ticket refetches and the old request is cancelled.
    LaunchedEffect(ticket.token) {
        val r = withContext(Dispatchers.IO) { fetchReportJson(api, ticket) }
        val d = r?.optJSONObject("data")
        // A response without a "data" object counts as a failure. The server "msg" is shown if
        // present, otherwise the fixed fallback, including when the whole response is null.
        if (d != null) report = d else err = r?.optString("msg").orEmpty().ifBlank { "无法查看" }
    }
    PageScaffold(dark) {
        SubBar(dark, "汇总报表", onBack)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown only while no report is loaded.
            if (err.isNotBlank() && report == null) Text(err, style = h5Text(Fs.body, color = p.textSecondary))
            report?.let { d ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // opt passes the raw value through, so a missing key gives Kpi a null.
                    Kpi(p, d.opt("payAmount"), "实付", Modifier.weight(1f))
                    Kpi(p, d.opt("refundAmount"), "退款", Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Kpi(p, d.opt("netAmount"), "净额", Modifier.weight(1f))
                    Kpi(p, d.opt("newUsers"), "新增", Modifier.weight(1f))
                }
            }
        }
    }
}
