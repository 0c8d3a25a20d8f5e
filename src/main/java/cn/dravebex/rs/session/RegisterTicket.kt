/*
 * Registers through LabHosts.rewriteLoopback(apiBase), taking the smsUuid from UI state, so an SMS
 * send must come first.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.api.LabHosts

fun SessionViewModel.registerTicket(apiBase: String, tel: String, pass: String, nick: String, code: String) =
    api.register(LabHosts.rewriteLoopback(apiBase), tel, pass, nick, _ui.value.smsUuid, code)
