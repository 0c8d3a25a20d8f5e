/*
 * Builds the form for a password change and posts it to "user/pass.json" through api.formOk,
 * returning the parsed reply. It switches no dispatcher, so it runs on whichever thread calls it.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import org.json.JSONObject

fun postPassChange(
    api: RsApi,
    ticket: Ticket,
    passSms: MutableState<Boolean>,
    newpass: MutableState<String>,
    passUuid: MutableState<String>,
    passCode: MutableState<String>,
    oldpass: MutableState<String>,
): JSONObject {
    // SMS mode proves identity with tel_uuid and tel_code instead of oldpass; otherwise only
    // oldpass and newpass are sent.
    return if (passSms.value) {
        api.formOk(
            ticket,
            "user/pass.json",
            buildMap {
                put("newpass", newpass.value)
                put("tel_uuid", passUuid.value)
                put("tel_code", passCode.value)
            },
        )
    } else {
        api.formOk(
            ticket,
            "user/pass.json",
            buildMap {
                put("oldpass", oldpass.value)
                put("newpass", newpass.value)
            },
        )
    }
}
