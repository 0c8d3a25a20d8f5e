/*
 * Logs out a non-null ticket, then clears the store; if logout throws, the store is not cleared.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.model.Ticket

fun SessionViewModel.logoutAndClear(ticket: Ticket?) {
    ticket?.let { api.logout(it) }
    store.clear()
}
