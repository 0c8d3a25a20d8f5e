package cn.dravebex.rs.model

/** 在线客服对话消息。 */
data class CsMsg(
    val id: Long,
    val fromRole: String,
    val fromName: String,
    val kind: String,
    val body: String,
    val fileName: String,
    val hasFile: Boolean,
    val createdAt: String,
)
