/*
 * Sends all codes, comma-joined, in one backend call on the IO dispatcher, then clears busy and
 * toasts the reply.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 兑换 / 续费：兑换给所有卡密；续费需挑目标设备（传 sbid） */
internal suspend fun redeemAction(
    api: RsApi,
    ticket: Ticket,
    codes: List<String>,
    isNew: MutableState<Boolean>,
    picked: MutableState<Set<Int>>,
    busy: MutableState<Boolean>,
    codeText: MutableState<String>,
    onToast: (String) -> Unit
) {
    val joined = codes.joinToString(",")
    // New redemptions send no device ids; renewals send the picked ids, e.g. {3, 7} becomes "3,7".
    val sbids = if (isNew.value) "" else picked.value.joinToString(",")
    val msg = withContext(Dispatchers.IO) { redeemMsg(api, ticket, joined, sbids) }
    busy.value = false
    if (msg == "ok") {
        onToast(if (isNew.value) "兑换成功" else "续费成功")
        // Inputs are cleared only on success, so a failure keeps them for a retry.
        codeText.value = ""
        picked.value = emptySet()
    } else onToast(msg)
}
