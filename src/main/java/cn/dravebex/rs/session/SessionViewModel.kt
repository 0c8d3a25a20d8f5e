/*
 * Holds the whole session in one StateFlow of SessionUi that the screens observe; each action
 * copies it with update. Network and storage work runs through io on Dispatchers.IO, and results
 * come back as the notice, error or data fields. Startup restores the stored ticket, reloads,
 * checks for an update and only then sets ready. A successful sign-in swaps in the new ticket and
 * reloads. Logout and deactivation replace the state with a fresh SessionUi that keeps only the
 * theme.
 */
package cn.dravebex.rs.session

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.dravebex.rs.BuildConfig
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.SubPage
import cn.dravebex.rs.model.ThemePref
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.ui.copyPlain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import android.content.Context
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.withContext

/** The session: the stored ticket, the state the screens show, and the actions they call. */
class SessionViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * One RsApi lives as long as the view model, so its thumbnail cache and held marks persist
     * across screens.
     */
    val api = RsApi()
    val store = TicketStore(app)
    val loginPrefs = app.getSharedPreferences("rs_login", Context.MODE_PRIVATE)
    /**
     * Every write goes through update, so concurrent changes from IO coroutines are not lost; ui
     * exposes it read-only.
     */
    internal val _ui = MutableStateFlow(SessionUi())
    val ui: StateFlow<SessionUi> = _ui

    // 启动：恢复已存票据 → 拉取数据与升级信息 → ready。
    init {
        // The ticket must be in the state first, because reload reads _ui.value.ticket; with no
        // stored ticket, reload returns at once.
        io {
            _ui.update { it.copy(ticket = store.load()) }
            reload()
            checkUpdate()
            // ready is set last, so it waits for both the reload and the update check to finish.
            _ui.update { it.copy(ready = true) }
        }
    }

    /** 网络与存储操作一律放到 IO 线程。 */
    private fun io(block: suspend () -> Unit) {
        // The coroutine belongs to viewModelScope and is cancelled when the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    // ---------- 提示 / 导航 ----------

    fun toast(msg: String) = _ui.update { it.copy(notice = msg) }

    /**
     * An empty notice means no notice is pending.
     */
    fun consumeNotice() = _ui.update { it.copy(notice = "") }

    fun openSub(page: SubPage) = _ui.update { it.copy(sub = page) }

    /** 关闭子页；分享面板也经此关闭。 */
    fun closeSub() = _ui.update { it.copy(sub = SubPage.NONE, shareKind = "", shareDevice = null) }

    fun setTab(tab: Int) = _ui.update { it.copy(tab = tab) }

    /** 打开条款（false）或隐私政策（true）全文。 */
    fun openLegal(privacy: Boolean) =
        _ui.update { it.copy(sub = if (privacy) SubPage.LEGAL_PRIVACY else SubPage.LEGAL_TERMS, legalPrivacy = privacy) }

    fun openCast(device: DeviceItem) = _ui.update { it.copy(casting = device) }

    fun closeCast() = _ui.update { it.copy(casting = null) }

    /** 打开续费页，预选给定设备。 */
    fun openRenew(ids: Set<Int>) = _ui.update { it.copy(sub = SubPage.RENEW, renewInitialIds = ids) }

    // ---------- 数据 ----------

    fun refresh() {
        // thumbEpoch is bumped on the caller's thread, before the background reload starts.
        _ui.update { it.copy(thumbEpoch = it.thumbEpoch + 1) }
        io { reload() }
    }

    fun refreshNotices() = io {
        // With no ticket nothing happens; a failure keeps the current notices.
        val t = _ui.value.ticket ?: return@io
        runCatching { api.notices(t) }.onSuccess { n -> _ui.update { it.copy(notices = n) } }
    }

    /** 设备、公告、灰度开关、邀请码；设备拉取失败时显示服务端的错误。 */
    private fun reload() {
        val t = _ui.value.ticket ?: return
        // loading is set here, on the IO thread, and cleared in the single update below.
        _ui.update { it.copy(loading = true, error = "") }
        // Each fetch runs and fails on its own; only the device list's failure is shown as an
        // error.
        val devices = runCatching { api.listDevices(t) }
        val notices = runCatching { api.notices(t) }.getOrNull()
        val flags = fetchUserFlags(t)
        val invite = runCatching {
            // A reply without data gives an empty code, which replaces the old one; only an
            // exception keeps the previous code.
            api.formOk(t, "vip/invite_code.json", emptyMap()).optJSONObject("data")?.optString("invite_code").orEmpty()
        }.getOrNull()
        // Failed parts keep their old values. A device failure keeps the old list and shows its
        // message, or 加载失败.
        _ui.update {
            it.copy(
                loading = false,
                devices = devices.getOrDefault(it.devices),
                error = devices.exceptionOrNull()?.let { e -> e.message ?: "加载失败" } ?: "",
                notices = notices ?: it.notices,
                flags = flags ?: it.flags,
                inviteCode = invite ?: it.inviteCode,
            )
        }
    }

    /** 向后端询问本版本是否有更新；仅在有更新时设置 updateInfo。 */
    private fun checkUpdate() {
        // The personal role's default base is used without a token, whatever the ticket's role. A
        // failure or hasUpdate false leaves updateInfo as it was.
        runCatching { api.checkUpdate(RsApi.defaultBase(Role.PERSONAL), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE) }
            .getOrNull()?.takeIf { it.hasUpdate }?.let { info -> _ui.update { it.copy(updateInfo = info) } }
    }

    // ---------- 分享（授权 / 移机） ----------

    /** 打开分享面板：kind = "auth" 授权 / "move" 移机。 */
    fun openShare(kind: String, device: DeviceItem) = _ui.update { it.copy(shareKind = kind, shareDevice = device) }

    /** 提交分享：后端记下分享并给出链接；成功后复制链接、关闭面板并刷新列表。 */
    fun submitShare(to: String, hours: Int) {
        // The ticket, device and kind are read before launching, so closing the panel meanwhile
        // does not change what is sent.
        val t = _ui.value.ticket ?: return
        val d = _ui.value.shareDevice ?: return
        val kind = _ui.value.shareKind
        io {
            runCatching {
                // Only sbid carries the device id here, unlike deviceAct, which sends both id and
                // sbid.
                api.deviceForm(t, "client/share", mapOf("sbid" to d.id.toString(), "kind" to kind, "to" to to, "hours" to hours.toString()))
            }.onSuccess { o ->
                copy(o.optJSONObject("data")?.optString("link").orEmpty())
                // The panel closes and the notice depends on kind: "move" gets 已移机, any other kind
                // 已授权.
                _ui.update { it.copy(shareKind = "", shareDevice = null, notice = if (kind == "move") "已移机，链接已复制" else "已授权，链接已复制") }
                reload()
            }.onFailure { e -> toast(e.message ?: "提交失败") }
        }
    }

    /** 复制到剪贴板（空文本不动剪贴板）。 */
    fun copy(text: String) = copyPlain(getApplication(), text)

    // ---------- 登录 / 注册 / 找回 ----------

    /** 密码登录：须同意协议；票据总是保存，remember 决定是否记住用户名。 */
    fun login(role: Role, apiBase: String, username: String, password: String, agreed: Boolean, remember: Boolean) {
        // Without consent, needAgree sets the error and no request is made.
        if (needAgree(agreed)) return
        signIn { loginTicket(role, apiBase, username, password).also { saveRemember(it, remember, username) } }
    }

    fun doSmsLogin(apiBase: String, tel: String, code: String, agreed: Boolean) {
        if (needAgree(agreed)) return
        // The uuid is the one stored in the state by the last sendSms call.
        signIn { loginSmsTicket(apiBase, tel, _ui.value.smsUuid, code).also { saveLoginSmsTicket(it) } }
    }

    fun doRegister(apiBase: String, tel: String, pass: String, nick: String, code: String, agreed: Boolean) {
        if (needAgree(agreed)) return
        signIn { registerTicket(apiBase, tel, pass, nick, code).also { saveRegisterTicket(it) } }
    }

    /** 找回密码：成功后提示回到登录。 */
    fun doForget(apiBase: String, tel: String, pass: String, code: String) {
        // loading is set synchronously, before the background request.
        _ui.update { it.copy(loading = true, error = "") }
        io {
            runCatching { forgetRequest(apiBase, tel, pass, code) }
                .onSuccess { _ui.update { it.copy(loading = false, notice = "密码已重置，请登录") } }
                .onFailure { e -> _ui.update { it.copy(loading = false, error = e.message ?: "重置失败") } }
        }
    }

    /** 发送验证码（type = login / register / forget）；记下 uuid 供随后的校验。 */
    fun sendSms(apiBase: String, tel: String, type: String) = io {
        runCatching { sendSmsCode(apiBase, tel, type) }
            .onSuccess { (uuid, stub) -> _ui.update { it.copy(smsUuid = uuid, smsStub = stub, error = "", notice = "验证码已发送") } }
            .onFailure { e -> _ui.update { it.copy(error = e.message ?: "发送失败") } }
    }

    private fun needAgree(agreed: Boolean): Boolean {
        // Returns true, meaning stop, exactly when consent is missing.
        if (!agreed) _ui.update { it.copy(error = "请先同意《用户协议》与《隐私政策》") }
        return !agreed
    }

    /** 取得票据后进入外壳并拉取数据；失败时显示服务端的错误。 */
    private fun signIn(step: () -> Ticket) {
        // loading is set on the caller's thread; step runs on IO.
        _ui.update { it.copy(loading = true, error = "") }
        io {
            // On success the state jumps to the first tab with no sub page, then reload fetches
            // the data.
            runCatching(step)
                .onSuccess { t -> _ui.update { it.copy(ticket = t, loading = false, tab = 0, sub = SubPage.NONE) }; reload() }
                .onFailure { e -> _ui.update { it.copy(loading = false, error = e.message ?: "登录失败") } }
        }
    }

    // ---------- 退出 ----------

    /** 退出登录：服务端注销、清除已存票据，回到登录屏（主题保留）。 */
    fun logout() {
        // The ticket is read before the state is reset below.
        val t = _ui.value.ticket
        io {
            // Failures are ignored, so the user is returned to the login screen even if the
            // server-side logout fails.
            runCatching { logoutAndClear(t) }
            // The fresh SessionUi drops the ticket and all data; only themePref and dark carry
            // over.
            _ui.update { SessionUi(ready = true, themePref = it.themePref, dark = it.dark) }
        }
    }

    // ---------- 外壳：主题、设备操作、注销、外链 ----------

    /** 主题偏好：跟随系统时按系统夜间模式取深浅。 */
    fun setThemePref(pref: ThemePref) {
        // Night mode is read once, when this is called; a later system change is not followed
        // here.
        val night = (getApplication<Application>().resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        _ui.update {
            it.copy(themePref = pref, dark = when (pref) { ThemePref.SYSTEM -> night; ThemePref.LIGHT -> false; ThemePref.DARK -> true })
        }
    }

    /** 深浅互换：偏好随之定为浅色或深色。 */
    fun toggleTheme() = setThemePref(if (_ui.value.dark) ThemePref.LIGHT else ThemePref.DARK)

    /** 注销账号：后端删除账号后清除已存票据，回到登录屏。 */
    fun doDeactivate() {
        val t = _ui.value.ticket ?: return
        io {
            // The stored ticket is cleared only when the backend reports success; on failure the
            // session stays.
            runCatching { api.deviceForm(t, "user/deactivate.json", emptyMap()) }
                .onSuccess {
                    store.clear()
                    _ui.update { SessionUi(ready = true, themePref = it.themePref, dark = it.dark, notice = "账号已注销") }
                }
                .onFailure { e -> toast(e.message ?: "注销失败") }
        }
    }

    fun powerOff(d: DeviceItem) = deviceAct(d, "client/poweroff", "关机已下发")

    fun rebootDevice(d: DeviceItem) = deviceAct(d, "client/reboot", "重启已下发")

    fun setDeviceAlias(d: DeviceItem, alias: String) = deviceAct(d, "client/set_alias", "名称已保存", mapOf("alias" to alias))

    /**
     * The notice includes the count: 3 gives 将在到期前 3 天提醒.
     */
    fun setRemindDays(d: DeviceItem, days: Int) =
        deviceAct(d, "client/remind_days", "将在到期前 $days 天提醒", mapOf("days" to days.toString()))

    /** 收回授权。 */
    fun revoke(d: DeviceItem) {
        val t = _ui.value.ticket ?: return
        io {
            runCatching { revokeDevice(t, d) }
                .onSuccess { toast("已收回授权"); reload() }
                .onFailure { e -> toast(e.message ?: "收回失败") }
        }
    }

    // 设备指令：id/sbid 同 DualCast；成功后提示并刷新列表。
    private fun deviceAct(d: DeviceItem, path: String, done: String, extra: Map<String, String> = emptyMap()) {
        // With no ticket the call does nothing and shows no notice.
        val t = _ui.value.ticket ?: return
        io {
            // extra is added after id and sbid, so it could replace them.
            runCatching { api.deviceForm(t, path, mapOf("id" to d.id.toString(), "sbid" to d.id.toString()) + extra) }
                .onSuccess { toast(done); reload() }
                .onFailure { e -> toast(e.message ?: "操作失败") }
        }
    }

    /** 客服：先确保会话已建立（浮窗由 RsApp 打开）。 */
    fun openCsChat() {
        val t = _ui.value.ticket ?: return
        // A false reply and an exception both show 客服暂不可用.
        io { if (!runCatching { api.csEnsure(t) }.getOrDefault(false)) toast("客服暂不可用") }
    }

    /** 交给系统浏览器打开。 */
    fun openUrl(url: String) {
        runCatching {
            // NEW_TASK is needed because the activity is started from the application context. A
            // failure, such as no app for the link, shows a notice.
            getApplication<Application>().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { toast("无法打开链接") }
    }

    /** 电脑版：在浏览器打开当前后端所在站点。 */
    fun openPcWeb() {
        // With no ticket nothing opens. Only the scheme and authority are kept, so a base's path
        // is dropped but its port stays.
        val u = Uri.parse(_ui.value.ticket?.apiBase ?: return)
        openUrl("${u.scheme}://${u.authority}/")
    }

    /** 运维端打开设备：同用户端投屏。 */
    fun openStaffDevice(d: DeviceItem) = openCast(d)

    // ---------- 头像 / 应用内更新 ----------

    /** 头像上传成功：记下新地址，外壳随之重绘。 */
    fun setAvatarUrl(url: String) = _ui.update { it.copy(flags = it.flags.copy(avatarUrl = url)) }

    /** 头像加载失败：重拉一次用户资料里的头像地址。 */
    fun refreshAvatar() {
        val t = _ui.value.ticket ?: return
        // A null result leaves the old flags in place.
        io { fetchUserFlags(t)?.let { f -> _ui.update { it.copy(flags = f) } } }
    }

    /** 立即更新：下载到 files/updates/，sha256 相符才经 FileProvider 交给系统安装器。 */
    fun startUpdate(ctx: Context) {
        // Without pending update info the call does nothing.
        val info = _ui.value.updateInfo ?: return
        _ui.update { it.copy(updateDownloading = true, updateProgress = 0f, updateError = "") }
        // The launch runs on the main dispatcher; only the download and the write switch to IO, so
        // startActivity runs on main.
        viewModelScope.launch {
            // The file is named after latestVersion, so a retry for the same version overwrites
            // it.
            val file = File(File(ctx.filesDir, "updates"), "rs-${info.latestVersion}.apk")
            val error = withContext(Dispatchers.IO) {
                runCatching {
                    // Progress values from the IO thread go straight into the state.
                    val bytes = api.download(info.url) { p -> _ui.update { it.copy(updateProgress = p) } }
                    // The digest becomes 64 lowercase hex characters; the comparison below ignores
                    // case.
                    val sum = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                    // On a mismatch nothing is written to disk, and the message becomes the error.
                    if (!sum.equals(info.sha256, ignoreCase = true)) return@runCatching "安装包校验失败，请重试"
                    file.parentFile?.mkdirs()
                    file.writeBytes(bytes)
                    ""
                }.getOrElse { e -> e.message ?: "下载失败" }
            }
            // An empty error means the file was written and checked.
            _ui.update { it.copy(updateDownloading = false, updateError = error) }
            if (error.isNotEmpty()) return@launch
            // A content uri with a read grant lets the installer read a file in the app's private
            // storage.
            val uri = FileProvider.getUriForFile(ctx, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }

    /** 以后再说：强制更新不可关闭。 */
    fun dismissUpdate() {
        // isForced != true also allows the dismiss when there is no info; a forced update stays.
        if (_ui.value.updateInfo?.isForced != true) _ui.update { it.copy(updateInfo = null) }
    }
}
