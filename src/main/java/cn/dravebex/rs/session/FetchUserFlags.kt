/*
 * Asks the api for the ticket's user flags, returning null whenever the call throws.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags

fun SessionViewModel.fetchUserFlags(ticket: Ticket): UserFlags? =
    runCatching { api.userFlags(ticket) }.getOrNull()
