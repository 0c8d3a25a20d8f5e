/*
 * Compose pages for the account area: legal text, business entry, notices, subordinate users,
 * summary and invite reports, the invite and share sheets, account settings, code redemption,
 * redemption cards and orders. Most pages choose a palette from `dark`, wrap their body in
 * PageScaffold, and load JSON through RsApi helpers in a LaunchedEffect keyed on `ticket.token`.
 * The network call runs on Dispatchers.IO and its result is written into remembered MutableState,
 * which recomposes the page. Longer flows pass those MutableState holders to top-level helpers
 * that launch coroutines on a remembered scope, so the helpers can write results and errors back
 * into the UI. Sheets are drawn as a full-screen dimmed Box that closes on tap, with a bottom
 * Column on top of it.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.legal.PRIVACY
import cn.dravebex.rs.legal.TERMS
import cn.dravebex.rs.model.SubPage
import cn.dravebex.rs.model.UserFlags
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.NoticeItem
import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import cn.dravebex.rs.model.DeviceItem
import kotlinx.coroutines.CoroutineScope

// ============ 登录协议 / 隐私保护 ============

@Composable
fun LegalScreen(privacy: Boolean, dark: Boolean, onBack: () -> Unit) {
    // Picks the dark or light palette from the flag. Every color in the text styles below comes
    // from `p`, so switching `dark` recolors the whole page on the next composition.
    val p = if (dark) darkPalette else lightPalette
    val title = if (privacy) "示例应用隐私保护政策" else "示例应用用户服务协议"
    // Each section has an optional title and a list of paragraphs, and each paragraph carries its
    // text and a `strong` flag that selects the weight further down.
    val sections = if (privacy) PRIVACY else TERMS

    // The top bar is drawn before the scrolling Column, so it stays fixed while only the legal
    // text scrolls under it.
    PageScaffold(dark) {
        // 顶栏：返回 + 标题
        Row(
            Modifier
                .fillMaxWidth()
                .background(p.tabBg)
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `clickable` comes before `padding` in the chain, so the 6dp horizontal padding
            // counts as part of the touch target for the back action.
            Text(
                "返回",
                modifier = Modifier
                    .clickable { onBack() }
                    .padding(horizontal = 6.dp, vertical = 0.dp),
                style = h5Text(14.sp, color = p.brand),
            )
            Text(
                title,
                modifier = Modifier.padding(start = 10.dp),
                style = h5Text(16.sp, FontWeight(650), p.textPrimary),
            )
        }
        // `verticalScroll` is applied before `padding`, so the 16dp inset scrolls with the text
        // instead of staying as a fixed margin.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "示例公司 · 示例应用 · 2026年10月",
                style = h5Text(Fs.caption, color = p.textSecondary),
            )
            for (s in sections) {
                // A null or blank title draws nothing, so a section without a heading simply runs
                // on from the previous section's paragraphs.
                s.title?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 12.dp),
                        style = h5Text(Fs.bodyStrong, Fw.semibold, p.textPrimary),
                    )
                }
                // Paragraphs are drawn in list order. `strong` only changes the weight, from
                // regular to semibold, and leaves size and color as they are.
                for (para in s.paras) {
                    Text(
                        para.text,
                        modifier = Modifier.padding(vertical = 4.dp),
                        style = h5Text(
                            Fs.body,
                            if (para.strong) Fw.semibold else Fw.regular,
                            p.inkSoft,
                        ),
                    )
                }
            }
            // The closing caption sits after all sections, so it appears only once the reader
            // scrolls to the end.
            Text(
                "示例公司",
                modifier = Modifier.padding(top = 16.dp),
                style = h5Text(Fs.caption, color = p.textSecondary),
            )
        }
    }
}

// ============ 业务 ============

@Composable
fun BizScreen(dark: Boolean, flags: UserFlags, onBack: () -> Unit, onOpen: (SubPage) -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    PageScaffold(dark) {
        // Only the back handler, the flags and the open callback are forwarded, in this order:
        // `onBack` comes before `flags`. The scaffold here owns the background, and the content
        // draws inside it.
        BizScreenContent(dark, onBack, flags, onOpen)
    }
}

// ============ 公告 ============

@Composable
fun NoticesScreen(
    dark: Boolean,
    notices: List<NoticeItem>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    val p = if (dark) darkPalette else lightPalette
    // Text state kept across recompositions and handed to the page content.
    val tab = remember { mutableStateOf("") }
    // This call has six arguments, so it resolves to the other NoticesScreen overload that also
    // takes the palette and the tab state, not to this four-parameter function. Because `tab` is
    // remembered here, its text survives when that content recomposes.
    NoticesScreen(dark, notices, p, tab, onBack, onRefresh)
}

// ============ 下级用户 / 报表 / VIP ============

/** 下级用户。*/
@Composable fun AgentUsersScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit) {
    val palette = if (dark) darkPalette else lightPalette
    // The whole list is replaced in one assignment after loading and never changed in place.
    // Replacing it is what tells Compose to redraw the rows.
    var rows by remember { mutableStateOf(listOf<org.json.JSONObject>()) }
    var total by remember { mutableStateOf(0) }
    // Runs once for each token. A new token cancels the running load and starts a fresh one, and
    // leaving the screen cancels it too.
    LaunchedEffect(ticket.token) {
        // The request runs on the IO dispatcher and may return null. Every read below uses the
        // nullable `opt*` calls, so a null response ends as an empty list and a total of 0.
        val json = withContext(Dispatchers.IO) { agentUsersJson(api, ticket) }
        val d = json?.optJSONObject("data")
        val arr = d?.optJSONArray("list")
        val list = mutableListOf<org.json.JSONObject>()
        // Only array entries that are JSON objects are kept, and other entries are skipped. For
        // example `[{…}, 3, {…}]` gives two rows. A missing `list` leaves the list empty.
        if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
        // `total` comes from the server's `count` field and not from `rows.size`, so the header
        // and the number of cards shown can differ.
        rows = list; total = d?.optInt("count") ?: 0
    }
    PageScaffold(dark) {
        SubBar(dark, "下级用户", onBack = onBack)
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Before the first load finishes, `total` is still 0 and `rows` is still empty, so
            // both the count and the empty message show until data arrives.
            Text("共 $total 人", style = h5Text(Fs.body, color = palette.textSecondary))
            if (rows.isEmpty()) Text("暂无下级", style = h5Text(Fs.body, color = palette.textSecondary))
            rows.forEach { r ->
                Column(
                    modifier = Modifier.fillMaxWidth().h5Card(palette).padding(14.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(r.optString("username"), style = h5Text(Fs.bodyStrong, Fw.semibold, palette.textPrimary))
                    // A blank nickname is shown as a dash. The mobile is shown exactly as the
                    // server sent it, with no masking here.
                    Text("${r.optString("nickname").ifBlank { "—" }} · ${r.optString("mobile")}", style = h5Text(Fs.caption, color = palette.textSecondary))
                    // `opt` hands back the raw value, so the template prints whatever type the
                    // server used for depth. An absent key prints as the text "null".
                    Text("深度 ${r.opt("depth")} · ${r.optString("regTime")}", modifier = Modifier.padding(top = 4.dp), style = h5Text(Fs.mini, color = palette.textSecondary))
                }
            }
        }
    }
}

