/*
 * Builds the user and staff shells and the business and channel menus out of existing widgets,
 * sending every tap to a callback and keeping no app data of its own. UserShell stacks a top bar,
 * a body chosen by tab (0 home, 1 cloud phones, any other value the Me page) and AppTabBar. Its
 * only state is transient UI: the device whose app panel is open, the alias or remind dialog
 * target, and the deactivate confirmation. StaffShell reads its palette from LocalRsPalette and
 * lays devices out three per row. BizScreenContent and ChannelScreen build rows from UserFlags and
 * hand them to SubMenu.
 */
package cn.dravebex.rs.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.dravebex.rs.R
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.NoticeItem
import cn.dravebex.rs.model.SubPage
import cn.dravebex.rs.model.ThemePref
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags

// 用户端 / 运维端外壳与业务、渠道菜单页：只把已有部件（顶栏、标签栏、设备卡、云机行、头像、菜单行、图标）接到 RsApp 的回调上。

/** 用户端外壳：顶栏 + 当前标签页（0 首页 / 1 云机 / 2 我的）+ 底部标签栏。 */
@Composable
fun UserShell(
    dark: Boolean,
    tab: Int,
    username: String,
    loading: Boolean,
    error: String,
    devices: List<DeviceItem>,
    notices: List<NoticeItem>,
    inviteCode: String,
    themePref: ThemePref,
    onSetThemePref: (ThemePref) -> Unit,
    onSetTab: (Int) -> Unit,
    onToggleTheme: () -> Unit,
    onLogout: () -> Unit,
    onDeactivate: () -> Unit,
    onRefresh: () -> Unit,
    onCast: (DeviceItem) -> Unit,
    onPowerOff: (DeviceItem) -> Unit,
    onSupport: () -> Unit,
    onShareAuth: (DeviceItem) -> Unit,
    onShareMove: (DeviceItem) -> Unit,
    onReboot: (DeviceItem) -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenCs: () -> Unit,
    flags: UserFlags,
    onOpenSub: (SubPage) -> Unit,
    onSetRemindDays: (DeviceItem, Int) -> Unit,
    ticket: Ticket,
    api: RsApi,
    onSetDeviceAlias: (DeviceItem, String) -> Unit,
    onOpenPcWeb: () -> Unit,
    onRevoke: (DeviceItem) -> Unit,
    onOpenRenew: (Set<Int>) -> Unit,
    onToast: (String) -> Unit,
    onAvatarUrl: (String) -> Unit,
    onAvatarMiss: () -> Unit,
) {
    // The palette follows the dark argument; StaffShell instead reads LocalRsPalette.
    val p = if (dark) darkPalette else lightPalette
    // 「应用」所选设备：非空时盖上应用面板。
    val appPick = remember { mutableStateOf<DeviceItem?>(null) }
    // 改名 / 提醒天数对话框：设备 + "alias" | "remind"。
    var edit by remember { mutableStateOf<Pair<DeviceItem, String>?>(null) }
    // Set only by the 注销账号 entry; onDeactivate runs from the confirmation dialog at the end, never
    // from the entry itself.
    var askDeactivate by remember { mutableStateOf(false) }
    // 7 天内到期的设备，续费时预选。
    val expiring = devices.filter { (daysLeft(it.expire) ?: 99) in 0..7 }.map { it.id }.toSet()
    // The outer Box lets AppPickPanel, which is emitted after the Column, cover the whole shell
    // including both bars.
    Box(Modifier.fillMaxSize().background(p.pageBg)) {
        Column(Modifier.fillMaxSize()) {
            // The lambda handed to AppTopBar switches to tab 2, the Me page.
            AppTopBar(dark, username) { onSetTab(2) }
            // weight(1f) gives the tab body the height left over after the top bar and AppTabBar,
            // which keeps the tab bar at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Only 0 and 1 are matched; every other tab value shows the Me page, so no index
                // leaves the body empty.
                when (tab) {
                    // ── 首页：问候、快捷入口、续费提示、设备卡 ──
                    0 -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        // aspectRatio(2f) makes the banner half as tall as it is wide, e.g. 180dp
                        // high on a 360dp-wide screen; Crop fills it without distortion.
                        Box(Modifier.fillMaxWidth().aspectRatio(2f)) {
                            Image(painterResource(if (dark) R.drawable.desert_night else R.drawable.desert_day), null,
                                Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                                // The greeting joins greet() with the account title derived from
                                // nick, mobile and username.
                                Text("${greet()}，${accountTitle(flags.nick, flags.mobile, username)}",
                                    style = h5Text(Fs.hello, Fw.display, p.textPrimary, 1.25f))
                                // Only the first notice is shown, on one line; tapping it opens
                                // the notices page, and with no notices the line is left out.
                                notices.firstOrNull()?.let { n ->
                                    Text("公告：${n.title}", Modifier.padding(top = 6.dp).clickable { onOpenSub(SubPage.NOTICES) },
                                        style = h5Text(Fs.caption, color = p.textSecondary), maxLines = 1)
                                }
                            }
                        }
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Spinner and error text sit above the content while loading or after
                            // a failure.
                            ShellState(dark, loading, error)
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // In dark mode pic yields null and QuickGlyph draws the glyph; in
                                // light mode the drawable is shown instead.
                                Quick(dark, "购买", { onOpenSub(SubPage.BUY) }) { QuickGlyph(Glyph.Buy, dark, pic(dark, R.drawable.quick_buy)) }
                                Quick(dark, "兑换", { onOpenSub(SubPage.REDEEM) }) { QuickGlyph(Glyph.Redeem, dark, pic(dark, R.drawable.quick_redeem)) }
                                Quick(dark, "通知", { onOpenSub(SubPage.NOTICES) }) { QuickGlyph(Glyph.Notice, dark, pic(dark, R.drawable.quick_notice)) }
                                // The support entry uses the bare camel image in either theme and
                                // calls onOpenCs rather than opening a SubPage.
                                Quick(dark, "客服", onOpenCs) { QuickGlyph(Glyph.User, dark, ShellsSlots.camelBare) }
                            }
                            // The banner appears only when some device is 0 to 7 days from expiry,
                            // and hands that id set to onOpenRenew.
                            if (expiring.isNotEmpty()) {
                                HeroBtn(dark, "续费", "${expiring.size} 台云机 7 天内到期", true) { onOpenRenew(expiring) }
                            }
                            Row(verticalAlignment = Alignment.Top) {
                                Image(painterResource(R.drawable.play_desert), null, Modifier.padding(end = 6.dp).size(18.dp))
                                Kicker(dark, "我的云机 · ${devices.size} 台")
                            }
                            // The empty guide waits until loading is false, so it is not shown
                            // while devices are still being fetched.
                            if (devices.isEmpty() && !loading) {
                                EmptyGuideBox(dark, "还没有云机", "购买或兑换后，云机会出现在这里", "去购机") { onOpenSub(SubPage.BUY) }
                            }
                            // Cards go two per row: 5 devices give rows of 2, 2 and 1.
                            devices.chunked(2).forEach { row ->
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    row.forEach { d -> Box(Modifier.weight(1f)) { DeviceCard(dark, d, false) { onCast(d) } } }
                                    // A lone last card gets a weighted Spacer beside it, so it
                                    // keeps half the width instead of stretching across.
                                    if (row.size == 1) Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                    // ── 云机：逐台操作行 ──
                    1 -> Box(Modifier.fillMaxSize()) {
                        Image(painterResource(if (dark) R.drawable.phones_page_night else R.drawable.phones_page_day), null,
                            Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        // Built once outside the list and invoked per row with that row's scope
                        // and index. appPick goes in as the MutableState itself; any non-null
                        // value it holds is what shows AppPickPanel at the end.
                        val pane = PhonesPaneItem(
                            devices, p, onCast, dark, flags,
                            onRenew = { onOpenRenew(expiring) },
                            onAuth = onShareAuth, onRevoke = onRevoke, onMove = onShareMove,
                            onReboot = onReboot, appPick = appPick,
                        )
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The header is a single lazy item holding the title with the device
                            // count, the refresh action and the loading or error state.
                            item {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Image(painterResource(R.drawable.camel_ball), null, Modifier.size(22.dp))
                                    Text("云机 · ${devices.size} 台", Modifier.weight(1f).padding(start = 8.dp),
                                        style = h5Text(Fs.bodyStrong, Fw.semibold, p.textPrimary))
                                    Act("刷新", p.brand, onRefresh)
                                }
                                ShellState(dark, loading, error)
                            }
                            if (devices.isEmpty() && !loading) item {
                                EmptyGuideBox(dark, "还没有云机", "购买或兑换后，云机会出现在这里", "去购机") { onOpenSub(SubPage.BUY) }
                            }
                            // Rows are indexed so the pane can be given i. Each row is the pane
                            // followed by three actions; 改名 and 提醒 only set edit, which opens the
                            // dialog at the end.
                            items(devices.size) { i ->
                                val d = devices[i]
                                Column {
                                    // this@items is the LazyItemScope of the current row.
                                    pane(this@items, i)
                                    Row(Modifier.padding(start = 12.dp, top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Act("关机", p.textSecondary) { onPowerOff(d) }
                                        Act("改名", p.textSecondary) { edit = d to "alias" }
                                        Act("提醒", p.textSecondary) { edit = d to "remind" }
                                    }
                                }
                            }
                        }
                    }
                    // ── 我的：头像与账号、子页、主题、邀请、客服、退出与注销 ──
                    else -> Box(Modifier.fillMaxSize()) {
                        Image(painterResource(if (dark) R.drawable.me_page_night else R.drawable.me_page_day), null,
                            Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        // verticalScroll comes before padding, so the 16dp padding is part of the
                        // scrolled content rather than a fixed frame.
                        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Clipping the Box rounds the corners of both card images.
                            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))) {
                                // matchParentSize sizes the background to the Box without taking
                                // part in its measurement, so the card's height comes from the
                                // Column content.
                                Image(painterResource(if (dark) R.drawable.me_card_night else R.drawable.me_card_day), null,
                                    Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                                // The dunes strip spans the card width at 4:1 and is anchored to
                                // the bottom, e.g. 82dp high on a 328dp-wide card.
                                Image(painterResource(if (dark) R.drawable.me_dunes else R.drawable.me_dunes_day), null,
                                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().aspectRatio(4f), contentScale = ContentScale.FillWidth)
                                Column(Modifier.padding(16.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // MeAvatar gets the api and ticket and reports back
                                        // through onAvatarUrl, onAvatarMiss and onToast.
                                        MeAvatar(api, ticket, flags.avatarUrl, onAvatarUrl, onAvatarMiss, onToast)
                                        Column(Modifier.padding(start = 12.dp)) {
                                            Text(accountTitle(flags.nick, flags.mobile, username), style = h5Text(Fs.title, Fw.title, p.textPrimary))
                                            Text(accountSubtitle(flags.nick, flags.mobile, username), style = h5Text(Fs.caption, color = p.textSecondary))
                                        }
                                    }
                                    Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                                        // The counts come straight from the inputs: all devices,
                                        // the expiring set and all notices.
                                        Stat(dark, Glyph.Device, "${devices.size}", "云机")
                                        Stat(dark, Glyph.Card, "${expiring.size}", "将到期")
                                        Stat(dark, Glyph.Bell, "${notices.size}", "公告")
                                    }
                                }
                            }
                            ShellState(dark, loading, error)
                            MeEntry(dark, { MeGlyph(Glyph.User, p.iconInk) }, "账号与安全", "昵称、密码、手机号、头像") { onOpenSub(SubPage.ACCOUNT) }
                            MeEntry(dark, { MeGlyph(Glyph.Card, p.iconInk) }, "业务", "购机、兑换、卡密与订单") { onOpenSub(SubPage.BIZ) }
                            // The channel entry appears only for agents.
                            if (flags.isAgent) MeEntry(dark, { MeGlyph(Glyph.Key, p.iconInk) }, "渠道", "用户、报表与邀请积分") { onOpenSub(SubPage.CHANNEL) }
                            // A blank invite code shows a generic subtitle instead of the code.
                            MeEntry(dark, { MeGlyph(Glyph.Doc, p.iconInk) }, "邀请好友", if (inviteCode.isBlank()) "邀请码与链接" else "邀请码 $inviteCode") { onOpenSub(SubPage.INVITE) }
                            // 主题：跟随系统 / 浅色 / 深色，另可一键切换
                            Row(Modifier.fillMaxWidth().h5Card(p).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                MeGlyph(Glyph.Moon, p.iconInk)
                                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                    Text("主题", style = h5Text(Fs.bodyStrong, Fw.semibold, p.textPrimary))
                                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // The option equal to themePref is tinted with the brand
                                        // color, and each tap calls onSetThemePref; 切换 on the
                                        // right calls onToggleTheme instead.
                                        listOf(ThemePref.SYSTEM to "跟随系统", ThemePref.LIGHT to "浅色", ThemePref.DARK to "深色").forEach { (pref, label) ->
                                            Act(label, if (pref == themePref) p.brand else p.textSecondary) { onSetThemePref(pref) }
                                        }
                                    }
                                }
                                Act("切换", p.brand, onToggleTheme)
                            }
                            MeEntry(dark, { MeGlyph(Glyph.Phone, p.iconInk) }, "电脑版", "在浏览器打开网页版") { onOpenPcWeb() }
                            // Tapping runs onSupport first, then onOpenCs.
                            MeEntry(dark, { Image(painterResource(R.drawable.cs_camel), null, Modifier.size(32.dp)) }, "联系客服", "在线留言，客服上线后回复") {
                                onSupport(); onOpenCs()
                            }
                            MeEntry(dark, { MeGlyph(Glyph.Out, p.iconInk) }, "退出登录", maskPhone(username)) { onLogout() }
                            MeEntry(dark, { MeGlyph(Glyph.Lock, p.iconInk) }, "注销账号", "注销后账号与云机不可恢复") { askDeactivate = true }
                        }
                    }
                }
            }
            // The shell does not store the tab; AppTabBar gets the current tab and reports changes
            // through onSetTab.
            AppTabBar(dark, tab, onSetTab)
        }
        // Closing the panel clears appPick, which removes the panel from composition.
        appPick.value?.let { d ->
            AppPickPanel(dark, ticket, api, d.id, displayName(d), onClose = { appPick.value = null }, onToast = onToast)
        }
    }
    // The dialogs are emitted outside the Box. Any kind other than "alias" shows the remind
    // choices, and for that kind confirmButton is empty.
    edit?.let { (d, kind) ->
        var alias by remember(d.id) { mutableStateOf(d.name) }
        AlertDialog(
            onDismissRequest = { edit = null },
            containerColor = p.cardBg,
            title = { Text(if (kind == "alias") "修改名称" else "到期提醒", style = h5Text(Fs.title, Fw.title, p.textPrimary)) },
            text = {
                if (kind == "alias") FormField(dark, displayName(d), alias, { alias = it })
                else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each choice of 1, 3 or 7 days sends the value and closes the dialog in one
                    // tap.
                    listOf(1, 3, 7).forEach { n -> Act("提前 $n 天", p.brand) { onSetRemindDays(d, n); edit = null } }
                }
            },
            confirmButton = { if (kind == "alias") Act("保存", p.brand) { onSetDeviceAlias(d, alias.trim()); edit = null } },
            dismissButton = { Act("取消", p.textSecondary) { edit = null } },
        )
    }
    // Confirming clears the flag before calling onDeactivate; dismissing or 取消 only clears it.
    if (askDeactivate) {
        AlertDialog(
            onDismissRequest = { askDeactivate = false },
            containerColor = p.cardBg,
            title = { Text("注销账号", style = h5Text(Fs.title, Fw.title, p.textPrimary)) },
            text = { Text("注销后账号与云机不可恢复，确定注销？", style = h5Text(Fs.body, color = p.textSecondary)) },
            confirmButton = { Act("确定注销", p.danger) { askDeactivate = false; onDeactivate() } },
            dismissButton = { Act("取消", p.textSecondary) { askDeactivate = false } },
        )
    }
}

