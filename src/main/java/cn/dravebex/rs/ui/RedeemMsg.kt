package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket

/** 兑换/续费：返回后端 msg（"ok" 成功；其它为错误信息） */
internal fun redeemMsg(
    api: RsApi,
    ticket: Ticket,
    joined: String,
    sbids: String,
): String = api.redeem(ticket, joined, sbids)
