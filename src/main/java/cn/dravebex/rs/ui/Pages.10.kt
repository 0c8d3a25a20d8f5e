package cn.dravebex.rs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.dravebex.rs.R
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
private fun Kpi(palette: RsPalette, value: Any?, label: String, modifier: Modifier) {
  Column(
    modifier = modifier
      .h5Card(palette)
      .padding(14.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // A null value is shown as "-" rather than the text "null".
    Text(value?.toString() ?: "-", style = h5Text(18.sp, Fw.display, palette.textPrimary))
    Text(label, style = h5Text(Fs.caption, color = palette.textSecondary))
  }
}

@Composable
fun VipScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit) {
  val palette = if (dark) darkPalette else lightPalette
  var invite by remember { mutableStateOf("") }
  var period by remember { mutableStateOf("") }
  var preview by remember { mutableStateOf<JSONObject?>(null) }
  // Keyed on the token, so a new ticket cancels the running request and starts another. A
  // failure's message goes into period, which both the banner and the state panel show. A null
  // message becomes an empty string.
  LaunchedEffect(ticket.token) {
    withContext(Dispatchers.IO) {
      runCatching { preview = api.vipStatus(ticket.token) }
        .onFailure { period = it.message.orEmpty() }
    }
  }
  PageScaffold(dark) {
    ErrorBanner(period, palette)
    // The second argument is true only after vipStatus has returned a non-null object.
    StatePanel(palette, preview != null, period, "$invite%")
    Text(
      stringResource(R.string.vip_rounds),
      modifier = Modifier.padding(top = 12.dp),
      style = h5Text(Fs.bodySm, Fw.bodySemibold, palette.textSecondary),
    )
  }
}
