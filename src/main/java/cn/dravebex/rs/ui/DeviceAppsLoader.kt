/*
 * Loads one device's app list under the given ticket; any API exception propagates to the caller.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceApp
import cn.dravebex.rs.model.Ticket

suspend fun loadDeviceApps(api: RsApi, ticket: Ticket, deviceId: Int): List<DeviceApp> =
    api.listDeviceApps(ticket, deviceId)
