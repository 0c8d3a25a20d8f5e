/*
 * Saves the ticket, then stores the remember flag, and keeps the username only when remember is
 * true, blanking it otherwise.
 */
package cn.dravebex.rs.session

import cn.dravebex.rs.model.Ticket

fun SessionViewModel.saveRemember(ticket: Ticket, remember: Boolean, username: String) {
    store.save(ticket)
    loginPrefs.edit().putBoolean("remember", remember).putString("user", if (remember) username else "").apply()
}
