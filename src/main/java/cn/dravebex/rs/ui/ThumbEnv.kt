package cn.dravebex.rs.ui

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket

/**
 * 缩略图环境：
 *  - [api]：会话 RsApi；
 *  - [ticket]：授权凭据；
 *  - [epoch]：刷新计数（默认 0）。
 */
data class ThumbEnv(val api: RsApi, val ticket: Ticket, val epoch: Int = 0)
