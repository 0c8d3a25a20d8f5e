/*
 * Fetches an icon bitmap through the API, yielding null whenever the call throws.
 */
package cn.dravebex.rs.ui

import android.graphics.Bitmap

import cn.dravebex.rs.api.RsApi

suspend fun loadAppIconBitmap(api: RsApi, apiBase: String, rel: String): Bitmap? =
    runCatching { api.avatarBitmap(apiBase, rel) }.getOrNull()
