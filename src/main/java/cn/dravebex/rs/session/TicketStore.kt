/*
 * Keeps the four Ticket fields as strings in a private preferences file. A missing token or
 * unknown role loads as null, meaning logged out.
 */
package cn.dravebex.rs.session

import android.content.Context
import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.Ticket

/** 登录票据的本地存储（SharedPreferences）：重启后据此恢复会话。 */
class TicketStore(ctx: Context) {
    private val sp = ctx.getSharedPreferences("rs_ticket", Context.MODE_PRIVATE)

    /** 无 token 或角色名不认识时视为未登录，返回 null。 */
    fun load(): Ticket? {
        val token = sp.getString("token", null) ?: return null
        // valueOf throws for an empty or unknown name, and that becomes null.
        val role = runCatching { Role.valueOf(sp.getString("role", "") ?: "") }.getOrNull() ?: return null
        // A missing api or user reads as an empty string.
        return Ticket(role, sp.getString("api", "") ?: "", token, sp.getString("user", "") ?: "")
    }

    fun save(ticket: Ticket) {
        // apply writes in the background and does not wait.
        sp.edit().putString("role", ticket.role.name).putString("api", ticket.apiBase)
            .putString("token", ticket.token).putString("user", ticket.username).apply()
    }

    fun clear() {
        sp.edit().clear().apply()
    }
}