/** 运维端外壳：设备列表（刷新、打开）与电脑版入口；无权限时提示。 */
@Composable
fun StaffShell(
    username: String,
    staffDenied: Boolean,
    loading: Boolean,
    error: String,
    devices: List<DeviceItem>,
    onRefresh: () -> Unit,
    onOpenPcWeb: () -> Unit,
    onOpenDevice: (DeviceItem) -> Unit,
) {
    // RsApp 不传 dark：取 RsTheme 下发的色板。
    val p = LocalRsPalette.current
    // dark is true only when the provided palette equals darkPalette; any other palette is treated
    // as light.
    val dark = p == darkPalette
    PageScaffold(dark) {
        // statusBarsPadding pushes the header below the status bar before the 16dp and 10dp
        // padding are applied.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CamelBallMark()
            Column(Modifier.weight(1f)) {
                Text("运维端", style = h5Text(Fs.title, Fw.title, p.textPrimary))
                Text(maskPhone(username), style = h5Text(Fs.caption, color = p.textSecondary))
            }
            Act("刷新", p.brand, onRefresh)
            Act("电脑版", p.textSecondary, onOpenPcWeb)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ShellState(dark, loading, error)
            // The denial notice hides nothing: the device count and whatever devices were passed
            // still show below it.
            if (staffDenied) Text("该账号没有运维权限，请联系管理员开通", style = h5Text(Fs.body, color = p.danger))
            Kicker(dark, "设备 · ${devices.size} 台")
            // Three cards per row: 7 devices give rows of 3, 3 and 1.
            devices.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { d -> Box(Modifier.weight(1f)) { DeviceCard(dark, d, true) { onOpenDevice(d) } } }
                    // Filling a short row with 3 - row.size weighted spacers keeps each card a
                    // third wide, e.g. two spacers after a single card.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** 业务页内容：按 flags 列出购机、买卡、兑换、卡密、订单等子页。 */
@Composable
fun BizScreenContent(dark: Boolean, onBack: () -> Unit, flags: UserFlags, onOpen: (SubPage) -> Unit) {
    // Unlike ChannelScreen, this wraps nothing in PageScaffold; the bar and menu are emitted into
    // the caller's layout.
    SubBar(dark, "业务", onBack)
    // buildList keeps insertion order: the flag-gated rows come first, then four fixed rows, so a
    // user with neither flag sees 4 rows and one with both sees 6.
    SubMenu(dark, buildList {
        if (flags.canBuyDevice) add(Triple(SubPage.BUY, "购买云机", "按机型与时长下单"))
        if (flags.canBuyCode) add(Triple(SubPage.CPS, "购买兑换卡", "买卡后再到兑换开卡"))
        add(Triple(SubPage.REDEEM, "兑换开卡", "输入兑换码开通或续费"))
        add(Triple(SubPage.CARDS, "我的卡密", "查看、复制与使用兑换卡"))
        add(Triple(SubPage.ORDERS, "我的订单", "购机、续费与买卡记录"))
        add(Triple(SubPage.VIP, "邀请积分", "个人邀请积分概览"))
    }, onOpen)
}

/** 渠道页：代理的用户与报表，以及买卡、邀请积分、邀请码。 */
@Composable
fun ChannelScreen(dark: Boolean, flags: UserFlags, onBack: () -> Unit, onOpenSub: (SubPage) -> Unit) {
    PageScaffold(dark) {
        SubBar(dark, "渠道", onBack)
        // Both agent rows share the isAgent check; a non-agent without canBuyCode sees only the
        // last two rows.
        SubMenu(dark, buildList {
            if (flags.isAgent) add(Triple(SubPage.AGENT_USERS, "我的用户", "名下用户与设备"))
            if (flags.isAgent) add(Triple(SubPage.REPORT, "统计报表", "代理对账数据"))
            if (flags.canBuyCode) add(Triple(SubPage.CPS, "购买兑换卡", "买卡后再到兑换开卡"))
            add(Triple(SubPage.VIP, "邀请积分", "个人邀请积分概览"))
            add(Triple(SubPage.INVITE, "邀请好友", "邀请码、二维码与链接"))
        }, onOpenSub)
    }
}

// 子页菜单：MenuRow 逐行
@Composable
private fun SubMenu(dark: Boolean, rows: List<Triple<SubPage, String, String>>, onOpen: (SubPage) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each Triple destructures into the page to open, the title and the description.
        rows.forEach { (page, title, desc) -> MenuRow(dark, title, desc) { onOpen(page) } }
    }
}

// 加载中 / 出错：进度圈与红字，同其他屏。
@Composable
private fun ShellState(dark: Boolean, loading: Boolean, error: String) {
    val p = if (dark) darkPalette else lightPalette
    // Loading and error are checked separately, so the spinner and the message can show together.
    if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = p.brand)
    // An empty or whitespace-only error shows nothing; the error color is fixed and ignores the
    // palette.
    if (error.isNotBlank()) Text(error, style = h5Text(Fs.body, color = Color(0xFFFF6B7A)))
}

