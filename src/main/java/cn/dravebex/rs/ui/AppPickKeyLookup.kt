/*
 * Turns a per-app key function into an index-based key lookup over a fixed app list.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.model.DeviceApp

internal class AppPickKeyLookup(
    private val key: (DeviceApp) -> Any,
    private val apps: List<DeviceApp>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(apps[index])
}
