/*
 * Requests an SMS code for the entered new number and keeps the returned uuid, which
 * postPhoneChange sends as tel_uuid.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendNewTelCode(
    onToast: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    newTel: MutableState<String>,
    newUuid: MutableState<String>,
    newStub: MutableState<String>,
) {
    try {
        // The pair is read as uuid, then code.
        val (u, c) = withContext(Dispatchers.IO) {
            api.sendSms(ticket.apiBase, newTel.value, "mobile")
        }
        newUuid.value = u
        newStub.value = c
        // When c is not blank, the toast shows the code itself; otherwise it shows a plain "sent"
        // notice.
        onToast(if (c.isNotBlank()) "已发送（实验室 $c）" else "验证码已发送")
    } catch (e: Throwable) {
        // On any throw, neither state is changed.
        onToast(e.message ?: "发送失败")
    }
}
