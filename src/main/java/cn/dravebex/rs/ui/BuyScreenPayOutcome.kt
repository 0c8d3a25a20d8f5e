/*
 * Chooses between two checkout calls on the API and returns its PayOutcome unchanged.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.PayOutcome
import cn.dravebex.rs.model.Ticket

/** cps 为真时走 CPS 下单接口，否则走普通支付下单。 */
internal suspend fun placeOrder(
    cps: Boolean,
    api: RsApi,
    ticket: Ticket,
    pid: MutableState<String>,
    nums: MutableIntState,
    payType: MutableState<String>,
): PayOutcome = when (cps) {
    // State is read once here, so later edits to pid, nums or payType don't change this order.
    true -> api.cpsCheckout(ticket, pid.value, nums.intValue, payType.value)
    false -> api.payCheckout(ticket, pid.value, nums.intValue, payType.value)
}
