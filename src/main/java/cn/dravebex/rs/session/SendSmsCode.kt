/*
 * Requests an SMS code of the given type through LabHosts.rewriteLoopback(apiBase), returning the
 * api result.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.api.LabHosts

fun SessionViewModel.sendSmsCode(apiBase: String, tel: String, type: String) =
    api.sendSms(LabHosts.rewriteLoopback(apiBase), tel, type)