// Summary report page: loads the report data, then shows either the denial message or the payment and refund figures.
@Composable
fun ReportScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    // Null until a load returns a `data` object. While it stays null, the page can only show the
    // error line.
    var report by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf("") }
    LaunchedEffect(ticket.token) {
        val r = withContext(Dispatchers.IO) { reportJsonLoader(api, ticket) }
        val d = r?.optJSONObject("data")
        // A response with `data` fills the report. Any other outcome takes the server's `msg`, and
        // a null response or a blank message falls back to the default text. For example
        // `{"code":1,"msg":""}` shows the fallback.
        if (d != null) report = d else err = r?.optString("msg").orEmpty().ifBlank { "无法查看" }
    }
    PageScaffold(dark) {
        SubBar(dark, "汇总报表", onBack)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The error appears only while no report is present. Before the load completes, `err`
            // is blank and `report` is null, so the column stays empty.
            if (err.isNotBlank() && report == null) Text(err, style = h5Text(Fs.body, color = p.textSecondary))
            // Four figures in two rows of two. `weight(1f)` on each Kpi gives every card half the
            // row width after the 8dp gap.
            report?.let { d ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The raw JSON value is passed through, so a number, a string or null reaches
                    // Kpi unchanged and Kpi decides how to print it.
                    Kpi(p, d.opt("payAmount"), "实付", Modifier.weight(1f))
                    Kpi(p, d.opt("refundAmount"), "退款", Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Kpi(p, d.opt("netAmount"), "净额", Modifier.weight(1f))
                    Kpi(p, d.opt("newUsers"), "新增", Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Draws one figure card with the value on top and the label under it. The value is printed with
 * `toString()`, so numbers and strings show as the server sent them, and a null value shows a
 * dash. The caller's modifier comes first in the chain, so a Row's weight is applied before the
 * card styling and padding.
 */
@Composable
private fun Kpi(palette: RsPalette, value: Any?, label: String, modifier: Modifier) {
  Column(
    modifier = modifier
      .h5Card(palette)
      .padding(14.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(value?.toString() ?: "-", style = h5Text(18.sp, Fw.display, palette.textPrimary))
    Text(label, style = h5Text(Fs.caption, color = palette.textSecondary))
  }
}

@Composable
fun VipScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    var code by remember { mutableStateOf("") }
    var commission by remember { mutableStateOf("") }
    var info by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on the token, so a new ticket cancels the running request and starts another.
    LaunchedEffect(ticket.token) {
        // The three holders are local to this effect run. loadVipScreen fills them on the IO
        // dispatcher, and nothing on screen reads them until they are copied below.
        val preview = mutableStateOf<JSONObject?>(null); val period = mutableStateOf(""); val invite = mutableStateOf("")
        withContext(Dispatchers.IO) {
            loadVipScreen(api, ticket, preview, period, invite)
        }
        // All three screen states are set together after the IO step returns, so the page moves
        // from empty to loaded in one recomposition and never shows a half-filled set.
        info = preview.value; commission = period.value; code = invite.value
    }

    PageScaffold(dark) {
        SubBar(dark, "我的报表", onBack)

        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Kicker(dark, "个人邀请积分。代理对账请走「我的 → 渠道」。")
            // The invite line appears only once an invite code has loaded. A blank commission
            // value is shown as a dash next to it.
            if (code.isNotBlank()) {
                Text(
                    "邀请码 $code · ${commission.ifBlank { "—" }}",
                    style = h5Text(Fs.body, color = p.textPrimary)
                )
            }
            // These keys are snake_case, unlike the camelCase keys on the summary report, and each
            // missing key shows a dash through Kpi.
            info?.let { o ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Kpi(p, o.opt("direct_referral_count"), "直邀", Modifier.weight(1f))
                    Kpi(p, o.opt("total_points"), "积分", Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Kpi(p, o.opt("commission_amount"), "佣金", Modifier.weight(1f))
                    Kpi(p, o.opt("tier_percent"), "档位", Modifier.weight(1f))
                }
            }
        }
    }
}

// ============ 邀请 / 分享 ============

// Invitation sheet: invite code, its QR image, copy buttons and a close control over a dimmed backdrop.
@Composable
fun InviteScreen(dark: Boolean, code: String, onBack: () -> Unit, onToast: (String) -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    val ctx = LocalContext.current
    // With code "AB12" the link is the personal-role base URL followed by "/login?c=AB12". A blank
    // code gives an empty link instead.
    val link = if (code.isBlank()) "" else RsApi.defaultBase(Role.PERSONAL) + "/login?c=" + code   // 邀请链接指向个人端登录页
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The dimmed backdrop is drawn first, so the sheet is painted over it. A tap on the
        // backdrop calls `onBack`, the same action as the close mark.
        Box(Modifier.fillMaxSize().background(Color(0x94080706)).clickable(onClick = onBack))
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(p.cardBg)
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("我的邀请码", style = h5Text(16.sp, Fw.semibold, p.textPrimary))
                Text("×", modifier = Modifier.clickable { onBack() }, style = h5Text(22.sp, color = p.textSecondary))
            }
            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                // A blank link is replaced by a fixed non-empty text, so InviteQr is always given
                // something to encode, drawn in a 160dp square.
                InviteQr(link.ifBlank { "camel" }, box = 160.dp)
            }
            Text(code, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                style = h5Text(Fs.bodyStrong, Fw.display, p.textPrimary))
            Text("新用户打开链接或填写邀请码后注册，其消费可计入你的推广积分", modifier = Modifier.padding(top = 8.dp),
                style = h5Text(Fs.caption, color = p.textSecondary))
            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The clipboard write happens first and the toast second. copyPlain returns early
                // on blank text, so a blank code leaves the clipboard untouched while the toast
                // still appears.
                Text("复制邀请码", Modifier.weight(1f).height(42.dp)
                    .border(1.5.dp, p.brand.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                    .clickable { copyPlain(ctx, code); onToast("邀请码已复制") }
                    .padding(vertical = 10.dp), textAlign = TextAlign.Center,
                    style = h5Text(Fs.body, FontWeight.Bold, p.brand))
                // Copies the full link built above. The filled brand background marks it as the
                // main action, next to the outlined copy-code button.
                Text("复制邀请链接", Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(12.dp)).background(p.brand)
                    .clickable { copyPlain(ctx, link); onToast("邀请链接已复制") }
                    .padding(vertical = 10.dp), textAlign = TextAlign.Center,
                    style = h5Text(Fs.body, Fw.price, p.brandInk))
            }
        }
    }
}

