/*
 * Chooses staff login only for Role.STAFF; every other role goes to personal login, and apiBase is
 * passed without LabHosts.rewriteLoopback.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.Ticket

fun SessionViewModel.loginTicket(role: Role, apiBase: String, username: String, password: String): Ticket =
    if (role == Role.STAFF) api.loginStaff(apiBase, username, password) else api.loginPersonal(apiBase, username, password)
