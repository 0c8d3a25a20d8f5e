/*
 * Bundles one update check's outcome as read-only values with generated equality and copy.
 */
package cn.dravebex.rs.update

data class UpdateInfo(
    val hasUpdate: Boolean,
    val isForced: Boolean,
    val latestVersion: String,
    val minVersion: String,
    val url: String,
    val notes: String,
    val sha256: String,
)
