/*
 * Loads two VIP endpoints and copies the preview, period and invite code into Compose state.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import org.json.JSONObject

suspend fun loadVipScreen(
    api: RsApi,
    ticket: Ticket,
    vipPreview: MutableState<JSONObject?>,
    vipPeriod: MutableState<String>,
    vipInvite: MutableState<String>,
) {
    // A failed request becomes null instead of throwing, so if one call fails the other's fields
    // are still filled.
    val o1 = runCatching { api.formOk(ticket, "vip/overview.json", emptyMap()) }.getOrNull()
    val o2 = runCatching { api.formOk(ticket, "vip/invite_code.json", emptyMap()) }.getOrNull()
    val d1 = o1?.optJSONObject("data")
    vipPreview.value = d1?.optJSONObject("preview")
    // A missing response or data block yields an empty period rather than null.
    d1?.optString("current_period").orEmpty().let { vipPeriod.value = it }
    vipInvite.value = o2?.optJSONObject("data")?.optString("invite_code").orEmpty()
}
