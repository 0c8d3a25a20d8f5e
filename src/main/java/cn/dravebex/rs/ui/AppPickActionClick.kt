/*
 * Wraps one app's pick action as a no-argument callback, so each list row can hold its own click
 * handler without a lambda.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceApp
import cn.dravebex.rs.model.Ticket

import kotlinx.coroutines.CoroutineScope

internal class AppPickActionClick(
    private val app: DeviceApp,
    private val scope: CoroutineScope,
    private val onToast: (String) -> Unit,
    private val onClose: () -> Unit,
    private val api: RsApi,
    private val ticket: Ticket,
    private val deviceId: Int,
    private val purpose: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The bundle and name come from the captured app; the scope, callbacks, ticket, device and
        // purpose state pass through unchanged to appPickPanelAct.
        appPickPanelAct(scope, onToast, onClose, api, ticket, deviceId, purpose, app.bundle, app.name)
    }
}
