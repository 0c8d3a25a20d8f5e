package cn.dravebex.rs.model

/** 机型列表一项。
 *  [catalogue]=目录名，[expire]=到期时间；[catalogue] 默认空串。*/
data class DeviceItem(
    val id: Int,
    val name: String,
    val subtitle: String,
    val expire: String,
    val catalogue: String = "",
)
