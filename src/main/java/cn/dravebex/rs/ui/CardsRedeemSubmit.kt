package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cardsRedeemSubmit(
  onToast: (String) -> Unit,
  api: RsApi,
  ticket: Ticket?,
  code: String,
  acting: MutableState<Boolean>,
  tick: MutableState<Int>,
) {
  val msg = withContext(Dispatchers.IO) {
    api.redeem(ticket, code)
  }
  // redeem returns a failed request's message rather than throwing, so acting is reset either way.
  acting.value = false
  // Only the exact string "ok" is success; anything else is shown as the message.
  if (msg == "ok") {
    onToast("已开新机")
    tick.value = tick.value + 1
  } else {
    onToast(msg)
  }
}
