package cn.dravebex.rs.model

/** 一条公告/系统消息。
 *  plat=true 表示平台通知。 */
data class NoticeItem(
    val title: String,
    val date: String,
    val id: String = "",
    val content: String = "",
    val sign: String = "",
    val plat: Boolean = false,
    val time: String = "",
)
