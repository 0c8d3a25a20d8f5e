/*
 * Renews using the entered code and chosen device on the IO dispatcher, then clears acting and
 * toasts the backend reply.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cardsRedeemAction(
    api: RsApi,
    ticket: Ticket,
    pickCode: MutableState<String>,
    pickedSbid: MutableState<String>,
    acting: MutableState<Boolean>,
    tick: MutableState<Int>,
    onToast: (String) -> Unit,
) {
    val msg = withContext(Dispatchers.IO) { cardsRedeemMsg(api, ticket, pickCode, pickedSbid) }
    acting.value = false
    // Success requires the exact reply "ok"; only then is the code cleared and tick incremented,
    // e.g. 4 to 5.
    if (msg == "ok") {
        onToast("续费成功")
        pickCode.value = ""
        tick.value++
    } else onToast(msg)
}
