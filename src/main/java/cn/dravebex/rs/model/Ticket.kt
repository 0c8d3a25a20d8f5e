/*
 * Binds a role and username to the API base and token used with it.
 */
package cn.dravebex.rs.model

data class Ticket(
    val role: Role,
    val apiBase: String,
    val token: String,
    val username: String,
)
