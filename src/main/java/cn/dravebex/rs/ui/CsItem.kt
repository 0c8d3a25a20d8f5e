/*
 * Renders one row by looking up the message at index and passing it to CsBubble.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.Composable
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.Ticket

/** 单条 LazyColumn item：按下标取消息，交给 CsBubble 渲染气泡。 */
@Composable
internal fun CsItem(items: List<CsMsg>, index: Int, dark: Boolean, ticket: Ticket, api: RsApi) {
    // The index must lie within items, or this line throws.
    val m = items[index]
    CsBubble(dark, ticket, api, m)
}