// Bottom sheet for transferring cloud machines to another account or authorizing another
// account to use them, with its notices, agreement check and confirm and cancel actions.
@Composable
fun ShareSheet(
    dark: Boolean,
    kind: String, // "move" means transfer; any other kind means authorization
    sbid: Int,
    onSubmit: (String, Int) -> Unit,
    onClose: () -> Unit,
    onLegal: () -> Unit,
) {
    val p = if (dark) darkPalette else lightPalette
    // Any `kind` other than exactly "move" is treated as authorization. That choice sets the
    // title, the notices, the field label and whether the hours field appears.
    val isMove = kind == "move"
    var to by remember { mutableStateOf("") }
    // Hours are kept as text so the field can be edited freely. They start at "24" and are parsed
    // only on confirm.
    var hours by remember { mutableStateOf("24") }
    // Agreement checkbox state. It starts unchecked every time the sheet enters composition, so
    // the user has to tick it again each time.
    var ack by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }

    // The three notice texts depend on the mode. They are fixed strings and are numbered from 1
    // when drawn.
    val notices = if (isMove)
        listOf(
            "移机是永久转让。完成后这些云机从你的列表消失，不能自行要回。",
            "对方须已在本平台注册。如果其中还有授给别人的，要先收回再移。体验卡不能移机。",
            "因此产生的纠纷和损失，由你本人承担。示例平台不承担该损失。",
        )
    else
        listOf(
            "对方可以远程控制这些云机，也可能看到里面的登录状态和文件。",
            "授权在你填写的小时数内有效，你随时可以收回，但不能超过这台云机自己的到期日。",
            "因此造成的数据丢失、账号被盗、游戏掉档等损失，由你本人承担。示例平台不承担该损失。",
        )

    // The dimmed full-screen layer closes the sheet on any tap that reaches it.
    Box(
        Modifier.fillMaxSize()
            .background(Color(0x73000000)).clickable { onClose() },
    ) {
        // The empty `clickable {}` on the sheet takes taps on the sheet itself, so touching the
        // form does not fall through to the backdrop and close it. It sits before `padding`, so
        // the padded edge is covered too.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(p.cardBg)
                .clickable {}
                .padding(start = 18.dp, top = 18.dp, end = 16.dp, bottom = 16.dp),
        ) {
            Text(
                if (isMove) "移机转让" else "授权给他人",
                style = h5Text(Fs.title, Fw.display, p.textPrimary),
            )
            Text("设备 $sbid", Modifier.padding(top = 4.dp, bottom = 8.dp),
                style = h5Text(Fs.caption, color = p.textSecondary))

            notices.forEachIndexed { i, n ->
                Text("${i + 1}. $n", Modifier.padding(bottom = 4.dp),
                    style = h5Text(Fs.caption, color = p.inkSoft))
            }

            Text(if (isMove) "接收人" else "对方账号",
                Modifier.padding(top = 8.dp, bottom = 6.dp),
                style = h5Text(Fs.caption, FontWeight(650), p.textSecondary))
            // The field has an empty label because the caption Text above serves as its label.
            FormField(dark, "", to, { to = it })

            // Only authorization asks for a duration. In move mode the hours field is hidden, but
            // its state keeps whatever value it last had.
            if (!isMove) {
                Text("授权小时数",
                    Modifier.padding(top = 8.dp, bottom = 6.dp),
                    style = h5Text(Fs.caption, FontWeight(650), p.textSecondary))
                FormField(dark, "", hours, { hours = it })
            }

            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                // The checkbox flips `ack` on every tap. The agreement link next to it calls
                // `onLegal` and does not change the check state.
                GoldCheck(ack, { ack = !ack })
                Text("我已阅读并同意", Modifier.padding(start = 8.dp),
                    style = h5Text(Fs.caption, color = p.textSecondary))
                Text("《示例平台用户协议》", Modifier.clickable { onLegal() },
                    style = h5Text(Fs.caption, color = p.brand))
                Text("，并确认上述损失由我本人承担。",
                    style = h5Text(Fs.caption, color = p.textSecondary))
            }
            // Shows whatever the last confirm tap left in `err`. It is not cleared while typing,
            // so a message stays until the next tap.
            if (err.isNotBlank()) {
                Text(err, Modifier.padding(top = 8.dp),
                    style = h5Text(Fs.body, color = Color(0xFFFF6B7A)))
            }

            Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Text("取消",
                    Modifier.weight(1f).height(44.dp).border(1.dp, p.border, RoundedCornerShape(12.dp))
                        .clickable { onClose() }
                        .padding(vertical = 12.dp),
                    textAlign = TextAlign.Center,
                    style = h5Text(Fs.body, FontWeight(650), p.textSecondary))
                Text("确认",
                    Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp)).background(p.brand)
                        .clickable {
                            // Checks run in order and only the first failing one sets the message:
                            // receiver length, then hours for authorization, then agreement. For
                            // example authorizing with to = " a " gives "a", length 1, so the
                            // account-and-hours message shows. Hours "abc" fails to parse and
                            // fails the same check, while any parsable integer passes it.
                            when {
                                isMove && to.trim().length < 2 -> err = "请填写接收人"
                                !isMove && (to.trim().length < 2 || hours.toIntOrNull() == null) -> err = "账号和小时数都要填"
                                !ack -> err = "请先阅读并同意协议"
                                else -> {
                                    // The error slot is filled with a reminder line before
                                    // submitting, so the sheet keeps a line of text under the
                                    // agreement row after confirm.
                                    err = "别急，提交前再看一眼。"
                                    // The receiver is trimmed before it is sent. In move mode the
                                    // hidden hours state is still parsed, so an untouched sheet
                                    // sends 24. Text that does not parse becomes 0.
                                    onSubmit(to.trim(), hours.toIntOrNull() ?: 0)
                                }
                            }
                        }
                        .padding(vertical = 12.dp),
                    textAlign = TextAlign.Center,
                    style = h5Text(Fs.body, Fw.display, p.brandInk))
            }
        }
    }
}

// Clipboard copy and the share-sheet confirm action used by the page-level screens.

// Validates the share-sheet input, stores the error text and submits only when there is none.
// A permanent share is submitted with 0 hours.
private fun shareSheetConfirm(
    permanent: Boolean,
    onSubmit: (String, Int) -> Unit,
    peerState: MutableState<String>,
    hoursState: MutableState<String>,
    agreedState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    val peer = peerState.value.trim()
    val hours = hoursState.value.toIntOrNull() ?: 0
    errorState.value = when {
        peer.isBlank() -> "请填写对方账号"
        !permanent && hours < 1 -> "请填写授权小时数"
        !agreedState.value -> "请先勾选并同意《蓝鲸平台用户协议》"
        else -> ""
    }
    if (errorState.value.isBlank()) onSubmit(peer, if (permanent) 0 else hours)
}

