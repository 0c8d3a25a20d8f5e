/*
 * Reloads devices from the API off the main thread and, when none come back, clears the selected
 * code and toasts that nothing can be renewed.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cardsDevicesRefresh(
  onToast: (String) -> Unit,
  api: RsApi,
  ticket: Ticket?,
  devices: MutableState<List<DeviceItem>>,
  pickCode: MutableState<String>,
) {
  devices.value =
    withContext(Dispatchers.IO) {
      try {
        api.listDevices(ticket)
      } catch (e: Throwable) {
        // A failed load becomes an empty list and so takes the same path.
        emptyList<DeviceItem>()
      }
    }
  if (devices.value.isEmpty()) {
    pickCode.value = ""
    onToast("暂无在租云机可续费")
  }
}
