/*
 * Drives password login, SMS login, registration and password reset through MainActivity's Compose
 * screens, using AppTest's rule and test backend. Before each test, LoginFlow waits for the login
 * screen. It then supplies shared helpers: fill types values into the editable fields by position,
 * tap clicks the single node with a text, and smsCode asks for a code and reads it back from the
 * backend. Each concrete class holds one test under its own Robolectric runner.
 */
package cn.dravebex.rs.session

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cn.dravebex.rs.AppTest
import cn.dravebex.rs.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1–J4 through the login screen, against the backend stand-in; SMS codes are read from the stand-in. */
abstract class LoginFlow : AppTest() {
    protected val demoTel = "13800000001"

    @Before
    fun loginScreenShown() = waitForText("记住登录", 30_000)

    /** Types [values] into the form's fields, in order, after clearing them. */
    protected fun fill(vararg values: String) {
        // Switching mode recomposes the form, so this waits until there are at least as many
        // editable fields as values.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= values.size }
        val fields = rule.onAllNodes(hasSetTextAction())
        // Screen order decides which value lands where. Clearing first lets a repeated fill
        // replace earlier input.
        values.forEachIndexed { i, v -> fields[i].performTextClearance(); fields[i].performTextInput(v) }
    }

    /** Taps the one node showing [text]. */
    override fun tap(text: String) { rule.onNodeWithText(text).performClick() }

    /**
     * The 记住登录 text only appears on the login screen, so its presence marks that screen.
     */
    protected fun onLogin() = rule.onAllNodes(hasText("记住登录")).fetchSemanticsNodes().isNotEmpty()

    /** Asks for a code of [purpose] for [tel] and returns the one the stand-in sent. */
    protected fun smsCode(tel: String, purpose: String): String {
        tap("获取验证码")
        // The sent toast must appear before the backend's last code is read. The !! fails the test
        // if no code was recorded.
        toast("验证码已发送")
        return backend.lastSms(tel, purpose)!!
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginTest : LoginFlow() {
    @Test
    fun j1PasswordLoginShowsOwnDevicesAndSurvivesRelaunch() {
        fill("demo", "wrong")
        tap("登录")
        waitForText("账号或密码错误")
        // A wrong password leaves the app on the login screen.
        assertTrue(onLogin())

        fill("demo", "demo123")
        tap("登录")
        waitForText("云机 101")
        waitForText("云机 102")
        // Device 201 belongs to another account and must not be listed for demo.
        assertTrue(rule.onAllNodes(hasText("云机 201")).fetchSemanticsNodes().isEmpty())

        // A new activity (and a new view model) restores the stored session without logging in again.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("云机 101")
            assertTrue(!onLogin())
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class SmsLoginTest : LoginFlow() {
    @Test
    fun j2SmsLoginRefusesWrongCode() {
        tap("短信登录")
        fill(demoTel)
        val code = smsCode(demoTel, "login")
        // Picks a wrong code that can never equal the real one.
        fill(demoTel, if (code == "000000") "111111" else "000000")
        tap("登录")
        waitForText("验证码错误")
        fill(demoTel, code)
        tap("登录")
        waitForText("云机 101")
    }
}

@RunWith(RobolectricTestRunner::class)
class RegisterTest : LoginFlow() {
    @Test
    fun j3RegisterLogsInAsNewUser() {
        val tel = "13700000009"
        tap("注册")
        fill(tel)
        val code = smsCode(tel, "register")
        fill(tel, code, "pass99", "新来的")
        tap("注册")
        // Registration counts as done once neither the login marker nor any 注册 text is left.
        rule.waitUntil(10_000) { !onLogin() && rule.onAllNodes(hasText("注册")).fetchSemanticsNodes().isEmpty() }
        val acc = backend.accounts[tel]!!
        assertEquals("新来的", acc.nickname)
        // The new number appears among the backend's token values, so the new user holds a token.
        assertTrue(tel in backend.tokens.values)
    }
}

@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest : LoginFlow() {
    @Test
    fun j4ResetPasswordReplacesTheOldOne() {
        tap("找回密码")
        fill(demoTel)
        val code = smsCode(demoTel, "forget")
        fill(demoTel, code, "fresh88")
        tap("重置")
        toast("密码已重置，请登录")
        tap("返回登录")
        fill("demo", "demo123")
        tap("登录")
        // After the reset, the old password is refused.
        waitForText("账号或密码错误")
        fill("demo", "fresh88")
        tap("登录")
        waitForText("云机 101")
    }
}
