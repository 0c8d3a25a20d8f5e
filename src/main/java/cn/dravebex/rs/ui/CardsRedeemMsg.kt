package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket

/** 续费兑换：返回后端 ok / 错误信息 */
internal fun cardsRedeemMsg(
    api: RsApi,
    ticket: Ticket,
    pickCode: MutableState<String>,
    pickedSbid: MutableState<String>,
): String = api.redeem(ticket, pickCode.value, pickedSbid.value)
