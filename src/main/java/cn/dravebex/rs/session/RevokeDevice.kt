/*
 * Revokes a listed device by passing its id with the ticket to api.authBack.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Ticket

fun SessionViewModel.revokeDevice(ticket: Ticket, item: DeviceItem) {
    api.authBack(ticket, item.id)
}
