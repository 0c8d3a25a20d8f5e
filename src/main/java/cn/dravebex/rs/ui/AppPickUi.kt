/*
 * Shows a bottom-sheet overlay that lists a device's apps and lets the user start or uninstall
 * one, either by tapping a row or by typing a package name. On entry, and again whenever deviceId
 * changes, it loads the app list and then the icon paths off the main thread, and each row's icon
 * is fetched separately by AppIconCell. A run/uninstall toggle and a search query filter the list
 * on every recomposition. Every action goes through appPickPanelAct, which sends the request,
 * reports the result by toast and closes the panel only on success.
 */
package cn.dravebex.rs.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceApp
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppPickPanel(
    dark: Boolean,
    ticket: Ticket,
    api: RsApi,
    deviceId: Int,
    deviceLabel: String,
    onClose: () -> Unit,
    onToast: (String) -> Unit,
) {
    val p = if (dark) darkPalette else lightPalette
    val scope = rememberCoroutineScope()
    // Every piece of panel state is keyed on deviceId, so switching devices resets the list,
    // icons, query, manual entry and mode back to "run".
    var loading by remember(deviceId) { mutableStateOf(true) }
    var apps by remember(deviceId) { mutableStateOf<List<DeviceApp>>(emptyList()) }
    var icons by remember(deviceId) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Held as a MutableState rather than only delegated, so the same state object can be handed to
    // appPickPanelAct while the local delegate below reads and writes it.
    val purposeState = remember(deviceId) { mutableStateOf("run") }
    var purpose by purposeState
    var query by remember(deviceId) { mutableStateOf("") }
    var manual by remember(deviceId) { mutableStateOf("") }

    LaunchedEffect(deviceId) {
        loading = true
        try {
            // Icon paths are fetched only after the list arrives and is stored, so if the icon
            // fetch throws, the apps stay shown and only the icons are missing.
            val list = withContext(Dispatchers.IO) { loadDeviceApps(api, ticket, deviceId) }
            apps = list
            icons = withContext(Dispatchers.IO) { fetchAppIconUrls(api, ticket, deviceId, list) }
        } catch (e: Exception) {
            // Leaving the device or the panel cancels the load; that is no failure to report.
            if (e is CancellationException) throw e
            // Any other failure becomes a toast, and a fixed fallback text is used when the
            // exception has no message.
            onToast(e.message ?: "应用列表加载失败")
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays up.
            loading = false
        }
    }

    // Recomputed on each recomposition: "run" keeps visible apps, "uninstall" keeps uninstallable
    // ones, and a non-blank query must match name or bundle ignoring case. With query "MM", a
    // visible app with bundle "org.example.mm" is kept in run mode, but it is dropped in uninstall
    // mode if canUninstall is false.
    val shown = apps.filter {
        (if (purpose == "run") it.visible else it.canUninstall) &&
            (query.isBlank() ||
                it.name.contains(query, ignoreCase = true) ||
                it.bundle.contains(query, ignoreCase = true))
    }

    // Local shorthand that binds the panel's scope, callbacks and shared purpose state, so rows
    // and the manual button pass only the bundle and display name.
    fun act(bundle: String, name: String) = appPickPanelAct(scope, onToast, onClose, api, ticket, deviceId, purposeState, bundle, name)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(p.cardBg)
                .clickable(enabled = false) {}
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(if (purpose == "run") "启动应用" else "卸载应用", style = h5Text(Fs.bodyStrong, Fw.semibold, p.textPrimary))
                Text("关闭", style = h5Text(Fs.body, color = p.textSecondary), modifier = Modifier.clickable(onClick = onClose).padding(4.dp))
            }
            Text(deviceLabel, style = h5Text(Fs.caption, color = p.textSecondary))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Tapping a chip changes purpose, which at once re-filters the list and relabels
                // the title and every action button.
                listOf("run" to "启动", "uninstall" to "卸载").forEach { (value, label) ->
                    val selected = purpose == value
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) p.brand else p.surface2)
                            .border(1.dp, p.border, RoundedCornerShape(8.dp))
                            .clickable { purpose = value }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(label, style = h5Text(Fs.caption, Fw.semibold, if (selected) p.brandInk else p.textPrimary))
                    }
                }
            }
            FormField(dark, "搜索应用名 / 包名", query, { query = it })

            when {
                loading -> Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = p.brand)
                }
                // An empty apps list means nothing was loaded, so the text points to manual entry;
                // otherwise the filter removed everything.
                shown.isEmpty() -> Text(
                    if (apps.isEmpty()) "未读到应用列表，可在下方手输包名。" else "没有符合条件的应用。",
                    style = h5Text(Fs.caption, color = p.textSecondary),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Bundles serve as item keys, so they must be unique within the shown list,
                    // since LazyColumn rejects duplicate keys.
                    items(shown.size, key = { shown[it].bundle }) { idx ->
                        val a = shown[idx]
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(p.surface2)
                                .clickable { act(a.bundle, a.name) }
                                .padding(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon path is null until the icon fetch finishes, or when it
                            // failed or had no entry for this bundle, and the cell then shows its
                            // placeholder.
                            AppIconCell(p, api, ticket.apiBase, icons[a.bundle])
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(a.name, style = h5Text(Fs.caption, Fw.semibold, p.textPrimary), maxLines = 1)
                                Text(a.bundle, style = h5Text(Fs.mini, color = p.textSecondary), maxLines = 1)
                            }
                            Text(if (purpose == "run") "启动" else "卸载", style = h5Text(Fs.mini, color = p.brand))
                        }
                    }
                }
            }

            Text("手输包名", style = h5Text(Fs.caption, Fw.semibold, p.textSecondary))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    FormField(dark, "如 com.tencent.mm", manual, { manual = it })
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(p.brand)
                        .clickable(enabled = manual.isNotBlank()) { if (manual.isNotBlank()) act(manual.trim(), manual.trim()) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(if (purpose == "run") "启动" else "卸载", style = h5Text(Fs.caption, Fw.semibold, p.brandInk))
                }
            }
        }
    }
}

