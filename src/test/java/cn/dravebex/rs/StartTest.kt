package cn.dravebex.rs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README: `mvn -q test -Dtest=StartTest`): starts the backend stand-in, starts [MainActivity]
 * under Robolectric and prints what the screen shows, the text of the Compose tree. It is also the start test: a
 * fresh install opens on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startShowsLoginScreen() {
        waitForText("记住登录")
        val text = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println(text.joinToString("\n", "---- MainActivity ----\n", "\n----------------------"))
        assertTrue(text.containsAll(listOf("用户名/手机号", "密码", "登录", "短信登录", "找回密码", "注册", "《用户协议》", "《隐私政策》")))
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
}
