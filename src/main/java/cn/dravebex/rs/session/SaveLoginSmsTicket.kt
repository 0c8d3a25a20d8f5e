/*
 * Stores a ticket from SMS login in the store; no preferences are written.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.model.Ticket

fun SessionViewModel.saveLoginSmsTicket(ticket: Ticket) {
    store.save(ticket)
}
