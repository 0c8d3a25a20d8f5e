/*
 * Renders the app's root: it collects the session view model's UI state, shows a dark loading
 * screen until the state is ready, and then, inside the chosen theme, picks exactly one screen
 * through an ordered when. The order is: legal and share overlays, sub pages that need a ticket,
 * invite, login when there is no ticket, a casting placeholder, the staff shell, and otherwise the
 * user shell. A thumbnail environment whose epoch adds a local counter to the server's counter is
 * provided to the whole tree. Casting runs in a separate activity; its result closes the cast in
 * the view model, invalidates that device's thumbnail, and may open renewal. The customer-service
 * panel and the update dialog are drawn over whichever screen is selected.
 */
package cn.dravebex.rs.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import cn.dravebex.rs.cast.CastActivity
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.SubPage
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.session.SessionViewModel

// 应用根：按 ready/ticket 切换登录屏、员工端与用户端外壳，并把 ViewModel 状态与操作铺到各屏。
@Composable
fun RsApp(vm: SessionViewModel) {
    // Every branch below reads this one state snapshot, and the tree recomposes whenever vm.ui
    // emits a new value.
    val ui by vm.ui.collectAsState()
    val ctx = LocalContext.current

    // 一次性提示：显示后清除
    LaunchedEffect(ui.notice) {
        // The effect is keyed on the notice text, so it only runs again when the text changes;
        // blank text shows no toast.
        if (ui.notice.isNotBlank()) {
            Toast.makeText(ctx, ui.notice, Toast.LENGTH_SHORT).show()
            // The notice is consumed right after the toast; if it stayed unchanged, the same text
            // posted again would leave the effect key equal and would not show.
            vm.consumeNotice()
        }
    }

    // 尚未就绪：以深色主题整页显示加载遮罩。
    if (!ui.ready) { RsTheme(true) { RsLoading("正在加载 ...") }; return }

    // The user's dark setting only applies after ready; the loading screen above always forces the
    // dark theme.
    RsTheme(ui.dark) {
        val ticket = ui.ticket
        // 自研客服浮窗可见性（ticket 切换时重置为收起）
        var csOpen by remember { mutableStateOf(false) }
        // 本地缩略图失效代：投屏返回后递增，令缩略图重拉。
        var thumbEpoch by remember { mutableIntStateOf(0) }
        // The reset is keyed on the token, so a login with a new token, or a logout where the
        // token becomes null, collapses the panel and zeroes the local epoch.
        val ticketToken = ticket?.token
        LaunchedEffect(ticketToken) {
            csOpen = false
            thumbEpoch = 0
        }
        // 投屏结果：返回码 42 → 去续费。
        val castLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val castRemoteId = ui.casting?.id
            // The device id is read into castRemoteId before closeCast, so invalidation below
            // still has it.
            vm.closeCast()
            // 该台缩略图失效并递增失效代，令其重绘。
            if (castRemoteId != null && castRemoteId > 0) {
                // Only positive ids are invalidated; a null or 0 id skips both the invalidation
                // and the epoch bump.
                vm.api.invalidateThumb(castRemoteId)
                // Bumping the local epoch changes ThumbEnv.epoch, for example from 2 + 5 = 7 to 8,
                // which gives LocalThumbEnv readers a new value.
                thumbEpoch++
            }
            // Only result code 42 is handled specially; any other code just closes the cast and
            // handles the thumbnail.
            if (result.resultCode == 42) vm.openSub(SubPage.RENEW)
        }
        // 拉起投屏页：起始设备 + 当前设备列表（供切机）；结果由上面的 castLauncher 处理。
        fun castEffect(launcher: ActivityResultLauncher<Intent>, ctx: Context, ticket: Ticket, device: DeviceItem, dark: Boolean) =
            launcher.launch(CastActivity.intent(ctx, ticket, device, ui.devices))
        // This is shared as onPaid by BUY, CPS and RENEW: after payment it closes the sub page,
        // selects tab 1 and refreshes.
        val goHome = { vm.closeSub(); vm.setTab(1); vm.refresh() }

        // 整页提供 ThumbEnv；epoch = 本地失效代 + 服务端失效代。
        val thumbEnv = ticket?.let {
            // ThumbEnv exists only while a ticket is present; with local epoch 1 and server epoch
            // 3 it gets epoch 4.
            ThumbEnv(
                api = vm.api,
                ticket = it,
                epoch = thumbEpoch + ui.thumbEpoch,
            )
        }

        // The provided value is null when logged out, so thumbnail readers must handle a missing
        // environment.
        CompositionLocalProvider(LocalThumbEnv provides thumbEnv) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The first true branch wins. Legal pages sit above the share sheet, so legal text
            // opened from the share sheet's onLegal covers it. Sub pages that need a ticket fall
            // through when there is none: for example, sub BUY with a null ticket reaches the
            // ticket == null branch and shows login.
            when {
                // 法律全文子页置顶全屏覆盖
                ui.sub == SubPage.LEGAL_TERMS || ui.sub == SubPage.LEGAL_PRIVACY -> LegalScreen(
                    privacy = ui.sub == SubPage.LEGAL_PRIVACY, dark = ui.dark, onBack = vm::closeSub,
                )
                // 分享子视图覆盖在主壳之上
                ui.shareDevice != null && ui.shareKind.isNotBlank() -> ShareSheet(
                    dark = ui.dark, kind = ui.shareKind, sbid = ui.shareDevice!!.id,
                    onSubmit = vm::submitShare, onClose = vm::closeSub,
                    onLegal = { vm.openLegal(false) },
                )
                // BUY and CPS use the same BuyScreen and differ only in title, hint and the cps
                // flag.
                ui.sub == SubPage.BUY && ticket != null -> BuyScreen(
                    ticket = ticket, dark = ui.dark, api = vm.api,
                    onBack = vm::closeSub, onPaid = goHome,
                    onToast = vm::toast,
                )
                // 购买兑换卡：复用购买页
                ui.sub == SubPage.CPS && ticket != null -> BuyScreen(
                    ticket = ticket, dark = ui.dark, api = vm.api,
                    onBack = vm::closeSub, onPaid = goHome,
                    onToast = vm::toast,
                    title = "购买兑换卡", hint = "买卡后再到兑换开卡。",
                    cps = true,
                )
                // The renew page receives renewInitialIds from the state snapshot as its initial
                // selection.
                ui.sub == SubPage.RENEW && ticket != null -> RenewScreen(
                    ticket = ticket, dark = ui.dark, api = vm.api,
                    onBack = vm::closeSub, onPaid = goHome,
                    onToast = vm::toast,
                    initialIds = ui.renewInitialIds,
                )
                // BIZ and CHANNEL receive only flags and navigation callbacks, with no api or
                // ticket.
                ui.sub == SubPage.BIZ && ticket != null -> BizScreen(
                    dark = ui.dark, flags = ui.flags,
                    onBack = vm::closeSub, onOpen = vm::openSub,
                )
                ui.sub == SubPage.CHANNEL && ticket != null -> ChannelScreen(
                    dark = ui.dark, flags = ui.flags,
                    onBack = vm::closeSub, onOpenSub = vm::openSub,
                )
                // 通知页：公告列表
                ui.sub == SubPage.NOTICES && ticket != null -> NoticesScreen(
                    dark = ui.dark, notices = ui.notices,
                    onBack = vm::closeSub, onRefresh = vm::refreshNotices,
                )
                // 兑换开卡
                ui.sub == SubPage.REDEEM && ticket != null -> RedeemScreen(
                    dark = ui.dark,
                    ticket = ticket,
                    api = vm.api,
                    onBack = vm::closeSub,
                    onBuy = { vm.openSub(SubPage.BUY) },
                    onCards = { vm.openSub(SubPage.CARDS) },
                    onToast = vm::toast,
                )
                // 我的卡密；买码入口按 canBuyCode 去兑换卡购买页或普通购买页
                ui.sub == SubPage.CARDS && ticket != null -> CardsScreen(
                    dark = ui.dark,
                    ticket = ticket,
                    api = vm.api,
                    onBack = vm::closeSub,
                    onToast = vm::toast,
                    onBuy = { vm.openSub(if (ui.flags.canBuyCode) SubPage.CPS else SubPage.BUY) },
                )
                // 我的订单
                ui.sub == SubPage.ORDERS && ticket != null -> OrdersScreen(
                    dark = ui.dark,
                    ticket = ticket,
                    api = vm.api,
                    onBack = vm::closeSub,
                    onBuy = { vm.openSub(SubPage.BUY) },
                )
                // AGENT_USERS, REPORT and VIP take the same parameters: theme, ticket, api and
                // back.
                ui.sub == SubPage.AGENT_USERS && ticket != null -> AgentUsersScreen(
                    dark = ui.dark, ticket = ticket, api = vm.api, onBack = vm::closeSub,
                )
                // 统计报表
                ui.sub == SubPage.REPORT && ticket != null -> ReportScreen(
                    dark = ui.dark, ticket = ticket, api = vm.api, onBack = vm::closeSub,
                )
                ui.sub == SubPage.VIP && ticket != null -> VipScreen(
                    dark = ui.dark, ticket = ticket, api = vm.api, onBack = vm::closeSub,
                )
                // 「我的」账号页
                ui.sub == SubPage.ACCOUNT && ticket != null -> AccountScreen(
                    dark = ui.dark, title = "账号与安全", topPadding = PaddingValues(), ticket = ticket, api = vm.api, flags = ui.flags,
                    // 返回「我的」时重拉资料，昵称、手机号随之更新
                    onBack = { vm.closeSub(); vm.refresh() }, onLogout = vm::logout,
                )
                // 邀请码页（无需 ticket）
                ui.sub == SubPage.INVITE -> InviteScreen(
                    dark = ui.dark, code = ui.inviteCode,
                    onBack = vm::closeSub, onToast = vm::toast,
                )
                // 登录屏
                ticket == null -> LoginScreen(
                    dark = ui.dark, loading = ui.loading, error = ui.error, stub = ui.smsStub,
                    onLogin = vm::login, onSmsLogin = vm::doSmsLogin, onRegister = vm::doRegister,
                    onForget = vm::doForget, onSendSms = vm::sendSms, onLegal = vm::openLegal,
                )
                // 投屏：纯黑底，按设备与 token 启动投屏页
                ui.casting != null -> {
                    // The non-null assertion holds because the branch condition checked casting on
                    // the same snapshot; ticket is non-null here because the ticket == null branch
                    // comes first.
                    val snap = ui.casting!!
                    // Keyed on the device id and token, the launch happens once per device and
                    // session rather than on every recomposition; a different device id launches
                    // again.
                    LaunchedEffect(snap.id, ticket.token) {
                        castEffect(castLauncher, ctx, ticket, snap, ui.dark)
                    }
                    // A plain black screen fills the view while the cast activity is in front.
                    Box(Modifier.fillMaxSize().background(Color.Black))
                }
                // The staff shell gets no theme flag or tab; every role other than STAFF falls to
                // UserShell.
                ticket.role == Role.STAFF -> StaffShell(
                    username = ticket.username, staffDenied = ui.staffDenied, loading = ui.loading,
                    error = ui.error, devices = ui.devices, onRefresh = vm::refresh,
                    onOpenPcWeb = vm::openPcWeb, onOpenDevice = vm::openStaffDevice,
                )
                else -> UserShell(
                    dark = ui.dark, tab = ui.tab, username = ticket.username,
                    loading = ui.loading, error = ui.error, devices = ui.devices,
                    notices = ui.notices, inviteCode = ui.inviteCode, themePref = ui.themePref,
                    onSetThemePref = vm::setThemePref, onSetTab = vm::setTab,
                    onToggleTheme = vm::toggleTheme, onLogout = vm::logout, onDeactivate = vm::doDeactivate,
                    onRefresh = vm::refresh,
                    onCast = vm::openCast, onPowerOff = vm::powerOff,
                    onSupport = vm::openCsChat,
                    onShareAuth = { vm.openShare("auth", it) },
                    onShareMove = { vm.openShare("move", it) },
                    onReboot = vm::rebootDevice, onOpenUrl = vm::openUrl,
                    onOpenCs = { csOpen = true },
                    flags = ui.flags, onOpenSub = vm::openSub,
                    onSetRemindDays = vm::setRemindDays,
                    ticket = ticket, api = vm.api,
                    onSetDeviceAlias = vm::setDeviceAlias,
                    onOpenPcWeb = vm::openPcWeb,
                    onRevoke = vm::revoke, onOpenRenew = vm::openRenew, onToast = vm::toast,
                    onAvatarUrl = vm::setAvatarUrl, onAvatarMiss = vm::refreshAvatar,
                )
            }
            // 自研客服浮窗（仅个人用户）
            if (csOpen && ticket != null && ticket.role == Role.PERSONAL) {
                // This is drawn after the when inside the Box, so it stacks above the selected
                // screen; csOpen is only set by UserShell's onOpenCs, and the role check hides it
                // for non-personal tickets.
                CsDesk(dark = ui.dark, ticket = ticket, api = vm.api, onClose = { csOpen = false })
            }
            // 升级框：任意屏可见，仅 updateInfo 非空时显示
            ui.updateInfo?.let { info ->
                UpdateDialog(
                    info = info,
                    downloading = ui.updateDownloading,
                    progress = ui.updateProgress,
                    error = ui.updateError,
                    onConfirm = { vm.startUpdate(ctx) },
                    onDismiss = vm::dismissUpdate,
                )
            }
            }
        }
    }
}
