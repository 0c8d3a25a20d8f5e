/*
 * Which kind of account a Ticket belongs to: personal or staff.
 */
package cn.dravebex.rs.model

enum class Role { PERSONAL, STAFF }
