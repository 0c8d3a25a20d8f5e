package cn.dravebex.rs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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

/** 下级用户。*/
@Composable fun AgentUsersScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit) {
    val palette = if (dark) darkPalette else lightPalette
    var rows by remember { mutableStateOf(listOf<org.json.JSONObject>()) }
    var total by remember { mutableStateOf(0) }
    // Keyed on the token, so a new ticket cancels any load in flight and fetches again; until then
    // rows stay empty and total stays 0.
    LaunchedEffect(ticket.token) {
        val json = withContext(Dispatchers.IO) { fetchAgentUsers(api, ticket) }
        val d = json?.optJSONObject("data")
        val arr = d?.optJSONArray("list")
        val list = mutableListOf<org.json.JSONObject>()
        // Entries that are not JSON objects are skipped rather than shown as blank cards.
        if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
        // Total comes from the server's "count", not rows.size, so it can differ from the cards
        // shown. A null response or missing "data" yields 0.
        rows = list; total = d?.optInt("count") ?: 0
    }
    PageScaffold(dark) {
        SubBar(dark, "下级用户", onBack = onBack)
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("共 $total 人", style = h5Text(Fs.body, color = palette.textSecondary))
            // Also shown while loading and after a failed fetch, since all three leave rows empty.
            if (rows.isEmpty()) Text("暂无下级", style = h5Text(Fs.body, color = palette.textSecondary))
            rows.forEach { r ->
                Column(
                    modifier = Modifier.fillMaxWidth().h5Card(palette).padding(14.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(r.optString("username"), style = h5Text(Fs.bodyStrong, Fw.semibold, palette.textPrimary))
                    // A blank nickname shows as a dash.
                    Text("${r.optString("nickname").ifBlank { "—" }} · ${r.optString("mobile")}", style = h5Text(Fs.caption, color = palette.textSecondary))
                    Text("深度 ${r.opt("depth")} · ${r.optString("regTime")}", modifier = Modifier.padding(top = 4.dp), style = h5Text(Fs.mini, color = palette.textSecondary))
                }
            }
        }
    }
}
