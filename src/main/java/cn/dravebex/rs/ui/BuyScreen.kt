/*
 * Renders a purchase screen where the user picks a model category, optionally a standard or
 * preinstalled sub-version, then a package, a quantity and a payment method, and pays. Products
 * load once per ticket token on the IO dispatcher, and the first category and its preferred
 * package are then selected. Every change of the selected package id or the quantity requests a
 * new quote, which fills the amount and unit price shown in the fixed footer. The package id,
 * quantity and payment method are handed to quoteProduct and runPayment as state holders rather
 * than plain values. Paying sets a submitting flag, runs runPayment in the composition's scope and
 * shows PayQrSheet while a QR outcome is held.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.PayOutcome
import cn.dravebex.rs.model.Product
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.cateHasPreset
import cn.dravebex.rs.model.cateTabs
import cn.dravebex.rs.model.daysLabel
import cn.dravebex.rs.model.money
import cn.dravebex.rs.model.packageNote
import cn.dravebex.rs.model.packagesInCate
import cn.dravebex.rs.model.perDay
import cn.dravebex.rs.model.preferredPackage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 直接购机（按型号分类 + 套餐 + 支付）。 */
@Composable
fun BuyScreen(
    ticket: Ticket,
    dark: Boolean,
    api: RsApi,
    onBack: () -> Unit,
    onPaid: () -> Unit,
    onToast: (String) -> Unit,
    title: String = "直接购机",
    hint: String = "选型号 → 套餐 → 支付。有库存直接出机；库存不足时，将发放兑换码，后续可兑换云机。",
    cps: Boolean = false,
) {
    val palette = if (dark) darkPalette else lightPalette
    val scope = rememberCoroutineScope()
    // Stays empty until the load effect finishes, so the tabs and package list are empty at first
    // and the footer falls back to its dash placeholders.
    var products by remember { mutableStateOf<List<Product>>(emptyList()) }
    // An empty category matches no tab and, presumably, no packages until loading picks the first
    // category.
    var cate by remember { mutableStateOf("") }
    // 子版本筛选（标准版 / 预装版），默认 std；仅当该分类含预装版时生效。
    var kind by remember { mutableStateOf("std") }
    // Both the State object and a delegated var are kept because the quote and payment helpers
    // take the holder itself. A blank id means no package is chosen, which disables the pay button
    // and clears the quote.
    val pidState = remember { mutableStateOf("") }
    var pid by pidState
    // Starts at 1, and the stepper below keeps it within 1..50.
    val numsState = remember { mutableIntStateOf(1) }
    var nums by numsState
    // Holds "alipay" or "wepay", set only by the two payment chips.
    val payState = remember { mutableStateOf("alipay") }
    var payMethod by payState
    // amount and unit hold the server quote as strings. While they are blank, the footer computes
    // a fallback from the selected package's price.
    var amount by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("") }
    // Blocks a second submission while one is running, and switches the button label.
    var submitting by remember { mutableStateOf(false) }
    // A non-null value shows the QR payment sheet drawn over the screen.
    var qr by remember { mutableStateOf<PayOutcome.NeedQr?>(null) }

    // Recomputed on every recomposition. If the category has no preinstalled version, "all" is
    // passed instead of kind, so a kind of "preset" left from another category cannot hide its
    // packages.
    val hasPreset = cateHasPreset(products, cate)
    val list = packagesInCate(products, cate, if (hasPreset) kind else "all")
    // Null when pid is blank or not in the filtered list, and the footer then shows "未选套餐" and
    // dashes.
    val selected = list.firstOrNull { it.proId == pid }
    val tabs = cateTabs(products)

    // 切换分类：保留仍在新列表中的套餐，否则改选首选套餐
    fun pickCate(c: String) {
        cate = c
        // kind survives category switches but is applied only when the new category offers
        // preinstalled packages.
        val k = if (cateHasPreset(products, c)) kind else "all"
        val newList = packagesInCate(products, c, k)
        // If the new list is empty, pid becomes "", which makes the quote effect clear amount and
        // unit.
        pid = newList.firstOrNull { it.proId == pid }?.proId ?: preferredPackage(newList)?.proId.orEmpty()
    }

    // Keyed on the token, so a new ticket reloads the products and resets the category and package
    // selection.
    LaunchedEffect(ticket.token) {
        val list = withContext(Dispatchers.IO) { loadProducts(api, ticket) }
        products = list
        // 进入即选中第一个分类及其首选套餐
        val firstCate = cateTabs(list).firstOrNull().orEmpty()
        cate = firstCate
        // The literal "std" matches kind's initial value, so the first pick comes from the list
        // that is shown on entry.
        pid = preferredPackage(packagesInCate(list, firstCate, if (cateHasPreset(list, firstCate)) "std" else "all"))?.proId.orEmpty()
    }
    // 套餐或数量变化时重新获取金额与单价。
    LaunchedEffect(pid, nums) {
        // A blank id means nothing is selected. The quote is skipped and amount and unit are
        // cleared, so the footer shows its placeholder.
        if (pid.isBlank()) { amount = ""; unit = ""; return@LaunchedEffect }
        // Changing pid or nums restarts this effect, and the running quote coroutine is cancelled
        // first. A stale result therefore never overwrites a newer selection.
        val q = withContext(Dispatchers.IO) { quoteProduct(api, ticket, pidState, numsState) }
        amount = q.first
        unit = q.second
    }

    // Children are stacked in order: the scrolling content, then the footer aligned to the bottom,
    // then the QR sheet, each drawn above the one before.
    Box(Modifier.fillMaxSize().background(palette.pageBg)) {
        // The 220dp bottom padding lets the last package cards scroll clear of the fixed footer,
        // which overlays this column.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().statusBarsPadding().padding(bottom = 220.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(palette.cardBg)
                        .border(1.dp, palette.border, RoundedCornerShape(12.dp)).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) { Text("‹", style = h5Text(26.sp, color = palette.textPrimary, lineHeight = 1f)) }
                // The weighted title and the 40dp spacer mirror the 40dp back button, so the title
                // stays centred on the screen.
                Text(title, style = h5Text(Fs.title, Fw.display, palette.textPrimary), modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                Spacer(Modifier.width(40.dp))
            }
            Text(hint, style = h5Text(Fs.caption, color = palette.textSecondary), modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))

            Text("云机型号", style = h5Text(Fs.caption, Fw.semibold, palette.textSecondary), modifier = Modifier.padding(start = 16.dp, bottom = 10.dp))
            FlowRow(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each tab is a category name from cateTabs. Tapping one goes through pickCate so
                // the package selection stays consistent.
                for (c in tabs) {
                    val sel = cate == c
                    Text(
                        c,
                        style = h5Text(Fs.body, if (sel) Fw.display else Fw.regular, if (sel) palette.brandInk else palette.textPrimary),
                        modifier = Modifier
                            .clip(RoundedCornerShape(99.dp)).then(if (sel) Modifier.background(metalBrush(dark)) else Modifier.background(palette.cardBg))
                            .border(1.dp, if (sel) Color.Transparent else palette.border, RoundedCornerShape(99.dp)).clickable { pickCate(c) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }

            // 子版本筛选：仅该分类含预装版时出现
            if (hasPreset) {
                // Shown only when hasPreset is true, so filtering by k directly in the click
                // handler is equivalent to the hasPreset check used elsewhere.
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for ((k, label) in listOf("std" to "标准版", "preset" to "预装版")) {
                        val selected = kind == k
                        Text(
                            label,
                            style = h5Text(Fs.body, if (selected) Fw.title else Fw.regular, if (selected) palette.brand else palette.textPrimary),
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp)).background(if (selected) palette.brand.copy(alpha = 0.18f) else palette.cardBg)
                                .border(1.dp, if (selected) palette.brand else palette.border, RoundedCornerShape(10.dp))
                                .clickable {
                                    kind = k
                                    val newList = packagesInCate(products, cate, k)
                                    // Keeps the current package if it also exists under the new
                                    // sub-version. Otherwise it falls back to the preferred
                                    // package, or "" if there is none.
                                    pid = newList.firstOrNull { it.proId == pid }?.proId ?: preferredPackage(newList)?.proId.orEmpty()
                                }.padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    }
                }
            }

            Text("套餐", style = h5Text(Fs.caption, Fw.semibold, palette.textSecondary), modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 10.dp))
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Packages are laid out two per row. An odd count leaves one card in the last row,
                // and the spacer below fills the empty half.
                for (row in list.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        for (p in row) {
                            val sel = pid == p.proId
                            // An empty note from packageNote changes which caption lines appear in
                            // the card below.
                            val note = packageNote(p.proName, p.cateName, p.proDays)
                            // 套餐卡片：选中时边框加粗并使用品牌色。
                            Box(
                                modifier = Modifier.weight(1f).heightIn(min = 108.dp).clip(RoundedCornerShape(14.dp)).background(palette.cardBg)
                                    .border(if (sel) 1.5.dp else 1.dp, if (sel) palette.brand else palette.border, RoundedCornerShape(14.dp))
                                    .clickable { pid = p.proId }.padding(12.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // 右上角「已选」标签。
                                if (sel) {
                                    Text(
                                        "已选",
                                        style = h5Text(10.sp, Fw.display, palette.brandInk, 1f),
                                        modifier = Modifier.align(Alignment.TopEnd).clip(RoundedCornerShape(99.dp)).background(metalBrush(dark)).padding(horizontal = 7.dp, vertical = 2.dp),
                                    )
                                }
                                Column {
                                    Text(daysLabel(p.proDays), style = h5Text(Fs.bodyStrong, Fw.display, palette.textPrimary))
                                    Text("¥${money(p.proPrice)}", style = h5Text(Fs.price, Fw.price, palette.brand, 1.1f))
                                    // Gift days take priority. "激活即用" appears only when there are
                                    // no gift days and the note is blank.
                                    if (p.giftDays > 0) Text("含赠 ${p.giftDays} 天", style = h5Text(Fs.caption, color = palette.textSecondary))
                                    else if (note.isBlank()) Text("激活即用", style = h5Text(Fs.caption, color = palette.textSecondary))
                                    if (note.isNotBlank()) Text(note, style = h5Text(Fs.caption, color = palette.textSecondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    // 低至 ¥X/天
                                    val daily = perDay(p.proPrice, p.proDays)
                                    // A blank result from perDay hides the per-day line entirely.
                                    if (daily.isNotBlank()) Text("低至 ¥$daily/天", style = h5Text(Fs.caption, color = palette.textSecondary))
                                }
                            }
                        }
                        // Without this weighted spacer, a lone card in the last row would stretch
                        // to the full width.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                // Shown when the category and sub-version filter leaves no packages, including
                // before the products have loaded.
                if (list.isEmpty()) Text("该型号暂无在售套餐", style = h5Text(Fs.body, color = palette.textSecondary))
            }
        }

        // 固定底部：合计 / 数量 / 支付
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(palette.cardBg.copy(alpha = 0.92f)).navigationBarsPadding()
                .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
                Column {
                    Text("合计", style = h5Text(Fs.caption, color = palette.textSecondary))
                    // The total falls back in order: the quoted amount, then the local price ×
                    // nums, then a dash. For example, with a price of 30 and nums 2 and no quote
                    // yet, money(60) is shown.
                    Text("¥${amount.ifBlank { selected?.let { money(it.proPrice * nums) } ?: "—" }}", style = h5Text(Fs.display, Fw.price, palette.brand, 1.1f))
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(selected?.let { daysLabel(it.proDays) } ?: "未选套餐", style = h5Text(Fs.caption, color = palette.textSecondary))
                    selected?.let { packageNote(it.proName, it.cateName, it.proDays) }?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = h5Text(Fs.caption, color = palette.textSecondary), textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(140.dp))
                    }
                    // The unit price follows the same order as the total: the quoted unit, then
                    // the package price, then a dash, always followed by the current quantity.
                    Text("${unit.ifBlank { selected?.let { "¥${money(it.proPrice)}" } ?: "—" }} × $nums", style = h5Text(Fs.caption, color = palette.textSecondary))
                }
            }
            // 数量 −/N/+ 与支付方式
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, palette.border, RoundedCornerShape(10.dp)).background(palette.pageBg), verticalAlignment = Alignment.CenterVertically) {
                    // Minus is disabled at 1 and plus at 50, which keeps nums within 1..50. Each
                    // change restarts the quote effect.
                    Text("−", style = h5Text(18.sp, color = palette.textPrimary), modifier = Modifier.clickable(enabled = nums > 1) { nums -= 1 }.padding(horizontal = 12.dp, vertical = 8.dp))
                    Text("$nums", style = h5Text(14.sp, Fw.semibold, palette.textPrimary), modifier = Modifier.width(28.dp), textAlign = TextAlign.Center)
                    Text("+", style = h5Text(18.sp, color = palette.textPrimary), modifier = Modifier.clickable(enabled = nums < 50) { nums += 1 }.padding(horizontal = 12.dp, vertical = 8.dp))
                }
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Selection is decided by comparing payMethod with each chip's string, so
                    // exactly one chip can appear selected.
                    PayChip("微信支付", true, payMethod == "wepay", dark, Modifier.weight(1f)) { payMethod = "wepay" }
                    PayChip("支付宝", false, payMethod == "alipay", dark, Modifier.weight(1f)) { payMethod = "alipay" }
                }
            }
            val submitLabel = if (submitting) "提交中…" else "立即支付"
            // The enabled flag and the check repeated in the handler both require that no payment
            // is running and a package is chosen.
            CheckoutGo(submitLabel, dark, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), enabled = !submitting && pid.isNotBlank()) {
                if (!submitting && pid.isNotBlank()) {
                    // The flag is set before launching, so a second tap before the coroutine
                    // starts is already rejected.
                    submitting = true
                    scope.launch {
                        try {
                            // runPayment receives setters for qr and submitting, so it can show
                            // the QR sheet or change the flag itself. The finally block clears
                            // submitting whether the payment returns, throws or is cancelled.
                            runPayment(api, ticket, pidState, numsState, payState, cps, onToast, onPaid, { qr = it }, { submitting = it })
                        } finally {
                            submitting = false
                        }
                    }
                }
            }
            // A fixed notice under the pay button, always shown regardless of state.
            Text("付款后不退款，请充分测试后订购", style = h5Text(Fs.caption, color = palette.textSecondary), modifier = Modifier.fillMaxWidth().padding(top = 8.dp), textAlign = TextAlign.Center)
        }

        // The sheet shows only while runPayment has handed back a QR outcome. Paying or closing
        // clears it, and paying also reaches the caller's onPaid.
        qr?.let { q ->
            PayQrSheet(dark, q, ticket, api,
                onPaid = { qr = null; onPaid() }, onClose = { qr = null }, onToast = onToast)
        }
    }
}
