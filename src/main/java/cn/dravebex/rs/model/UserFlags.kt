/*
 * Per-user permission and profile fields; defaults allow both purchase kinds and non-agent status.
 */
package cn.dravebex.rs.model

data class UserFlags(
    val canBuyDevice: Boolean = true,
    val canBuyCode: Boolean = true,
    val isAgent: Boolean = false,
    val nick: String = "",
    val mobile: String = "",
    val avatarUrl: String = "",
)
