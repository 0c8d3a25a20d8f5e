/*
 * Loads the first page of orders, page size 30, across all tabs; any Throwable, not only
 * exceptions, yields an empty list.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import org.json.JSONObject

/** 订单加载，失败返回空列表 */
internal fun ordersLoader(api: RsApi, ticket: Ticket): List<JSONObject> =
    try {
        api.formRows(ticket, "client/my_orders", mapOf("tab" to "all", "page" to "1", "pagesize" to "30"))
    } catch (e: Throwable) {
        emptyList()
    }
