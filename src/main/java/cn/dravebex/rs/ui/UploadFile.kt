/*
 * Uploads a file picked by URI to a ticket through the API. Any exception becomes its message, or
 * a default text, paired with null.
 */
package cn.dravebex.rs.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.Ticket

/**
 * 客服台上传：读取所选文件的显示名与内容后调用 [RsApi.csUpload]；失败时返回错误信息与空消息。
 */
internal suspend fun uploadFile(
    context: Context,
    uri: Uri,
    api: RsApi,
    ticket: Ticket,
): Pair<String, CsMsg?> =
    runCatching {
        // This name is kept if the query returns no cursor, no rows, or no display-name column.
        var name = "upload.bin"
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (c.moveToFirst() && idx >= 0) name = c.getString(idx) ?: name
        }
        // A null stream still uploads, sending an empty byte array.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: byteArrayOf()
        api.csUpload(ticket, name, bytes)
    }.getOrElse { Pair(it.message ?: "上传失败", null) }
