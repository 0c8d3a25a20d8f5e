/*
 * Sends a phone-number change through postPhoneChange on the IO dispatcher, handing it the current
 * form state, then reports the server's verdict with onToast and sets pane to "hub" only on
 * success.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun changePhone(
    onToast: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    oldSms: MutableState<Boolean>,
    newTel: MutableState<String>,
    newUuid: MutableState<String>,
    newCode: MutableState<String>,
    oldUuid: MutableState<String>,
    oldCode: MutableState<String>,
    phoneOldPass: MutableState<String>,
    pane: MutableState<String>,
) {
        // The request runs off the caller's dispatcher; the toast and pane update below run after
        // it returns, back on the caller's context.
        val j = withContext(Dispatchers.IO) {
        postPhoneChange(
            api = api,
            ticket = ticket,
            oldSms = oldSms,
            newTel = newTel,
            newUuid = newUuid,
            newCode = newCode,
            oldUuid = oldUuid,
            oldCode = oldCode,
            phoneOldPass = phoneOldPass,
        )
    }
    // Either marker counts as success; an absent "code" does not read as 0.
    val ok = j.optInt("code", -1) == 0 || j.optBoolean("success")
    onToast(if (ok) "手机号已更换" else j.optString("msg").ifBlank { "更换失败" })
    if (ok) pane.value = "hub"
}
