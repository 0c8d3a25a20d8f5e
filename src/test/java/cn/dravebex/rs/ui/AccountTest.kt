package cn.dravebex.rs.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import cn.dravebex.rs.AppTest
import cn.dravebex.rs.session.SessionViewModel
import cn.dravebex.rs.stubs.Backend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J19: the account page (nickname, password by old password or SMS, phone) and the avatar, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    private val tel = "13800000001"
    private val demo get() = backend.accounts["demo"]!!

    /** Types [value] into the form field whose hint is [hint]. */
    private fun type(hint: String, value: String) =
        rule.onNode(hasSetTextAction() and hasAnyDescendant(hasText(hint)), useUnmergedTree = true).performTextInput(value)

    private fun login(pass: String) {
        waitForText("记住登录")
        val f = rule.onAllNodes(hasSetTextAction())
        f[0].performTextClearance(); f[0].performTextInput("demo")
        f[1].performTextClearance(); f[1].performTextInput(pass)
        tap("登录")
    }

    private fun openAccount(entry: String) {
        waitForText("首页"); tap("我的"); tap("账号与安全")
        waitForText(maskPhone(demo.mobile))  // the profile is in: the SMS steps send to the bound number
        tap(entry)
    }

    @Test
    fun j19NicknameAndAvatar() {
        login("demo123"); openAccount("修改昵称")
        rule.onNode(hasSetTextAction()).performTextReplacement("小驼")
        tap("保存"); toast("昵称已保存")
        assertEquals("小驼", demo.nickname)
        tap("‹"); waitForText("昵称、密码、手机号、头像"); waitForText("小驼")  // back on 我的, the refreshed profile shows it

        // The photo picker hands back an image; the stand-in stores it and the avatar draws it in place of 「我」.
        val png = File(rule.activity.cacheDir, "pick.png").apply { writeBytes(Backend.png(300, 200, 0x3366cc)) }
        tap("我")
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        rule.waitUntil(10_000) { demo.avatar != null }
        val vm = ViewModelProvider(rule.activity)[SessionViewModel::class.java]
        rule.waitUntil(10_000) { vm.ui.value.flags.avatarUrl.contains("user/avatar/demo.jpg") }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("我")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun j19PasswordByOldPasswordWithRefusals() {
        login("demo123"); openAccount("修改密码")
        type("当前密码", "demo123"); type("至少 4 位", "ab"); type("再输入一次", "ab")
        tap("修改并重新登录"); toast("新密码至少 4 位")
        val f = rule.onAllNodes(hasSetTextAction())
        f[1].performTextReplacement("newpass1"); f[2].performTextReplacement("newpass2")
        tap("修改并重新登录"); toast("两次新密码不一致")
        f[2].performTextReplacement("newpass1")
        tap("修改并重新登录"); toast("密码已修改，请重新登录")
        login("demo123"); waitForText("账号或密码错误")  // logged out; the old password no longer works
        login("newpass1"); waitForText("首页")
    }

    @Test
    fun j19PasswordBySmsThenPhoneByNewCodeAndOldPassword() {
        login("demo123"); openAccount("修改密码")
        tap("没有旧密码，用短信验证"); type("至少 4 位", "smspass"); type("再输入一次", "smspass")
        type("6 位验证码", "123456")
        tap("修改并重新登录"); toast("请先获取验证码")  // a typed code is refused until one was sent
        tap("获取验证码"); toast("验证码已发送")
        rule.onNode(hasSetTextAction() and hasText("123456")).performTextReplacement(backend.lastSms(tel, "login")!!)
        tap("修改并重新登录"); toast("密码已修改，请重新登录")
        assertEquals("smspass", demo.password)

        login("smspass"); openAccount("更换手机号")
        type("11 位手机号", "13800000099"); tap("获取验证码"); toast("验证码已发送")
        type("6 位验证码", backend.lastSms("13800000099", "mobile")!!); type("当前登录密码", "smspass")
        tap("更换"); toast("手机号已更换")
        assertEquals("13800000099", demo.mobile)
        assertTrue(rule.onAllNodes(hasText("修改昵称")).fetchSemanticsNodes().isNotEmpty())  // back on the hub
    }
}
