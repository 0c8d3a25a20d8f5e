package cn.dravebex.rs.session

import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.NoticeItem
import cn.dravebex.rs.model.SubPage
import cn.dravebex.rs.model.ThemePref
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags
import cn.dravebex.rs.update.UpdateInfo

/** 会话/控制器面向界面的单一状态。 */
data class SessionUi(
    val ready: Boolean = false,
    val ticket: Ticket? = null,
    val devices: List<DeviceItem> = emptyList(),
    val notices: List<NoticeItem> = emptyList(),   // 公告列表
    val inviteCode: String = "",
    val staffDenied: Boolean = false,
    val casting: DeviceItem? = null,
    val tab: Int = 0,
    val themePref: ThemePref = ThemePref.SYSTEM,
    val dark: Boolean = true,
    val sub: SubPage = SubPage.NONE,
    val legalPrivacy: Boolean = false,         // false=条款 true=隐私
    val shareKind: String = "",
    val shareDevice: DeviceItem? = null,       // 分享的设备
    val loading: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val smsStub: String = "",
    val smsUuid: String = "",
    val flags: UserFlags = UserFlags(),        // 灰度开关
    val thumbEpoch: Int = 0,                   // 缩略图纪元
    // 应用内自更新：null=无可更新；非 null=发现新版
    val updateInfo: UpdateInfo? = null,
    val updateDownloading: Boolean = false,
    val updateProgress: Float = 0f,            // 0..1
    val updateError: String = "",
    // 本次会话内续费到期流首屏已见过的 id（去重）
    val renewInitialIds: Set<Int> = emptySet(),
)
