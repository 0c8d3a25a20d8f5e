/*
 * Polls a ticket for messages after the id held in lastIdState.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableLongState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.Ticket

internal suspend fun pollCs(
    api: RsApi,
    ticket: Ticket,
    lastIdState: MutableLongState,
): Pair<Boolean, List<CsMsg>> = try {
    // Only reads lastIdState; nothing here advances it.
    api.csPoll(ticket, lastIdState.longValue)
} catch (e: Throwable) {
    // Any throw becomes false with no messages.
    false to emptyList()
}
