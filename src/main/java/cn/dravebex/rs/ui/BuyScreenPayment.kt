/*
 * Places an order off the main thread and maps each PayOutcome to callbacks: a toast and onPaid, a
 * QR to show, or a failure toast.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.PayOutcome
import cn.dravebex.rs.model.Ticket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 提交下单。 */
suspend fun runPayment(
    api: RsApi,
    ticket: Ticket,
    pid: MutableState<String>,
    nums: MutableIntState,
    payType: MutableState<String>,
    cps: Boolean,
    onToast: (String) -> Unit,
    onPaid: () -> Unit,
    setQr: (PayOutcome.NeedQr) -> Unit,
    setPaying: (Boolean) -> Unit,
) {
    try {
        // The when resumes on the caller's context, so callbacks run there.
        when (val result = withContext(Dispatchers.IO) {
            placeOrder(cps, api, ticket, pid, nums, payType)
        }) {
            is PayOutcome.StubPaid -> {
                onToast("支付成功")
                onPaid()
            }
            is PayOutcome.NeedQr -> setQr(result)
            is PayOutcome.Fail -> onToast(result.msg)
        }
    } finally {
        // Clears the paying flag even when the call throws; the exception still reaches the
        // caller.
        setPaying(false)
    }
}
