package cn.dravebex.rs.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file is an excerpt of the top-level declarations in Pages.kt. It holds the
// card action handlers and the orders screen with its loading helpers.
// Members used here that are declared in other parts of the file:
//   fun cardsScreenLambda8(state: MutableState<Boolean>, z: Boolean)
//   fun ordersScreenLambda7(dark: Boolean, onBack: () -> Unit, palette: RsPalette, onBuy: () -> Unit, loading: MutableState<Boolean>, rows: MutableState<List<JSONObject>>)
//   fun copyPlain(ctx: Context, text: String)
//   fun cardsScreenLambda14(state: MutableState<String>, s: String)
//   private fun cardsScreenLambda17(state: MutableState<String>, s: String)
//   private fun ordersScreenLambda2(state: MutableState<List<JSONObject>>, list: List<JSONObject>)

private fun cardsCopyAction(context: Context, cards: List<String>, notify: (String) -> Unit) {
    // Cards are copied one per line. Three cards are reported as a count of 3, and an empty list
    // copies empty text and reports 0.
    copyPlain(context, cards.joinToString("\n"))
    notify("已复制 ${cards.size} 张")
}

private fun confirmCardsAction(
    currency: String,
    scope: CoroutineScope,
    order: MutableState<String>,
    addr: MutableState<String>,
    notify: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    busy: MutableState<Boolean>
) {
    // The order takes the chosen currency and the address is reset before the submit starts, so
    // the request reads the new order value.
    cardsScreenLambda14(order, currency)
    cardsScreenLambda17(addr, "")
    scope.launch {
        submitCardsDefault(notify, api, ticket, busy, order)
    }
}

private fun startCardsAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notify: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    provider: String,
    order: MutableState<String?>
) {
    // Busy is set before the coroutine is launched, so the state shows the pending request at
    // once.
    cardsScreenLambda8(busy, true)
    scope.launch {
        submitCardsWithNote(notify, api, ticket, provider, busy, order)
    }
}

private fun refreshCardsAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notify: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    order: MutableState<String?>,
    cards: MutableState<List<String>>,
    logs: MutableState<List<String>>
) {
    cardsScreenLambda8(busy, true)
    scope.launch {
        submitCardsBatch(notify, api, ticket, order, cards, busy, logs)
    }
}

@Composable
fun OrdersScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit, onBuy: () -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    val orders = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Reloads the orders whenever the ticket token changes
    LaunchedEffect(ticket.token) {
        ordersScreenLambda5(loading, true)
        // The fetch runs on the IO dispatcher so the network call stays off the main thread. A new
        // ticket token cancels this run and starts another.
        val data = withContext(Dispatchers.IO) { fetchOrders(api, ticket) }
        ordersScreenLambda2(orders, data)
        // Loading is cleared only after the rows are stored, so the screen never shows a finished
        // state with the old list.
        ordersScreenLambda5(loading, false)
    }
    PageScaffold(dark) { ordersScreenLambda7(dark, onBack, p, onBuy, loading, orders) }
}

private fun ordersScreenLambda1(orders: MutableState<List<JSONObject>>): List<JSONObject> = orders.value

private fun ordersScreenLambda4(loading: MutableState<Boolean>): Boolean = loading.value

private fun ordersScreenLambda5(loading: MutableState<Boolean>, z: Boolean) { loading.value = z }
