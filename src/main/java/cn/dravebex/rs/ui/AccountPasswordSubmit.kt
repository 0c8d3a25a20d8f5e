/*
 * Runs postPassChange on the IO dispatcher with the form state, reads the JSON reply's code and
 * success fields, shows a toast, and calls onLogout only when the change was accepted.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun accountPasswordSubmit(
  onToast: (String) -> Unit,
  onLogout: () -> Unit,
  api: RsApi,
  ticket: Ticket,
  passSms: MutableState<Boolean>,
  newpass: MutableState<String>,
  passUuid: MutableState<String>,
  passCode: MutableState<String>,
  oldpass: MutableState<String>,
) {
  val j = withContext(Dispatchers.IO) {
    postPassChange(
      api,
      ticket,
      passSms,
      newpass,
      passUuid,
      passCode,
      oldpass,
    )
  }
  val code = j.optInt("code", -1)
  val okFlag = j.optBoolean("success", false)
  // Code 0 or success true suffices; an absent "code" is not read as 0.
  val ok = code == 0 || okFlag
  onToast(
    if (ok) {
      "密码已修改，请重新登录"
    } else {
      // A missing or blank msg falls back to a generic failure text.
      j.optString("msg").ifBlank { "修改失败" }
    },
  )
  // Logout comes after the toast has been shown.
  if (ok) onLogout()
}
