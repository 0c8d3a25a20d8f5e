package cn.dravebex.rs.model

/** 设备上的一款应用。 */
data class DeviceApp(
    val bundle: String,
    val name: String,
    val visible: Boolean,     // 是否可见
    val canUninstall: Boolean // 是否允许卸载
)
