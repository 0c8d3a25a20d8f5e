/*
 * Performs one app action on a device, choosing between running and uninstalling from shared
 * purpose state.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket

suspend fun runOrUninstallApp(
    api: RsApi,
    ticket: Ticket,
    deviceId: Int,
    bundle: String,
    purpose: MutableState<String>,
) {
    // Only the exact value "run" launches the bundle; any other purpose value uninstalls it.
    if (purpose.value == "run") {
        api.runApp(ticket, deviceId, bundle)
    } else {
        api.uninstallApp(ticket, deviceId, bundle)
    }
}
