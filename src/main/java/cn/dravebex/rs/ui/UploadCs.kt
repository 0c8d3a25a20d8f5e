/*
 * Uploads named bytes on a ticket and returns csUpload's pair.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.Ticket

/** 上传附件字节；失败时返错误信息。 */
internal suspend fun uploadCs(
    api: RsApi,
    ticket: Ticket,
    name: String,
    bytes: ByteArray,
): Pair<String, CsMsg?> = try {
    api.csUpload(ticket, name, bytes)
} catch (e: Throwable) {
    (e.message ?: "上传失败") to null
}
