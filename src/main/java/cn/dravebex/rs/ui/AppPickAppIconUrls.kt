/*
 * Requests icon URLs for a list of device apps, sending only their bundle identifiers in list
 * order.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceApp
import cn.dravebex.rs.model.Ticket

suspend fun fetchAppIconUrls(
    api: RsApi,
    ticket: Ticket,
    deviceId: Int,
    list: List<DeviceApp>,
): Map<String, String> = api.appIconUrls(ticket, deviceId, list.map { it.bundle })
