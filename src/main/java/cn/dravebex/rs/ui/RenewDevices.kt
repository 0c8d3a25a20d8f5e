/*
 * Fetches the device list for a ticket by delegating to the API.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Ticket

fun loadRenewDevices(api: RsApi, ticket: Ticket): List<DeviceItem> = api.listDevices(ticket)
