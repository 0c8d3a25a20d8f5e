/*
 * Requests a "login" SMS code for flags.mobile on the IO dispatcher, stores the returned pair in
 * passUuid and passStub, and toasts the result; an exception inside runCatching becomes a toast
 * instead of propagating.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendSmsCode(
    onToast: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    flags: UserFlags,
    passUuid: MutableState<String>,
    passStub: MutableState<String>,
) {
    runCatching {
        val pair = withContext(Dispatchers.IO) {
            api.sendSms(ticket.apiBase, flags.mobile, "login")
        }
        passUuid.value = pair.first
        passStub.value = pair.second
        // A non-blank second value is echoed in the toast; a blank one gets the plain sent
        // message.
        onToast(if (pair.second.isNotBlank()) "已发送（实验室 ${pair.second}）" else "验证码已发送")
    }.onFailure { onToast(it.message ?: "发送失败") }
}