/**
 * Puts plain text on the system clipboard under the label "rs".
 */
fun copyPlain(ctx: Context, text: String) {
    // Blank text returns before the clipboard is touched, so an empty value never replaces what
    // the user already copied.
    if (text.isBlank()) return
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("rs", text))
}

// ============ 我的账号 ============

@Composable
fun AccountScreen(
    dark: Boolean,
    title: String,
    topPadding: PaddingValues,
    flags: UserFlags,
    api: RsApi,
    ticket: Ticket,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    // Unlike the other pages here, this one reads its palette from the composition local and not
    // from `dark`. `dark` is still passed on to SubBar, FormField and MetalButton.
    val palette = LocalRsPalette.current
    val context = LocalContext.current
    // Coroutines launched here are tied to this composable and are cancelled when it leaves
    // composition. Under a test clock they may resume off the UI thread after an IO step, so the
    // toasts are posted to the main thread; state writes are safe from any thread.
    val scope = rememberCoroutineScope()
    // 各子页的提示统一走 Toast
    val toast: (String) -> Unit = { ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    // hub = 我的账号主页；nick / pass / mobile 为子页（一个页面 + 内部模式切换）
    val modeState = remember { mutableStateOf("hub") }
    var mode by modeState

    // 昵称：hub 头像与昵称行、改昵称子页共用
    val nickState = remember { mutableStateOf(flags.nick) }
    var nick by nickState
    // `remember` reads `flags.nick` only on first composition. This effect copies it again
    // whenever a different `flags` arrives, which also overwrites any unsaved text in the nickname
    // field.
    LaunchedEffect(flags) { nick = flags.nick }

    // 改密码子页
    val oldPasswordState = remember { mutableStateOf("") }
    // Old-password holders are passed whole to accountPasswordSubmit, which reads their current
    // values when the request runs and not when the button was tapped.
    var oldPassword by oldPasswordState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    // Confirmation is compared on this screen only, so it needs no holder of its own.
    var confirmPassword by remember { mutableStateOf("") }
    // true 时用短信验证码代替旧密码
    val oldPasswordModeState = remember { mutableStateOf(false) }
    var oldPasswordMode by oldPasswordModeState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // 已发验证码的 uuid，空表示还没获取过
    val codeMobileState = remember { mutableStateOf("") }
    var codeMobile by codeMobileState
    // Blocks a second send while one is running. It is set before launch and cleared in `finally`,
    // so it also resets when the send throws or the scope is cancelled.
    var codeSending by remember { mutableStateOf(false) }

    // 更换手机号子页
    val newPhoneState = remember { mutableStateOf("") }
    var newPhone by newPhoneState
    val newCodeState = remember { mutableStateOf("") }
    var newCode by newCodeState
    // Holds the new number that the latest code was sent to. At submit it must equal the number in
    // the field, which stops a code sent to one number being used for another.
    var newCodeMobile by remember { mutableStateOf("") }
    // Updated by sendNewTelCode. A change in its value after the call is how this screen learns
    // that a code really went out.
    val newUuidState = remember { mutableStateOf("") }
    var newCodeSending by remember { mutableStateOf(false) }
    val phoneOldPassState = remember { mutableStateOf("") }
    var phoneOldPass by phoneOldPassState
    // true 时用旧号短信代替当前登录密码
    val oldPhonePasswordModeState = remember { mutableStateOf(false) }
    var oldPhonePasswordMode by oldPhonePasswordModeState
    val oldTelCodeState = remember { mutableStateOf("") }
    var oldTelCode by oldTelCodeState
    // Filled by sendOldTelCode. A blank value means no code has been sent to the current number
    // yet, and the submit checks use that.
    val oldTelUuidState = remember { mutableStateOf("") }
    var oldTelUuid by oldTelUuidState
    var newBindPhoneSending by remember { mutableStateOf(false) }
    // 三处发码共用：发码接口回带的实验室验证码
    val smsStub = remember { mutableStateOf("") }

    // The outer Column fills the screen, and the inner one applies the caller's top padding before
    // painting the page background, so the area above it keeps the parent's background.
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .padding(topPadding)
                .fillMaxSize()
                .background(palette.pageBg),
        ) {
            // 主页的返回交给上层，子页返回主页
            SubBar(dark, title, if (mode == "hub") onBack else ({ mode = "hub" }))
            // Sub-pages are not separate screens. The single `mode` string chooses what this
            // Column draws, and SubBar's back action resets it to "hub".
            if (mode == "hub") {
                // 主页：账号卡 + 昵称入口 + 改密码 + 改手机号 + 退出
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    // 头像取昵称首字，昵称为空时显示「我」
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .h5Card(palette)
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(Color(0xF0FFFFFF)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only the first character is drawn. For example nick "Alice" gives
                            // "A", and a blank nickname gives the fallback character.
                            val avatar = nick.ifBlank { "我" }
                            Text(avatar.take(1), style = h5Text(Fs.bodyStrong, Fw.title, palette.brand))
                        }
                        Column(Modifier.padding(start = 14.dp)) {
                            // maskPhone turns the bound number into display text, and a blank
                            // result shows the unbound label.
                            Text(
                                maskPhone(flags.mobile).ifBlank { "未绑定" },
                                style = h5Text(Fs.title, Fw.title, palette.textPrimary),
                            )
                            Text(
                                nick.ifBlank { "未设置昵称" },
                                style = h5Text(Fs.body, color = palette.textSecondary),
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Each entry only changes `mode`. The `when` below then draws the matching
                    // sub-page in the same card on the next composition.
                    AccEntry(palette, "修改昵称") { mode = "nick" }
                    Spacer(Modifier.height(16.dp))
                    AccEntry(palette, "修改密码") { mode = "pass" }
                    Spacer(Modifier.height(16.dp))
                    AccEntry(palette, "更换手机号") { mode = "mobile" }
                    // 退出登录（文本按钮）
                    Text(
                        "退出登录",
                        style = h5Text(Fs.body, FontWeight(650), Color(0xFFD4784A)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 40.dp)
                            .clickable(onClick = onLogout)
                            .padding(8.dp),
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // 改昵称 / 密码 / 手机号 子页
                Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Column(
                        modifier = Modifier
                            .h5Card(palette)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Only "nick" and "pass" are matched by name. Any other value, including
                        // "mobile", draws the phone-change page.
                        when (mode) {
                            "nick" -> {
                                Text("昵称", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                FormField(
                                    dark,
                                    "留空则显示打码手机号",
                                    nick,
                                    { nick = it },
                                )
                                MetalButton("保存", dark, Modifier.fillMaxWidth().padding(top = 4.dp), height = 52.dp) {
                                    // 空昵称也照传，用来清掉服务端昵称
                                    // Only success returns to the hub. On failure the typed
                                    // nickname stays in the field for another try.
                                    launchSaveNickname(scope, toast, api, ticket, nickState, modeState)
                                }
                            }
                            "pass" -> {
                                // 改密码：旧密码 / 短信验证码二选一，下方切换条互切
                                if (!oldPasswordMode) {
                                    Text("旧密码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                    // `secret = true` hides the typed characters. The value is
                                    // still kept in plain state and passed to the submit helper.
                                    FormField(dark, "当前密码", oldPassword, { oldPassword = it }, secret = true)
                                } else {
                                    Text("短信验证码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                        Box(Modifier.weight(1f)) {
                                            FormField(dark, "6 位验证码", code, { code = it })
                                        }
                                        Text(
                                            "获取验证码",
                                            style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                            modifier = Modifier
                                                .padding(start = 8.dp)
                                                .clickable {
                                                    // Reads the number from `flags`, not from any field,
                                                    // so the code can only go to the number the account
                                                    // already has bound.
                                                    val mobile = flags.mobile
                                                    if (mobile.isNullOrBlank()) {
                                                        toast("账号未绑定手机号，无法获取验证码")
                                                        return@clickable
                                                    }
                                                    // Checked after the phone test, so a second tap
                                                    // while a send is running does nothing instead of
                                                    // starting a parallel request.
                                                    if (codeSending) return@clickable
                                                    codeSending = true
                                                    scope.launch {
                                                        try {
                                                            // A failed send leaves `codeMobile` unchanged, so an
                                                            // earlier successful send still counts.
                                                            sendSmsCode(toast, api, ticket, flags, codeMobileState, smsStub)
                                                        } finally {
                                                            codeSending = false
                                                        }
                                                    }
                                                },
                                        )
                                    }
                                }
                                Text("新密码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                // The placeholder matches the check on submit: at least four
                                // characters after trimming.
                                FormField(dark, "至少 4 位", newPassword, { newPassword = it }, secret = true)
                                Text("确认新密码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                FormField(dark, "再输入一次", confirmPassword, { confirmPassword = it }, secret = true)
                                // Toggling only changes which field is shown and which value
                                // accountPasswordSubmit sends. Values typed into the hidden field
                                // are kept, not cleared.
                                val toggle = if (oldPasswordMode) "改用旧密码验证" else "没有旧密码，用短信验证"
                                Text(toggle, style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                    modifier = Modifier.clickable { oldPasswordMode = !oldPasswordMode })
                                MetalButton("修改并重新登录", dark, Modifier.fillMaxWidth(), height = 52.dp) {
                                    // Length is measured after trimming, so "  ab  " counts as 2
                                    // and is rejected. The comparison with the confirmation below
                                    // uses the untrimmed texts.
                                    if (newPassword.trim().length < 4) {
                                        toast("新密码至少 4 位"); return@MetalButton
                                    }
                                    // An exact string comparison, so a trailing space typed in
                                    // only one field makes the two differ.
                                    if (newPassword != confirmPassword) {
                                        toast("两次新密码不一致"); return@MetalButton
                                    }
                                    // 两种方式各传一个口令：旧密码或短信验证码
                                    if (!oldPasswordMode) {
                                        // Blank input stops here with a prompt.
                                        if (oldPassword.isBlank()) { toast("请输入旧密码"); return@MetalButton }
                                    } else {
                                        // A code has to have been requested first. The typed code
                                        // needs only four characters after trimming, even though
                                        // the placeholder mentions six.
                                        if (codeMobile.isBlank()) { toast("请先获取验证码"); return@MetalButton }
                                        if (code.trim().length < 4) { toast("请输入验证码"); return@MetalButton }
                                    }
                                    // `runCatching` turns a thrown request into a toast with the
                                    // exception message. An unsuccessful result instead shows the
                                    // server message, or a fallback.
                                    // 改密成功后重新登录: after a successful change the screen
                                    // does not go back to the hub. Logout is handed to the caller.
                                    scope.launch {
                                        runCatching {
                                            accountPasswordSubmit(
                                                toast, onLogout, api, ticket, oldPasswordModeState,
                                                newPasswordState, codeMobileState, codeState, oldPasswordState)
                                        }
                                            .onFailure {
                                                toast("密码提交异常: ${it.message}")
                                            }
                                    }
                                }
                            }
                            else -> {
                                // 更换手机号：新手机号 + 验证码，再用当前登录密码或旧号短信二选一确认
                                Text("新手机号", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                // The phone is validated only when sending a code and on submit,
                                // not while typing.
                                FormField(dark, "11 位手机号", newPhone, { newPhone = it })
                                Text("验证码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                    Box(Modifier.weight(1f)) {
                                        FormField(dark, "6 位验证码", newCode, { newCode = it })
                                    }
                                    Text(
                                        "获取验证码",
                                        style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                        modifier = Modifier
                                            .padding(start = 8.dp)
                                            .clickable {
                                                // Only the trimmed length is checked, not the
                                                // characters. "138 0000 0000" trims to 13 characters
                                                // and is rejected, and any 11 characters are
                                                // accepted.
                                                val mobile = newPhone.trim().takeIf { it.length == 11 }
                                                    ?: run { toast("请输入 11 位新手机号"); return@clickable }
                                                // This flag is separate from the one used for the
                                                // password page and the old-number page, so each of
                                                // the three send buttons is guarded on its own.
                                                if (newCodeSending) return@clickable
                                                newCodeSending = true
                                                scope.launch {
                                                    try {
                                                        // The uuid is read before sending. If sendNewTelCode
                                                        // leaves it unchanged, the number is not recorded,
                                                        // and submit will ask for a fresh code.
                                                        val sent = newUuidState.value
                                                        sendNewTelCode(toast, api, ticket, newPhoneState, newUuidState, smsStub)
                                                        // 拿到新的 uuid 才算发到了这个号
                                                        if (newUuidState.value != sent) newCodeMobile = mobile
                                                    } finally {
                                                        newCodeSending = false
                                                    }
                                                }
                                            },
                                    )
                                }
                                // The current-password field and the old-number code row replace
                                // each other in the same place, and the toggle below switches
                                // between them.
                                if (!oldPhonePasswordMode) {
                                    Text("旧密码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                    FormField(dark, "当前登录密码", phoneOldPass, { phoneOldPass = it }, secret = true)
                                } else {
                                    Text("旧号验证码", style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                        Box(Modifier.weight(1f)) {
                                            FormField(dark, "发到当前绑定号", oldTelCode, { oldTelCode = it })
                                        }
                                        Text(
                                            "发到当前号",
                                            style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                            modifier = Modifier
                                                .padding(start = 8.dp)
                                                .clickable {
                                                    // The old-number code always goes to the bound
                                                    // number in `flags`, whatever is typed in the
                                                    // new-phone field.
                                                    val mobile = flags.mobile
                                                    if (mobile.isNullOrBlank()) {
                                                        toast("账号未绑定手机号，无法发送")
                                                        return@clickable
                                                    }
                                                    // Guards only the old-number send, so a new-number
                                                    // send can run at the same time.
                                                    if (newBindPhoneSending) return@clickable
                                                    newBindPhoneSending = true
                                                    scope.launch {
                                                        try {
                                                            sendOldTelCode(toast, api, ticket, flags, oldTelUuidState, smsStub)
                                                        } finally {
                                                            newBindPhoneSending = false
                                                        }
                                                    }
                                                },
                                        )
                                    }
                                }
                                // Switching between password and old-number code leaves both typed
                                // values in place. changePhone reads the mode holder to decide
                                // which one to send.
                                val togglePhone = if (oldPhonePasswordMode) "改用旧密码确认" else "没有旧密码，用旧号短信"
                                Text(togglePhone, style = h5Text(Fs.caption, FontWeight(650), palette.brand),
                                    modifier = Modifier.clickable { oldPhonePasswordMode = !oldPhonePasswordMode })
                                MetalButton("更换", dark, Modifier.fillMaxWidth(), height = 52.dp) {
                                    // The same 11-character rule as the send button. The trimmed
                                    // value is reused for the number comparison just below.
                                    val mobile = newPhone.trim().takeIf { it.length == 11 }
                                        ?: run { toast("请输入 11 位新手机号"); return@MetalButton }
                                    if (newCode.trim().length < 4) { toast("请输入验证码"); return@MetalButton }
                                    // For example a code sent to one number, after which the field
                                    // is edited to another, fails here and asks for a fresh code
                                    // to the number now shown.
                                    if (newCodeMobile != mobile) {
                                        toast("请重新获取发给 $mobile 的验证码"); return@MetalButton
                                    }
                                    // 两种验证方式各自只传一个口令（oldpass / 旧号验证码必填其一）
                                    if (!oldPhonePasswordMode) {
                                        // Blank input for the current login password stops submission.
                                        if (phoneOldPass.isBlank()) { toast("请输入当前登录密码"); return@MetalButton }
                                    } else {
                                        // Old-number mode needs a code to have been sent to the
                                        // bound number, and the typed code needs four characters
                                        // after trimming.
                                        if (oldTelUuid.isBlank()) { toast("请先获取旧号验证码"); return@MetalButton }
                                        if (oldTelCode.trim().length < 4) { toast("请输入旧号验证码"); return@MetalButton }
                                    }
                                    // Failures that throw become a toast carrying the exception
                                    // message. Whatever else happens on success is left to
                                    // changePhone, which receives `modeState`.
                                    scope.launch {
                                        runCatching {
                                            // The mode toggle picks the old-number code or the
                                            // current login password. On success `flags` is not
                                            // updated here, so the hub keeps showing the number it
                                            // was given until the caller supplies new flags. The
                                            // sub-page fields are also not cleared on return.
                                            changePhone(
                                                toast, api, ticket, oldPhonePasswordModeState, newPhoneState, newUuidState,
                                                newCodeState, oldTelUuidState, oldTelCodeState, phoneOldPassState, modeState)
                                        }.onFailure {
                                            toast("更换异常: ${it.message}")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Starts saveNickname on the given scope and returns at once. The arguments are the toast
 * callback, the API, the ticket, the nickname holder and the mode holder, in that order, matching
 * the call from the nickname sub-page.
 */
private fun launchSaveNickname(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    state: MutableState<String>,
    state1: MutableState<String>,
) {
    scope.launch {
        saveNickname(function, api, ticket, state, state1)
    }
}

private fun launchSendSmsCode(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    flags: UserFlags,
    state: MutableState<String>,
    state1: MutableState<String>,
) {
    scope.launch {
        sendSmsCode(function, api, ticket, flags, state, state1)
    }
}

// Validates the new password and its confirmation before launching the change.
private fun submitPasswordChange(
    function: (String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    state: MutableState<String>,
    state1: MutableState<String>,
    function1: () -> Unit,
    api: RsApi,
    ticket: Ticket,
    state2: MutableState<Boolean>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>,
) {
    if (state.value.length < 4) {
        function("新密码至少 4 位")
    } else if (state.value != state1.value) {
        function("两次新密码不一致")
    } else {
        scope.launch {
            // Argument order differs from this function's own parameters: state2 comes before the
            // new-password state, so the positions must match accountPasswordSubmit's signature.
            accountPasswordSubmit(function, function1, api, ticket, state2, state, state3, state4, state5)
        }
    }
}

private fun launchSendNewTelCode(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>,
) {
    scope.launch {
        sendNewTelCode(function, api, ticket, state, state1, state2)
    }
}

private fun launchSendOldTelCode(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    flags: UserFlags,
    state: MutableState<String>,
    state1: MutableState<String>,
) {
    scope.launch {
        sendOldTelCode(function, api, ticket, flags, state, state1)
    }
}

private fun accountAction6(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    state: MutableState<Boolean>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>,
    state6: MutableState<String>,
    state7: MutableState<String>,
) {
    scope.launch {
        changePhone(function, api, ticket, state, state1, state2, state3, state4, state5, state6, state7)
    }
}

// ─── account screen ──────

@Composable
private fun AccEntry(palette: RsPalette, title: String, onClick: () -> Unit) {
    // One settings row of 52dp height. `clickable` comes after the card styling and before the
    // padding, so the whole card, padding included, reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .h5Card(palette)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` lets the title take all free width, which pushes the chevron to the right
        // edge.
        Text(title, modifier = Modifier.weight(1f), style = h5Text(fontSize = Fs.bodyStrong, fontWeight = Fw.semibold, color = palette.textPrimary))
        Text("›", style = h5Text(fontSize = 16.sp, color = palette.textSecondary))
    }
}

// ============ 兑换开卡 ============

/**
 * 兑换开卡页（RedeemScreenContent）：开新机只传码；续费须码数=机数，设备在切到续费时加载。
 */
@Composable
fun RedeemScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit, onBuy: () -> Unit, onCards: () -> Unit, onToast: (String) -> Unit) {
    // Every state here is a MutableState holder and not a delegate, because RedeemScreenContent
    // reads and writes them directly.
    val p = if (dark) darkPalette else lightPalette
    val input = remember { mutableStateOf("") }
    val isNew = remember { mutableStateOf(true) }
    val devices = remember { mutableStateOf<List<DeviceItem>>(emptyList()) }
    val picked = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Recomputed on every composition from the raw input. splitCards breaks the text on commas,
    // semicolons and whitespace, trims each piece, drops empty pieces and duplicates, and keeps at
    // most 50. For example "A1, B2;A1\nC3" gives [A1, B2, C3]. In renewal mode with 3 codes and 2
    // picked devices, countsMatch is false.
    val codes = splitCards(input.value)
    // New-device mode always matches. Renewal needs exactly as many codes as picked devices.
    val countsMatch = isNew.value || codes.size == picked.value.size

    // Runs again when the mode or the ticket token changes. The list is fetched only in renewal
    // mode while it is still empty, so a loaded list is reused across mode switches.
    LaunchedEffect(isNew.value, ticket.token) {
        if (!isNew.value && devices.value.isEmpty()) devices.value = withContext(Dispatchers.IO) { redeemDevicesLoader(api, ticket) }
    }

    PageScaffold(dark) {
        // The scope, the API and the ticket go down with the states, so the content can launch the
        // redeem request and flip `busy` itself.
        RedeemScreenContent(dark, onBack, p, onBuy, input, isNew, codes, countsMatch, onToast, scope, api, ticket, onCards, devices, picked, busy)
    }
}

// -------- helpers --------

private fun splitCards(s: String): List<String> =
    s.split(Regex("[,;\\s\\n\\r\\t]+")).map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it }.take(50)

// ============ 我的兑换卡 ============

// The CardsScreen page: loads the account's cards and, once a card is picked for renewal,
// shows a bottom sheet to choose the device it renews.
@Composable
fun CardsScreen(
    dark: Boolean,
    ticket: Ticket,
    api: RsApi,
    onBack: () -> Unit,
    onToast: (String) -> Unit,
    onBuy: () -> Unit,
) {
    // Everything below is kept in MutableState holders so CardsScreenContent and the action
    // helpers can change it. Bumping `reloadKey` is how a finished action asks for a fresh list.
    val p = if (dark) darkPalette else lightPalette
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cards = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val submitting = remember { mutableStateOf(false) }
    // A counter used only as an effect key. Any change to it reruns the loading effect below.
    val reloadKey = remember { mutableStateOf(0) }
    // The card number chosen for renewal. A blank value means no renewal is in progress, and the
    // picker sheet is hidden.
    val renewCard = remember { mutableStateOf("") }
    val selectedDevice = remember { mutableStateOf("") }
    val devices = remember { mutableStateOf<List<DeviceItem>>(emptyList()) }

    // Reloads when the token changes or when `reloadKey` is bumped. `loading` is set before the IO
    // call so the content can show progress during each reload.
    LaunchedEffect(ticket.token, reloadKey.value) {
        loading.value = true
        val list = withContext(Dispatchers.IO) { cardsRedeemRows(api, ticket) }
        // Rows without any usable card number are dropped. cardNo tries several field names, so
        // rows from different response shapes still pass.
        cards.value = list.filter { cardNo(it).isNotBlank() }
        loading.value = false
    }

    // Card numbers of the rows whose state is 1.
    val activeCards = cards.value.mapNotNull { row ->
        cardNo(row).takeIf { row.optInt("State", row.optInt("state")) == 1 && it.isNotBlank() }
    }

    // The Box stacks the picker sheet above the scaffold, so the sheet covers the whole page
    // including its top bar.
    Box(Modifier.fillMaxSize()) {
        PageScaffold(dark) {
            CardsScreenContent(
                dark, onBack, onBuy, activeCards, ctx, onToast, loading, cards, p, scope, api, ticket,
                submitting, renewCard, selectedDevice, devices, reloadKey,
            )
        }
        // Device picker sheet, shown while a card is chosen for renewal.
        if (renewCard.value.isNotBlank() && devices.value.isNotEmpty()) {
            // Tapping the dim layer clears `renewCard`, which hides the sheet. The chosen device
            // stays selected.
            Box(
                Modifier.fillMaxSize().background(Color(0x73000000)).clickable { renewCard.value = "" },
            )
            // The empty `clickable {}` takes taps on the sheet so they do not reach the dim layer
            // underneath and close it.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp))
                    .background(p.cardBg)
                    .clickable { }
                    .padding(16.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("续费到哪台云机", style = h5Text(Fs.title, Fw.display, p.textPrimary))
                    Text(
                        "×",
                        modifier = Modifier.clickable { renewCard.value = "" },
                        style = h5Text(22.sp, color = p.textSecondary),
                    )
                }
                // Only the first eight characters of the card are shown, followed by an ellipsis,
                // even when the number is shorter than eight.
                Text(
                    "一张卡续一台；卡号 " + renewCard.value.take(8) + "…",
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                    style = h5Text(Fs.caption, color = p.textSecondary),
                )
                // Selection is stored as the device id in string form, so comparing it with
                // `item.id.toString()` marks exactly one row, or none.
                devices.value.forEach { item ->
                    val selected = selectedDevice.value == item.id.toString()
                    Text(
                        "#${item.id}  ${item.name}  ${item.catalogue.ifBlank { "常用" }}",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, if (selected) p.brand else p.border, RoundedCornerShape(10.dp))
                            .background(if (selected) p.brand.copy(alpha = 0.12f) else Color.Transparent)
                            .clickable { selectedDevice.value = item.id.toString() }
                            .padding(12.dp),
                        style = h5Text(
                            Fs.body,
                            if (selected) Fw.display else Fw.regular,
                            if (selected) p.brand else p.textPrimary,
                        ),
                    )
                }
                // Enabled only once a device is picked and no submit is running, which stops a
                // double tap from sending two renewals.
                CheckoutGo(
                    "确认续费",
                    dark,
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    selectedDevice.value.isNotBlank() && !submitting.value,
                ) {
                    // Hands off to refreshCardsAction, which marks the submit as busy before
                    // launching the request.
                    refreshCardsAction(scope, submitting, onToast, api, ticket, renewCard, selectedDevice, reloadKey)
                }
            }
        }
    }
}

// State accessors for the cards screen and helpers that pick a card's number and status text.

fun getCardList(state: androidx.compose.runtime.MutableState<List<JSONObject>>) = state.value

/**
 * Read and write helpers over the screen's MutableState holders, used so actions can change state
 * without knowing the delegate form.
 */
fun isCardsLoading(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun setCardsLoading(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

fun isCardsSubmitting(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
/**
 * Set to true by the card actions before they launch. Clearing it is left to the request helpers,
 * which receive the same holder.
 */
private fun setCardsSubmitting(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getReloadKey(state: androidx.compose.runtime.MutableState<Int>) = state.value
private fun setReloadKey(state: androidx.compose.runtime.MutableState<Int>, value: Int) { state.value = value }

private fun getRenewCard(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun getSelectedDevice(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun getCardsDevices(state: androidx.compose.runtime.MutableState<List<DeviceItem>>) = state.value

// 卡号兼容多种字段命名，取第一个非空且不为 "null" 的值
fun cardNo(o: JSONObject): String {
    // Keys are tried in this order and the first usable value wins. For example
    // `{"CardNo":"","code":"X9"}` gives "X9". optString also turns a numeric `id` into text.
    for (k in listOf("CardNo", "cardNo", "code", "cards", "id")) {
        val v = o.optString(k)
        // The literal text "null" is rejected along with blank values, so a JSON null never counts
        // as a card number.
        if (v.isNotBlank() && v != "null") return v
    }
    // An empty result is what the card list filter uses to drop a row.
    return ""
}

/**
 * Builds the status text for a card row. When the row carries a label of its own, that label is
 * used, otherwise a numeric status is mapped to text.
 */
fun cardStatus(o: JSONObject, status: Int, isUse: Boolean): String {
    // Label fields are tried in the order statusLabel, stateText, StateText. The first non-blank
    // one is used.
    val lab = o.optString("statusLabel").ifBlank { o.optString("stateText") }
        .ifBlank { o.optString("StateText") }
    // Even with a server label, `isUse` together with status 1 replaces it with the fixed
    // expired-hint text. Every other case keeps the label.
    if (lab.isNotBlank()) return when {
        isUse && status == 1 -> "建议期已过"
        else -> lab
    }
    // Without a label: `isUse` with status 1 gives the expired hint, 1 unused, 2 used and 3 void.
    // Any other code shows a dash.
    return when {
        isUse && status == 1 -> "建议期已过"
        status == 1 -> "未使用"
        status == 2 -> "已使用"
        status == 3 -> "已作废"
        else -> "—"
    }
}

// ============ 兑换卡操作 / 我的订单 ============

fun cardsCopyAction(context: Context, cards: List<String>, notify: (String) -> Unit) {
    // Cards are joined one per line. With an empty list, copyPlain gets blank text and does
    // nothing, but the toast still reports 0 cards.
    copyPlain(context, cards.joinToString("\n"))
    // The count in the toast is the list size, so three cards give a message ending with 3.
    notify("已复制 ${cards.size} 张")
}

fun openRenewSheet(
    currency: String,
    scope: CoroutineScope,
    order: MutableState<String>,
    addr: MutableState<String>,
    notify: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    devices: MutableState<List<DeviceItem>>
) {
    // The first parameter is written into `order`, so whatever string the caller passes becomes
    // the card being renewed. `addr` is cleared so no earlier device stays selected.
    order.value = currency
    addr.value = ""
    // Devices are loaded after the card is set, so the sheet, which needs both a card and a
    // non-empty device list, appears once the refresh fills the list.
    scope.launch {
        cardsDevicesRefresh(notify, api, ticket, devices, order)
    }
}

fun redeemCardAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notify: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    cardNo: String,
    reloadKey: MutableState<Int>
) {
    // Busy is set before the coroutine starts, so the UI disables at once. The holder and
    // `reloadKey` are passed on, so cardsRedeemSubmit can clear busy and ask for a reload.
    setCardsSubmitting(busy, true)
    scope.launch {
        cardsRedeemSubmit(notify, api, ticket, cardNo, busy, reloadKey)
    }
}

private fun refreshCardsAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notify: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    renewCard: MutableState<String>,
    selectedDevice: MutableState<String>,
    reloadKey: MutableState<Int>
) {
    // The same pattern as redeeming, for renewal. The renew card and device holders go along so
    // cardsRedeemAction can read the choice and reset it.
    setCardsSubmitting(busy, true)
    scope.launch {
        cardsRedeemAction(api, ticket, renewCard, selectedDevice, busy, reloadKey, notify)
    }
}

/**
 * Order history page. It loads the list once for each token and hands both holders to
 * OrdersScreenContent, which reads them through the accessors below.
 */
@Composable
fun OrdersScreen(dark: Boolean, ticket: Ticket, api: RsApi, onBack: () -> Unit, onBuy: () -> Unit) {
    val p = if (dark) darkPalette else lightPalette
    val orders = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Reloads the orders whenever the ticket token changes
    LaunchedEffect(ticket.token) {
        // Marked as loading before the IO call, so the empty guide stays hidden until the result
        // is in.
        setOrdersLoading(loading, true)
        val data = withContext(Dispatchers.IO) { ordersLoader(api, ticket) }
        // The whole list is replaced at once, and `loading` is cleared only after that, so the
        // guide never flashes between the two writes.
        orders.value = data
        setOrdersLoading(loading, false)
    }
    PageScaffold(dark) { OrdersScreenContent(dark, p, loading, orders, onBack, onBuy) }
}

private fun getOrders(orders: MutableState<List<JSONObject>>): List<JSONObject> = orders.value

private fun isOrdersLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun setOrdersLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

// Draws the orders screen body: a title bar, the heading, an empty-state guide and the list of order cards.
@Composable
private fun OrdersScreenContent(dark: Boolean, palette: RsPalette, loading: MutableState<Boolean>, orders: MutableState<List<JSONObject>>, onBack: () -> Unit, onBuy: () -> Unit) {
    // The bar's back action goes straight to the caller, and the scrolling column below holds the
    // heading, the guide and the cards.
    SubBar(dark, "订单记录", onBack)
    // Scroll comes before padding, so the inset scrolls with the list. Items are spaced 10dp apart
    // and the guide and cards share that spacing.
    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start, content = {
        Text(
            text = "订单记录",
            style = h5Text(18.sp, Fw.display, palette.textPrimary),
        )
        // 空状态引导之下仍渲染列表区
        if (!isOrdersLoading(loading) && getOrders(orders).isEmpty()) {
            // The guide appears only once loading is false and the list is empty, so
            // it does not show while a load is still running.
            EmptyGuideBox(
                dark,
                "暂无记录",
                "还没有订单，去选一台云机吧",
                "去购机吧",
                onBuy,
            )
        }
        getOrders(orders).forEach { item ->
            val id = item.optString("id")
            // IDs of up to 14 characters are kept whole, and a blank ID shows a dash. Longer ones
            // keep the first six and last four, so "ABCDEFGHIJKLMNOP" becomes "ABCDEF…MNOP".
            val shortId =
                if (id.length <= 14) id.ifBlank { "—" } else id.take(6) + "…" + id.takeLast(4)
            // `amount` is preferred. `opt` returns null for a missing key, so `payAmount` is tried
            // next, and if both are absent the card shows a dash after the currency sign.
            val amount = item.opt("amount") ?: item.opt("payAmount")
            Column(
                modifier = Modifier.fillMaxWidth().h5Card(palette).padding(14.dp),
                content = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                        content = {
                            Text(
                                text = "订单号 " + shortId,
                                style = h5Text(Fs.body, Fw.semibold, palette.textPrimary),
                            )
                            Text(
                                text = "¥" + (amount ?: "—"),
                                style = h5Text(Fs.bodyStrong, Fw.price, palette.brand),
                            )
                        },
                    )
                    val pro = item.optString("proName")
                    val status = item.optString("statusLabel").ifBlank { item.optString("kind") }
                    Text(
                        text = pro + " · " + status,
                        modifier = Modifier.padding(top = 6.dp),
                        style = h5Text(Fs.caption, color = palette.textSecondary),
                    )
                    val time = item.optString("createTime").ifBlank { item.optString("create_time") }
                    Text(
                        text = time,
                        modifier = Modifier.padding(top = 4.dp),
                        style = h5Text(Fs.mini, color = palette.textSecondary),
                    )
                },
            )
        }
    })
}
