package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import org.json.JSONObject

/** 代理报表加载，失败返回 null */
internal fun reportJsonLoader(api: RsApi, ticket: Ticket): JSONObject? =
    try { api.formOk(ticket, "client/agent_report", emptyMap()) } catch (e: Throwable) { null }
