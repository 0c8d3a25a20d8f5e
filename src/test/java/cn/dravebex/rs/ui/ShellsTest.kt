package cn.dravebex.rs.ui

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cn.dravebex.rs.AppTest
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.cast.CastActivity
import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.ThemePref
import cn.dravebex.rs.session.SessionViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** J6, J8, J9, J11, J21, J24: the user shell's tabs, the staff shell and the business / channel menus, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ShellsTest : AppTest() {
    private val vm get() = ViewModelProvider(rule.activity)[SessionViewModel::class.java]

    private fun gone(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    private fun exact(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun login(user: String = "demo", pass: String = "demo123") { loginAs(user, pass); waitForText("首页") }

    @Test
    fun j6TabsListDevicesWithExpiryAndThumbnails() {
        login()
        waitForText("云机 101"); waitForText("云机 102")
        waitForText("还剩 3 天")  // device 102 expires in 3 days: its card says so
        rule.waitUntil(10_000) { vm.api.peekThumb(101) != null }  // the thumbnail came from the stand-in
        tap("云机"); waitForText("云机 · 2 台")
        val d101 = vm.ui.value.devices.first { it.id == 101 }
        assertTrue(Regex("\\d{4}-\\d{2}-\\d{2}").matches(expireLabel(d101.expire)))
        waitForText(expireLabel(d101.expire))
        backend.devices[101]!!.alias = "办公机"
        rule.waitUntil(10_000) { backend.devices[101]!!.thumbs >= 2 }  // the 云机 tab's own first fetch
        val thumbs = backend.devices[101]!!.thumbs
        tap("刷新"); waitForText("办公机")
        rule.waitUntil(10_000) { backend.devices[101]!!.thumbs > thumbs }  // 刷新 fetches the thumbnail again
    }

    @Test
    fun j8ThemeChoicesSwitchPalettes() {
        login(); tap("我的"); waitForText("主题")
        tap("深色"); rule.waitUntil(5_000) { vm.ui.value.dark }
        assertEquals(ThemePref.DARK, vm.ui.value.themePref)
        tap("浅色"); rule.waitUntil(5_000) { !vm.ui.value.dark }
        tap("切换"); rule.waitUntil(5_000) { vm.ui.value.dark }
        assertEquals(ThemePref.DARK, vm.ui.value.themePref)
        tap("跟随系统"); rule.waitUntil(5_000) { !vm.ui.value.dark }  // Robolectric's system is not in night mode
        assertEquals(ThemePref.SYSTEM, vm.ui.value.themePref)
    }

    @Test
    fun j9LogOutThenDeactivateRemovesAccount() {
        login(); tap("我的"); tap("退出登录")
        waitForText("记住登录")
        assertFalse(backend.tokens.containsValue("demo"))
        login(); tap("我的"); tap("注销账号"); tap("确定注销")
        waitForText("记住登录")
        assertNull(backend.accounts["demo"])
        assertTrue(backend.devices.values.none { it.owner == "demo" })
    }

    @Test
    fun j11DeviceActionsChangeStandInState() {
        val d = backend.devices[101]!!
        d.authTo = "agent"; d.authUntilMs = System.currentTimeMillis() + 3_600_000L
        login(); tap("云机"); waitForText("云机 · 2 台")
        tap("关机"); toast("关机已下发"); assertFalse(d.powered)
        tap("重启"); toast("重启已下发"); assertEquals(1, d.reboots); assertTrue(d.powered)
        tap("收回"); toast("已收回授权"); assertTrue(d.revoked); assertNull(d.authTo)
        tap("收回"); toast("该设备没有授权")  // the server's refusal is shown
        tap("改名"); rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("办公机"); tap("保存")
        toast("名称已保存"); assertEquals("办公机", d.alias); waitForText("办公机")
        tap("提醒"); tap("提前 7 天"); toast("将在到期前 7 天提醒"); assertEquals(7, d.remindDays)
    }

    /** Authorise then move through the sheet: the stand-in records each, the link goes to the clipboard and is new each time. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")  // a phone's height: the sheet's buttons sit below Robolectric's default 470dp
    fun j11ShareSheetAuthorisesMovesAndCopiesLink() {
        login(); tap("云机"); waitForText("云机 · 2 台")
        tap("授权"); waitForText("授权给他人")
        val id = vm.ui.value.shareDevice!!.id
        val check = hasClickAction() and hasAnySibling(hasText("我已阅读并同意"))
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("agent")
        tap("确认"); waitForText("请先阅读并同意协议")  // the agreement gate holds
        rule.onAllNodes(check, useUnmergedTree = true)[0].performClick(); tap("确认")
        toast("已授权，链接已复制")
        assertEquals("agent", backend.devices[id]!!.authTo)
        val first = clip(); assertTrue(first, first.contains("/share?c="))

        tap("移机"); waitForText("移机转让")
        val moved = vm.ui.value.shareDevice!!.id
        val to = rule.onAllNodes(hasSetTextAction())[0]
        to.performTextInput("nobody")
        rule.onAllNodes(check, useUnmergedTree = true)[0].performClick(); tap("确认")
        toast("接收人未注册")  // the server's refusal is shown and the sheet stays open
        to.performTextReplacement("agent"); tap("确认")
        toast("已移机，链接已复制")
        assertEquals("agent", backend.devices[moved]!!.owner)
        assertNotEquals(first, clip())
        waitForText("云机 · 1 台")

        tap("授权"); tap("《示例平台用户协议》"); waitForText("示例应用用户服务协议")  // the sheet's terms link
    }

    /** An agent sees the stand-in's downline, report figures and VIP figures (downline: 2 users, one paid ¥60 order). */
    @Test
    fun j21AgentUsersReportAndVipFigures() {
        login("agent", "agent123")
        fun channel(entry: String) { tap("我的"); waitForText("渠道"); tap("渠道"); waitForText(entry); tap(entry) }
        channel("我的用户"); waitForText("共 2 人"); waitForText("13900000012"); waitForText("深度 2")
        tap("‹"); channel("统计报表"); exact("60")
        tap("‹"); channel("邀请积分"); waitForText("邀请码 ${backend.accounts["agent"]!!.inviteCode}")
        exact("6")  // commission: 10% of the direct invitee's ¥60
    }

    /** A staff ticket gets the staff shell: every device, refresh, the PC web page and casting a device. */
    @Test
    fun j24StaffTicketShowsStaffShell() {
        waitForText("记住登录")
        rule.runOnUiThread { vm.login(Role.STAFF, RsApi.defaultBase(Role.STAFF), "ops", "ops123", true, false) }
        waitForText("运维端"); waitForText("设备 · 3 台")
        backend.devices[201]!!.alias = "代理机"; tap("刷新"); waitForText("代理机")
        tap("电脑版")
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        val web = generateSequence { app.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertTrue(web.dataString!!.startsWith("http://127.0.0.1:"))
        tap("云机 101")
        rule.waitUntil(10_000) {
            generateSequence { shadowOf(rule.activity).nextStartedActivityForResult }.any { it.intent.component?.className == CastActivity::class.java.name }
        }
    }
}
