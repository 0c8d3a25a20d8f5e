package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The CardsScreen page: loads the account's cards and, once a card is picked for renewal,
// shows a bottom sheet to choose the device it renews.
@Composable
fun CardsScreen(
    dark: Boolean,
    ticket: Ticket,
    api: RsApi,
    onBack: () -> Unit,
    onToast: (String) -> Unit,
    onBuy: () -> Unit,
) {
    val p = if (dark) DarkPalette else LightPalette
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cards = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val submitting = remember { mutableStateOf(false) }
    val reloadKey = remember { mutableStateOf(0) }
    // An empty string means no card is picked for renewal, and the sheet stays hidden.
    val renewCard = remember { mutableStateOf("") }
    val selectedDevice = remember { mutableStateOf("") }
    val devices = remember { mutableStateOf<List<DeviceItem>>(emptyList()) }

    // Keyed on the token and reloadKey, so bumping reloadKey refetches the list, and so does a new
    // token. loading stays true for the whole fetch.
    LaunchedEffect(ticket.token, reloadKey.value) {
        loading.value = true
        val list = withContext(Dispatchers.IO) { api.fetchCards(ticket) }
        // Rows without a card number are dropped, so every row shown has a usable number.
        cards.value = list.filter { cardNo(it).isNotBlank() }
        loading.value = false
    }

    // Card numbers of the rows whose state is 1.
    val activeCards = cards.value.mapNotNull { row ->
        cardNo(row).takeIf { row.optInt("State", row.optInt("state")) == 1 && it.isNotBlank() }
    }

    Box(Modifier.fillMaxSize()) {
        PageScaffold(dark) {
            cardsScreenContent(
                dark, onBack, onBuy, activeCards, ctx, onToast, loading, cards, p, scope, api, ticket,
                submitting, renewCard, selectedDevice, devices, reloadKey,
            )
        }
        // Device picker sheet, shown while a card is chosen for renewal.
        if (renewCard.value.isNotBlank() && devices.value.isNotEmpty()) {
            // The scrim is black at alpha 0x73 (115/255, about 45%). Tapping it clears renewCard,
            // which hides the sheet without submitting.
            Box(
                Modifier.fillMaxSize().background(Color(0x73000000)).clickable { renewCard.value = "" },
            )
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp))
                    .background(p.cardBg)
                    .clickable { }
                    .padding(16.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("续费到哪台云机", style = h5Text(Fs.title, Fw.display, p.textPrimary))
                    Text(
                        "×",
                        modifier = Modifier.clickable { renewCard.value = "" },
                        style = h5Text(22.sp, color = p.textSecondary),
                    )
                }
                // Only the first 8 characters of the card number are shown.
                Text(
                    "一张卡续一台；卡号 " + renewCard.value.take(8) + "…",
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                    style = h5Text(Fs.caption, color = p.textSecondary),
                )
                devices.value.forEach { item ->
                    val selected = selectedDevice.value == item.id.toString()
                    Text(
                        "#${item.id}  ${item.name}  ${item.catalogue.ifBlank { "常用" }}",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, if (selected) p.brand else p.border, RoundedCornerShape(10.dp))
                            .background(if (selected) p.brand.copy(alpha = 0.12f) else Color.Transparent)
                            .clickable { selectedDevice.value = item.id.toString() }
                            .padding(12.dp),
                        style = h5Text(
                            Fs.body,
                            if (selected) Fw.display else Fw.regular,
                            if (selected) p.brand else p.textPrimary,
                        ),
                    )
                }
                // The button is enabled only once a device is picked and no submit is running,
                // which blocks double submits.
                CheckoutGo(
                    "确认续费",
                    dark,
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    selectedDevice.value.isNotBlank() && !submitting.value,
                ) {
                    cardsScreenConfirm(scope, submitting, onToast, api, ticket, renewCard, selectedDevice, reloadKey)
                }
            }
        }
    }
}
