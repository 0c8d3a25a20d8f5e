/*
 * Runs one renewal checkout on the IO dispatcher and routes the outcome: a paid result toasts and
 * then calls onPaid, a QR result is stored in qr for display, and a failure toasts its message.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.PayOutcome
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun payRenew(
    onToast: (String) -> Unit,
    onPaid: () -> Unit,
    api: RsApi,
    ticket: Ticket,
    qty: Int,
    pid: MutableState<String>,
    payType: MutableState<String>,
    picked: MutableState<Set<Int>>,
    qr: MutableState<PayOutcome.NeedQr?>,
    paying: MutableState<Boolean>,
) {
    try {
        when (
            val res = withContext(Dispatchers.IO) {
                // Picked ids are joined with commas in the set's iteration order, so a set holding
                // 3 then 7 is sent as "3,7".
                api.payCheckout(
                    ticket,
                    pid.value,
                    qty,
                    payType.value,
                    mapOf(
                        "m" to "2",
                        "sbids" to picked.value.joinToString(","),
                        "payscene" to "native",
                    ),
                )
            }
        ) {
            is PayOutcome.StubPaid -> { onToast("续费成功"); onPaid() }
            is PayOutcome.NeedQr -> qr.value = res
            is PayOutcome.Fail -> onToast(res.msg)
        }
    } finally {
        // Runs even when the checkout throws, so the paying flag is cleared while the exception
        // still reaches the caller.
        paying.value = false
    }
}
