/*
 * Sends a text body on a ticket and returns csSend's pair unchanged.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.Ticket

internal suspend fun sendCs(api: RsApi, ticket: Ticket, body: String): Pair<String, CsMsg?> = try {
    api.csSend(ticket, body)
} catch (e: Throwable) { "发送失败" to null }
