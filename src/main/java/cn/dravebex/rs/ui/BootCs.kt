/*
 * Starts a ticket's cs messages: csPoll from id 0 runs only after csEnsure returns true.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.Ticket

internal suspend fun bootCs(api: RsApi, ticket: Ticket): Pair<Boolean, List<CsMsg>> = try {
    if (!api.csEnsure(ticket)) false to emptyList()
    else api.csPoll(ticket, 0L)
} catch (e: Throwable) {
    // Catches every Throwable, so any thrown error ends as false with an empty list.
    false to emptyList()
}
