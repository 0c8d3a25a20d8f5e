/*
 * Requests page 1 of client/agent_users with page size 30; any thrown error yields null instead of
 * propagating.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import org.json.JSONObject

suspend fun agentUsersJson(api: RsApi, ticket: Ticket?): JSONObject? {
  return try {
    api.formOk(
      ticket,
      "client/agent_users",
      mapOf("page" to "1", "pagesize" to "30"),
    )
  } catch (e: Throwable) {
    null
  }
}
