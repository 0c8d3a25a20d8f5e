/*
 * Fetches attachment bytes with csFile and decodes them through Android's BitmapFactory.
 */
package cn.dravebex.rs.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.Ticket

/** 下载 msg 的附件并解码为 bitmap；下载失败或无法解码返 null。 */
internal suspend fun loadCsImage(api: RsApi, ticket: Ticket, msg: CsMsg): ImageBitmap? {
    // The second value of the pair is dropped, and a null result returns at once.
    val (bytes, _) = api.csFile(ticket, msg.id) ?: return null
    // decodeByteArray gives null for undecodable bytes, and the safe call passes that on.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
