/*
 * Sends a forget request through LabHosts.rewriteLoopback(apiBase), using the smsUuid currently
 * held in UI state.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.api.LabHosts

fun SessionViewModel.forgetRequest(apiBase: String, tel: String, pass: String, code: String) {
    api.forget(LabHosts.rewriteLoopback(apiBase), tel, pass, _ui.value.smsUuid, code)
}
