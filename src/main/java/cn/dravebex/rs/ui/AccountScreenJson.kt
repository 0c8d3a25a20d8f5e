/*
 * Submits the phone-number change form to user/mobile.json, reading each state's current value at
 * call time and returning formOk's JSONObject. Both branches send the new number with its SMS uuid
 * and code; they differ only in how the old identity is proven.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import org.json.JSONObject

// Changes the phone number, verified either by an SMS code to the old number or by the old password.
internal fun postPhoneChange(
    api: RsApi,
    ticket: Ticket,
    oldSms: MutableState<Boolean>,
    newTel: MutableState<String>,
    newUuid: MutableState<String>,
    newCode: MutableState<String>,
    oldUuid: MutableState<String>,
    oldCode: MutableState<String>,
    phoneOldPass: MutableState<String>,
): JSONObject =
    if (oldSms.value) {
        // Old-number route: oldUuid and oldCode come from the SMS that sendOldTelCode requests for
        // the current number.
        api.formOk(
            ticket, "user/mobile.json",
            mapOf(
                "tel" to newTel.value,
                "tel_uuid" to newUuid.value,
                "tel_code" to newCode.value,
                "old_tel_uuid" to oldUuid.value,
                "old_tel_code" to oldCode.value,
            ),
        )
    } else {
        // Password route: oldpass takes the place of both old_tel fields.
        api.formOk(
            ticket, "user/mobile.json",
            mapOf(
                "tel" to newTel.value,
                "tel_uuid" to newUuid.value,
                "tel_code" to newCode.value,
                "oldpass" to phoneOldPass.value,
            ),
        )
    }
