/*
 * Stores a ticket from registration in the store; no preferences are written.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.model.Ticket

fun SessionViewModel.saveRegisterTicket(ticket: Ticket) {
    store.save(ticket)
}
