/*
 * Renders a cloud-device renewal screen where the user ticks devices, picks a package inside a
 * model category, chooses a payment channel and submits. Two effects feed it: one keyed on the
 * ticket token loads products and devices on the IO dispatcher and seeds the category and package,
 * and one keyed on package id and selected count fetches a server quote into amount and unit.
 * Selection, device filter and package choice are remembered state that the device list, package
 * grid and bottom bar all read on each recomposition. Several states are kept as MutableState
 * objects and handed to quoteRenew and payRenew, which read or write them directly. A non-null qr
 * overlays the QR payment sheet.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.PayOutcome
import cn.dravebex.rs.model.Product
import cn.dravebex.rs.model.packagesInCate
import cn.dravebex.rs.model.cateTabs
import cn.dravebex.rs.model.preferredPackage
import cn.dravebex.rs.model.daysLabel
import cn.dravebex.rs.model.money
import cn.dravebex.rs.model.perDay
import cn.dravebex.rs.model.Ticket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 续费云机：
 * 顶栏 + 说明 + 全选/反选 + 已选 N + 分类 chip + 设备卡；续费型号 chip +
 * 套餐网格（选中显示「已选」）；底部合计/台数 + 微信/支付宝 + 提交。
 */
@Composable
fun RenewScreen(
    ticket: Ticket,
    dark: Boolean,
    api: RsApi,
    onBack: () -> Unit,
    onPaid: () -> Unit,
    onToast: (String) -> Unit,
    initialIds: Set<Int> = emptySet(),
) {
    val p = if (dark) darkPalette else lightPalette
    // Coroutines launched from the pay button live in this composition's scope and are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()

    var products by remember { mutableStateOf<List<Product>>(emptyList()) }
    var devices by remember { mutableStateOf<List<DeviceItem>>(emptyList()) }
    var cate by remember { mutableStateOf("") }
    // Kept as a MutableState object so quoteRenew and payRenew receive the state itself, not a
    // copied string; pid below is only a delegate over it.
    val pidState = remember { mutableStateOf("") }
    var pid by pidState
    val payState = remember { mutableStateOf("alipay") }
    var pay by payState
    // Empty means no server quote yet, which makes the bottom bar fall back to a locally computed
    // total.
    var amount by remember { mutableStateOf("") } // 合计金额
    var unit by remember { mutableStateOf("") }  // ¥N/台
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val qrState = remember { mutableStateOf<PayOutcome.NeedQr?>(null) }
    var qr by qrState
    // 初始选中集合由调用方传入
    val selectedState = remember { mutableStateOf(initialIds) }
    // remember has no key here, so later changes to initialIds are ignored once the screen has
    // composed.
    var selected by selectedState
    // "全部" is the show-everything chip, and the same literal is compared at the filter and
    // chip-list lines, so all three must match.
    var catFilter by remember { mutableStateOf("全部") }

    // 当前型号下的套餐
    val pkgs = packagesInCate(products, cate, "all")
    // Null whenever pid is blank or is not in the current category, and the bottom bar then shows
    // its fallbacks.
    val selectedProduct = pkgs.find { it.proId == pid }
    // Counts every selected id, including ids hidden by the current filter and initialIds that
    // match no loaded device.
    val count = selected.size

    // 取设备 catalogue 标签作为分类筛选 chip
    fun catOf(d: DeviceItem): String = d.catalogue.ifBlank { "常用" }
    // distinct keeps first-seen order, so catalogues "A", "", "A" give the chips 全部, A, 常用.
    val cateChips = listOf("全部") + devices.map { catOf(it) }.distinct()
    val filtered = if (catFilter == "全部") devices else devices.filter { catOf(it) == catFilter }
    // The isNotEmpty guard matters because all() is true on an empty list, which would otherwise
    // label the button 取消全选 when nothing is shown.
    val allFilteredChecked = filtered.isNotEmpty() && filtered.all { it.id in selected }

    // Reruns whenever the token changes and overwrites cate and pid each time; products and
    // devices are fetched one after the other, not in parallel.
    LaunchedEffect(ticket.token) {
        val list = withContext(Dispatchers.IO) { loadRenewProducts(api, ticket) }
        val devs = withContext(Dispatchers.IO) { loadRenewDevices(api, ticket) }
        products = list
        devices = devs
        // Defaults to the first category tab, or "" when no products came back.
        cate = cateTabs(list).firstOrNull() ?: ""
        // Picks the default package of that category with preferredPackage, or "" when the
        // category has none, which keeps the pay button disabled.
        pid = preferredPackage(packagesInCate(list, cate, "all"))?.proId ?: ""
    }
    // 报价随 (选中台数, 套餐) 重算
    LaunchedEffect(pid, count) {
        // Without a package or at least one device there is nothing to quote, so the fields are
        // cleared and no request is made.
        if (pid.isBlank() || count < 1) { amount = ""; unit = ""; return@LaunchedEffect }
        val q = withContext(Dispatchers.IO) { quoteRenew(api, ticket, count, pidState) }
        // The pair carries the total in first and the per-device price in second.
        amount = q.first; unit = q.second
    }

    // A Box lets the payment panel below overlay the scrolling content at the bottom.
    Box(modifier = Modifier.fillMaxSize().background(p.pageBg)) {
        // The 210dp bottom padding lets the last package row scroll clear of the overlaid payment
        // panel.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .imePadding().statusBarsPadding().padding(bottom = 210.dp),
        ) {
            // 顶栏
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                        .background(p.cardBg)
                        .border(1.dp, p.border, RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) { Text("‹", style = h5Text(26.sp, color = p.textPrimary, lineHeight = 1f)) }
                Text(
                    "续费云机", modifier = Modifier.weight(1f), textAlign = TextAlign.Center,
                    style = h5Text(Fs.title, Fw.display, p.textPrimary),
                )
                // Mirrors the 40dp back button so the weighted title sits at the true center.
                Spacer(Modifier.width(40.dp))
            }
            // 说明
            Text(
                "先勾设备，再选套餐。可批量；租期自原到期日起顺延。",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = h5Text(Fs.caption, color = p.textSecondary),
            )
            // 全选本筛 / 反选 / 已选 N
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Acts only on the devices visible under the current filter; ids selected
                    // under other filters stay untouched.
                    Text(
                        if (allFilteredChecked) "取消全选" else "全选本筛",
                        modifier = Modifier.clickable {
                            val ids = filtered.map { it.id }.toSet()
                            // With filter {1,2} and selected {1,2,7}, tapping removes {1,2} and
                            // leaves {7}; with selected {7} it adds them, giving {7,1,2}.
                            selected = if (allFilteredChecked) selected - ids else selected + ids
                        },
                        style = h5Text(Fs.body, Fw.semibold, p.brand),
                    )
                    Text(
                        "反选", modifier = Modifier.clickable {
                            val ids = filtered.map { it.id }.toSet()
                            // An empty filter has nothing to invert, so the selection is left as
                            // is.
                            if (ids.isEmpty()) return@clickable
                            // Flips only the visible ids: selected {1,9} with filtered {1,2,3}
                            // becomes {9} plus {2,3}, so hidden id 9 survives.
                            selected = (selected.filterNot { it in ids }.toSet()) +
                                ids.filterNot { it in selected }
                        },
                        style = h5Text(Fs.body, Fw.semibold, p.brand),
                    )
                }
                Text(
                    "已选 $count 台",
                    style = h5Text(Fs.body, Fw.semibold, p.brand),
                )
            }

            // 分类 chip（自适应折行）
            FlowRow(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping a chip changes only which devices are listed, never the selection or the
                // quote.
                cateChips.forEach { c ->
                    val active = catFilter == c
                    Text(
                        c,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (active) p.brand.copy(alpha = 0.18f) else p.cardBg)
                            .border(1.dp, if (active) p.brand else p.border, RoundedCornerShape(10.dp))
                            .clickable { catFilter = c }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        style = h5Text(Fs.body, if (active) Fw.title else Fw.regular,
                            if (active) p.brand else p.textPrimary),
                    )
                }
            }

            // 设备卡
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This message also shows while the initial load is still running, since devices
                // starts empty.
                if (filtered.isEmpty()) {
                    Text("暂无设备。先去云机网格确认账号下有在租云机。",
                        style = h5Text(Fs.body, color = p.textSecondary))
                }
                filtered.forEach { d ->
                    val on = d.id in selected
                    // Tapping anywhere on the row toggles this one id, and the new count re-keys
                    // the quote effect.
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(p.cardBg)
                            .border(if (on) 1.5.dp else 1.dp, if (on) p.brand else p.border, RoundedCornerShape(12.dp))
                            .clickable { selected = if (on) selected - d.id else selected + d.id }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // 勾选
                        Box(
                            modifier = Modifier.size(18.dp).clip(CircleShape)
                                .border(1.5.dp, if (on) p.brand else p.border, CircleShape)
                                .background(if (on) p.brand else Color.Transparent),
                        )
                        Text("#${d.id}", style = h5Text(Fs.body, Fw.semibold, p.textPrimary))
                        Text(catOf(d), modifier = Modifier.weight(1f),
                            style = h5Text(Fs.caption, color = p.textSecondary))
                        // Replaces T with a space and keeps 16 characters, so an ISO-style
                        // timestamp is cut to date plus hours and minutes; a blank value shows
                        // "—".
                        Text("到期 " + d.expire.ifBlank { "—" }.replace("T", " ").take(16),
                            style = h5Text(Fs.caption, color = p.textSecondary))
                    }
                }
            }

            // 续费型号（分类 chip）
            Text(
                "续费型号",
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 10.dp),
                style = h5Text(Fs.caption, Fw.semibold, color = p.textSecondary),
            )
            FlowRow(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // These chips come from products, not devices, and change the package category
                // rather than the device filter.
                cateTabs(products).forEach { c ->
                    val active = cate == c
                    // On tap the current pid is kept if the new category has the same proId,
                    // otherwise that category's preferred package is taken, otherwise "". Any pid
                    // change re-runs the quote.
                    Text(
                        c,
                        modifier = Modifier
                            .clip(RoundedCornerShape(99.dp))
                            .then(
                                if (active) Modifier.background(metalBrush(dark))
                                else Modifier.background(p.cardBg)
                            )
                            .border(1.dp, if (active) Color.Transparent else p.border, RoundedCornerShape(99.dp))
                            .clickable { cate = c; val newPkgs = packagesInCate(products, c, "all"); pid = newPkgs.find { it.proId == pid }?.proId ?: preferredPackage(newPkgs)?.proId ?: "" }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        style = h5Text(Fs.body, if (active) Fw.display else Fw.regular,
                            if (active) p.brandInk else p.textPrimary),
                    )
                }
            }

            // 续费套餐
            Text(
                "续费套餐",
                modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 10.dp),
                style = h5Text(Fs.caption, Fw.semibold, color = p.textSecondary),
            )
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // chunked(2) lays packages out two per row; an odd count leaves a last row with
                // one card.
                pkgs.chunked(2).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { pkg ->
                            val active = pid == pkg.proId
                            // Tapping sets pid, which marks this card active and re-keys the quote
                            // effect.
                            Box(
                                modifier = Modifier.weight(1f).height(108.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(p.cardBg)
                                    .border(if (active) 1.5.dp else 1.dp, if (active) p.brand else p.border, RoundedCornerShape(14.dp))
                                    .clickable { pid = pkg.proId }
                                    .padding(12.dp),
                            ) {
                                // The 已选 badge is aligned to the top end of the card, over the
                                // price column.
                                if (active) {
                                    Text(
                                        "已选", modifier = Modifier.align(Alignment.TopEnd)
                                            .clip(RoundedCornerShape(99.dp)).background(metalBrush(dark))
                                            .padding(horizontal = 7.dp, vertical = 2.dp),
                                        style = h5Text(10.sp, Fw.display, p.brandInk, 1f),
                                    )
                                }
                                Column {
                                    Text(daysLabel(pkg.proDays), style = h5Text(Fs.bodyStrong, Fw.display, p.textPrimary))
                                    Text("¥" + money(pkg.proPrice), style = h5Text(Fs.price, Fw.price, p.brand, 1.1f))
                                    // The per-day line is omitted when perDay returns a blank
                                    // string.
                                    perDay(pkg.proPrice, pkg.proDays).takeIf { it.isNotBlank() }?.let {
                                        Text("低至 ¥$it/天", style = h5Text(Fs.caption, color = p.textSecondary))
                                    }
                                }
                            }
                        }
                        // An empty weighted spacer keeps a lone last card at half width instead of
                        // stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                // Shown when the current category has no packages, including before products load.
                if (pkgs.isEmpty()) Text("暂无套餐", style = h5Text(Fs.body, color = p.textSecondary))
            }
        }

        // 底部：金额/天数卡 + 微信/支付宝 + 提交
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                // 底衬按钮区
                .background(p.cardBg.copy(alpha = 0.92f))
                .navigationBarsPadding()
                .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("合计", style = h5Text(Fs.caption, color = p.textSecondary))
                    // The server amount wins when present; otherwise price times count is
                    // formatted locally, e.g. price 30 and 3 devices give money(90); with no
                    // package it shows "—".
                    val total = amount.ifBlank { selectedProduct?.let { money(it.proPrice * count.coerceAtLeast(0)) } ?: "—" }
                    Text("¥$total", style = h5Text(Fs.display, Fw.price, p.brand, 1.1f))
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Falls back to "未选套餐" when pid matches no package in the current category.
                    val days = selectedProduct?.let { daysLabel(it.proDays) } ?: "未选套餐"
                    Text("$count 台 · $days",
                        style = h5Text(Fs.caption, color = p.textSecondary))
                    // The server unit price wins; otherwise the package price is shown per device,
                    // or "—".
                    val u = unit.ifBlank { selectedProduct?.let { "¥" + money(it.proPrice) } ?: "—" }
                    Text("$u/台", style = h5Text(Fs.caption, color = p.textSecondary))
                }
            }
            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // pay holds the plain keys "wepay" or "alipay", defaulting to "alipay"; payRenew
                // reads it through payState.
                PayChip("微信", true, pay == "wepay",
                    dark, Modifier.weight(1f)) { pay = "wepay" }
                PayChip("支付宝", false, pay == "alipay",
                    dark, Modifier.weight(1f)) { pay = "alipay" }
            }
            // Needs at least one device, a package, and no submission in progress. submitting is
            // set before launching, so a second tap is blocked at once. Nothing in this file sets
            // it back to false; payRenew receives submittingState.
            CheckoutGo(
                label = if (submitting) "提交中…" else "立即支付",
                dark = dark,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                enabled = !submitting && count >= 1 && pid.isNotBlank(),
                onClick = {
                    submitting = true
                    scope.launch {
                        // Sends the full selected set together with count and pid; NeedQr opens
                        // the QR sheet, StubPaid goes to onPaid, Fail shows the server's message.
                        payRenew(onToast, onPaid, api, ticket, count, pidState, payState, selectedState, qrState, submittingState)
                    }
                },
            )
            Text(
                "续费自原到期日起顺延；付款后不退款",
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                textAlign = TextAlign.Center,
                style = h5Text(Fs.caption, color = p.textSecondary),
            )
        }
        // payRenew sets qr through qrState; the sheet's first callback clears qr and calls onPaid,
        // the second only clears qr, leaving the user on this screen.
        qr?.let { PayQrSheet(dark, it, ticket, api, { qr = null; onPaid() }, { qr = null }, onToast) }
    }
}
