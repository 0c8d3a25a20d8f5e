/*
 * Adapts a per-app content-type function into an index lookup over a fixed list; indexes outside
 * the list throw.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.model.DeviceApp

internal class AppPickContentTypeLookup(
    private val contentType: (DeviceApp) -> Any?,
    private val apps: List<DeviceApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(apps[index])
}
