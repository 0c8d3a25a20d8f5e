/*
 * Loads page 1 of up to 50 redeem-code rows; a failure yields an empty list, indistinguishable
 * from none.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import org.json.JSONObject

suspend fun cardsRedeemRows(api: RsApi, ticket: Ticket?): List<JSONObject> =
  try {
    api.formRows(
      ticket,
      "redeemcode.list.json",
      mapOf("page" to "1", "pagesize" to "50"),
    )
  } catch (e: Throwable) {
    emptyList()
  }
