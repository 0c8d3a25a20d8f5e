/*
 * Requests an SMS code for the account's current number, flags.mobile, with purpose "login", and
 * keeps the uuid that postPhoneChange sends as old_tel_uuid.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendOldTelCode(
    onToast: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    flags: UserFlags,
    oldUuid: MutableState<String>,
    oldStub: MutableState<String>,
) {
    try {
        // The request runs on Dispatchers.IO, and the states are set only if sendSms returns
        // without throwing.
        val (u, c) = withContext(Dispatchers.IO) {
            api.sendSms(ticket.apiBase, flags.mobile, "login")
        }
        oldUuid.value = u
        oldStub.value = c
        onToast(if (c.isNotBlank()) "已发送（实验室 $c）" else "验证码已发送")
    } catch (e: Throwable) {
        onToast(e.message ?: "发送失败")
    }
}
