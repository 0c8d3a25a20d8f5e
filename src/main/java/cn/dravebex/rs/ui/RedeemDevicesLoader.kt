package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Ticket

/** 加载后端设备列表，失败返回空列表 */
internal fun redeemDevicesLoader(api: RsApi, ticket: Ticket): List<DeviceItem> =
    try { api.listDevices(ticket) } catch (e: Throwable) { emptyList() }
