package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket

/** 按所选套餐与数量查询报价。 */
suspend fun quoteProduct(
    api: RsApi,
    ticket: Ticket,
    pid: MutableState<String>,
    nums: MutableIntState,
): Pair<String, String> = api.productQuote(ticket, pid.value, nums.intValue)
