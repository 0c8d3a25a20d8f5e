package cn.dravebex.rs.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.dravebex.rs.AppTest
import cn.dravebex.rs.MainActivity
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.cast.CastActivity
import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.ThemePref
import cn.dravebex.rs.session.SessionViewModel
import cn.dravebex.rs.session.TicketStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J6, J8, J9, J11, J21, J24: the user shell's tabs, the staff shell and the business / channel menus, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ShellsTest : AppTest() {
    private val vm get() = ViewModelProvider(rule.activity)[SessionViewModel::class.java]

    /** Taps the first node showing exactly [text], scrolled into view when it sits in a scrolling list. */
    private fun tap(text: String) {
        val n = rule.onAllNodesWithText(text)[0]
        runCatching { n.performScrollTo() }
        n.performClick()
    }

    private fun gone(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    private fun toast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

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
        tap("刷新"); waitForText("办公机")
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

}
