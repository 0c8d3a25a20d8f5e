/*
 * Fetches the product list for a ticket straight from the API.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Product
import cn.dravebex.rs.model.Ticket

fun loadRenewProducts(api: RsApi, ticket: Ticket): List<Product> = api.products(ticket)
