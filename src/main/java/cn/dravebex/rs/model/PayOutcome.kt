/*
 * Models a payment attempt's result as one of three closed cases.
 */
package cn.dravebex.rs.model

/** 支付结果。 */
sealed class PayOutcome {
    data class NeedQr(val orderId: String, val payUrl: String, val wepay: Boolean) : PayOutcome()
    data object StubPaid : PayOutcome()
    data class Fail(val msg: String) : PayOutcome()
}
