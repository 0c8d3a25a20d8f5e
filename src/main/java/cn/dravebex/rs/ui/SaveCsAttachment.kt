/*
 * Writes one message's attachment through saveCsBytes, using the mime type that csFile returns.
 */
package cn.dravebex.rs.ui

import android.content.Context
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.Ticket

/** 保一条附件：取字节 → saveCsBytes 写出；文件名为空时用 cs-<id>.bin。 */
internal suspend fun saveCsAttachment(
    api: RsApi,
    ticket: Ticket,
    msg: CsMsg,
    context: Context,
): Boolean {
    // A null csFile result returns false and nothing is written.
    val (bytes, mime) = api.csFile(ticket, msg.id) ?: return false
    // A blank name with id 42 is saved as cs-42.bin.
    return saveCsBytes(
        context,
        msg.fileName.ifBlank { "cs-${msg.id}.bin" },
        bytes,
        mime,
    )
}
