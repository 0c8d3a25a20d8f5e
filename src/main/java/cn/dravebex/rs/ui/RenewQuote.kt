/*
 * Asks the API for a quote on pid's current product id and the given quantity.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket

fun quoteRenew(api: RsApi, ticket: Ticket, qty: Int, pid: MutableState<String>) =
    api.productQuote(ticket, pid.value, qty)