/**
 * Starts the request in the panel's coroutine scope. On success it shows a toast and closes the
 * panel; on failure it shows the error toast and keeps the panel open so the user can retry.
 */
internal fun appPickPanelAct(
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    onClose: () -> Unit,
    api: RsApi,
    ticket: Ticket,
    deviceId: Int,
    purpose: MutableState<String>,
    bundle: String,
    name: String,
) {
    scope.launch {
        try {
            withContext(Dispatchers.IO) { runOrUninstallApp(api, ticket, deviceId, bundle, purpose) }
            // purpose is read again after the request returns, so the toast wording follows
            // whatever mode is set at that moment.
            onToast((if (purpose.value == "run") "已下发启动：" else "已下发卸载：") + name)
            onClose()
        } catch (e: Exception) {
            // Cancellation, for example when the panel's scope ends, is rethrown rather than shown
            // as an error.
            if (e is CancellationException) throw e
            onToast(e.message ?: "操作失败")
        }
    }
}

@Composable
internal fun AppIconCell(p: RsPalette, api: RsApi, apiBase: String, rel: String?) {
    // Keyed on rel, so a new path restarts the load and the earlier result is dropped; a null or
    // blank path yields null without calling loadAppIconBitmap.
    val bitmap = produceState<Bitmap?>(initialValue = null, rel) {
        value = if (rel.isNullOrBlank()) null else withContext(Dispatchers.IO) { loadAppIconBitmap(api, apiBase, rel) }
    }.value
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(p.pageBg),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder is shown while the bitmap loads, when rel is missing, and whenever
        // loadAppIconBitmap yields null.
        if (bitmap != null) {
            Image(bitmap = bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(36.dp))
        } else {
            // A single fixed glyph stands in for any icon that has not loaded.
            Text("应", style = h5Text(Fs.caption, Fw.semibold, p.textSecondary))
        }
    }
}
