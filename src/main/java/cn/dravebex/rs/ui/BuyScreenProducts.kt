package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Product
import cn.dravebex.rs.model.Ticket

/** 拉套餐列表。 */
suspend fun loadProducts(api: RsApi, ticket: Ticket): List<Product> = api.products(ticket)
