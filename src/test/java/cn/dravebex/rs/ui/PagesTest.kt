/*
 * Drives the app under Robolectric through the login screen's legal texts, the notice list and the
 * invite page. Each step waits for text before the next tap, then checks the screen, the clipboard
 * or the Backend's in-memory state.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.AppTest
import cn.dravebex.rs.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J5, J7, J20: legal texts, notices and invite, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PagesTest : AppTest() {
    private fun login(user: String = "demo", pass: String = "demo123") { loginAs(user, pass); waitForText("首页") }

    @Test
    fun j5TermsAndPrivacyOpenFromLoginAndClose() {
        waitForText("《用户协议》")
        tap("《用户协议》"); waitForText("示例应用用户服务协议"); waitForText("一、服务是什么")
        tap("返回"); waitForText("记住登录")
        tap("《隐私政策》"); waitForText("示例应用隐私保护政策")
        tap("返回"); waitForText("记住登录")
    }

    @Test
    fun j7NoticesListExpandAndRefresh() {
        login(); tap("通知"); waitForText("平台维护通知"); waitForText("新机型上线")
        tap("平台维护通知"); waitForText("例行维护")  // expanded: the body shows
        // The notice is added after the list has loaded, so only the 刷新 tap can bring 春节安排 on
        // screen.
        backend.notices += Backend.Notice("n4", "春节安排", "春节期间客服值班。", "2026-12-16", "运营团队", false)
        tap("刷新"); waitForText("春节安排")
    }

    @Test
    fun j20InviteCodeLinkAndCopy() {
        login(); tap("我的"); tap("邀请好友"); waitForText("我的邀请码")
        // The Backend derives the code from the username as "I" plus its last six letters in upper
        // case: "demo" gives IDEMO.
        val code = backend.accounts["demo"]!!.inviteCode
        waitForText(code)
        tap("复制邀请码"); toast("邀请码已复制"); assertEquals(code, clip())
        // Only the end of the link is checked, which must carry the same code as the one copied
        // above.
        tap("复制邀请链接"); toast("邀请链接已复制"); assertTrue(clip().endsWith("/login?c=$code"))
    }
}
