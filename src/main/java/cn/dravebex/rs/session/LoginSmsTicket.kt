/*
 * Calls api.loginSms with apiBase passed through LabHosts.rewriteLoopback, returning the api
 * result unchanged.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.api.LabHosts

fun SessionViewModel.loginSmsTicket(apiBase: String, tel: String, uuid: String, code: String) =
    api.loginSms(LabHosts.rewriteLoopback(apiBase), tel, uuid, code)
