/*
 * Posts the nickname to "user/nickname.json" on the IO dispatcher, toasts the outcome, and returns
 * to the "hub" pane only when the save succeeds.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveNickname(
    onToast: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    nick: MutableState<String>,
    pane: MutableState<String>,
) {
    val j = withContext(Dispatchers.IO) {
        api.formOk(ticket, "user/nickname.json", buildMap { put("nickname", nick.value) })
    }
    // The default of -1 keeps a reply without "code" from passing; a reply of {"success":true}
    // alone still passes on the next line.
    val rc = j.optInt("code", -1)
    val ok = rc == 0 || j.optBoolean("success")
    onToast(if (ok) "昵称已保存" else j.optString("msg").ifBlank { "保存失败" })
    if (ok) pane.value = "hub"
}