// 首页快捷入口：图标 + 文字
@Composable
private fun Quick(dark: Boolean, label: String, onClick: () -> Unit, glyph: @Composable () -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    // clickable comes before padding, so the 4dp padding is part of the touch area.
    Column(Modifier.clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        glyph()
        Text(label, Modifier.padding(top = 6.dp), style = h5Text(Fs.caption, color = p.textSecondary))
    }
}

// 浅色用插图，深色用描金图标（返回 null 交给 QuickGlyph 自绘）
private fun pic(dark: Boolean, @DrawableRes res: Int): (@Composable () -> Unit)? =
    if (dark) null else { { Image(painterResource(res), null, Modifier.size(34.dp)) } }

// 概览项：图标 + 数字 + 名称
@Composable
private fun Stat(dark: Boolean, kind: Glyph, value: String, label: String) {
    val p = if (dark) darkPalette else lightPalette
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatGlyph(kind, p.iconInk)
        Column(Modifier.padding(start = 6.dp)) {
            Text(value, style = h5Text(Fs.bodyStrong, Fw.title, p.textPrimary, 1.2f))
            Text(label, style = h5Text(Fs.mini, color = p.textSecondary, lineHeight = 1.2f))
        }
    }
}

// 「我的」入口：图标 + MenuRow
@Composable
private fun MeEntry(dark: Boolean, icon: @Composable () -> Unit, title: String, desc: String, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        icon()
        // weight(1f) gives MenuRow all the width left after the icon, and the start padding
        // separates the two.
        Box(Modifier.weight(1f).padding(start = 10.dp)) { MenuRow(dark, title, desc, onClick) }
    }
}
