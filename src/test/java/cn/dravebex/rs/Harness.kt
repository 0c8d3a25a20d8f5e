package cn.dravebex.rs

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import cn.dravebex.rs.stubs.Backend
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Shared test harness: the backend stand-in ([Backend], `stubs/`) on a free loopback port, the `rs.backend`
 * setting pointed at it, and helpers to start [MainActivity] and log in.
 *
 * Use: `@RunWith(RobolectricTestRunner::class) class MyTest : AppTest() { … }` — then [rule] is the Compose rule
 * on MainActivity (started AFTER the backend is up and the setting set) and [backend] the stand-in's state, fresh
 * for each test (`Harness.backend.reset()` re-seeds it). Without MainActivity: `@get:Rule val b = BackendRule()`.
 *
 * Seeded accounts (username / password / phone):
 *  - `demo` / `demo123` / 13800000001, nick 演示用户: devices 101 (40 days left, 常用) and 102 (3 days left, 游戏);
 *    cards RS-0007-1004 (unused, 7 days) and RS-0030-1005 (used).
 *  - `agent` / `agent123` / 13800000002, agent (isAgent): device 201; downline 13900000011 (pass11, depth 1, one
 *    paid order of ¥60) and 13900000012 (pass12, depth 2).
 *  - staff `ops` / `ops123` (admin login, [cn.dravebex.rs.api.RsApi.loginStaff]; sees every device).
 *  - unowned redeem codes RS-0030-1001, RS-0030-1002 (30 days), RS-0007-1003 (7 days); `backend.issueCards(user, n)`
 *    issues more to a user.
 *  - products p1–p3 in 安卓12 (p3 is 预装), p4–p5 in 安卓10; 5+ pieces 95 折, 10+ 9 折. Notices n1–n3.
 *  - update on offer = the app's own 0.1.5 (7): no dialog; `backend.update = Backend.Update("0.2.0", 8)` offers one
 *    (`minCode = 8` forces it); the file's sha256 is computed (`Update(…, file = …, sha256 = …)` overrides either).
 * State to read or touch (all public on [Backend]): `lastSms(phone, purpose)` ("login"/"register"/"forget"/"mobile"),
 * `accounts[name]` (password, nickname, mobile, avatar, isAgent, canBuyDevice, canBuyCode), `devices[id]` (owner,
 * alias, expireMs, remindDays, powered, reboots, privacy, authTo, revoked, thumbs, apps, runs, commands), `orders` (mark one paid:
 * `orders[id]!!.paid = true` — only tests do this), `codes`, `notices`, `cs` + `staffReply(user, text)`, `tokens`,
 * `offline = true` (every backend request fails as a network failure until the next test).
 * The cloud phone ([cn.dravebex.rs.stubs.CloudPhone]) answers `/phone/<id>/ws` on the same server.
 */
object Harness {
    private val server by lazy { MockWebServer().apply { dispatcher = backend; start(java.net.InetAddress.getByName("127.0.0.1"), 0) } }

    /** The stand-in's state, one per JVM (per Robolectric sandbox), re-seeded before each test. */
    val backend = Backend()

    /** Starts the server if needed, re-seeds its state and points the app's setting at it. */
    fun start(): Backend {
        backend.reset()
        System.setProperty("rs.backend", "127.0.0.1:${server.port}")
        return backend
    }

    /** Types [user] and [password] into the password login form and logs in; waits until the login screen is gone. */
    fun loginAs(rule: ComposeTestRule, user: String, password: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(user)
        fields[1].performTextInput(password)
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("记住登录")).fetchSemanticsNodes().isEmpty() }
    }

    /** Waits (up to [ms]) until [text] is on screen (substring match). */
    fun waitForText(rule: ComposeTestRule, text: String, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}

/** Starts the backend stand-in before the test (outermost in a RuleChain). */
class BackendRule : ExternalResource() {
    override fun before() {
        Harness.start()
        // androidx keeps the first Application in a static factory, and Robolectric makes a new one per test: without
        // this, later tests' view models read the first test's preferences (its stored ticket).
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** Base class of the app tests: the backend, then MainActivity under a Compose rule. */
abstract class AppTest {
    val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> = createAndroidComposeRule<MainActivity>()

    val backend: Backend get() = Harness.backend

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(BackendRule()).around(rule)

    fun loginAs(user: String, password: String) = Harness.loginAs(rule, user, password)

    fun waitForText(text: String, ms: Long = 10_000) = Harness.waitForText(rule, text, ms)

    /** Taps the first node showing exactly [text], scrolled into view when it sits in a scrolling list. */
    open fun tap(text: String) {
        val n = rule.onAllNodesWithText(text)[0]
        runCatching { n.performScrollTo() }
        n.performClick()
    }

    /** Waits until the latest Toast reads [text]. */
    fun toast(text: String) = toastThat { it == text }

    /** Waits until the latest Toast passes [match]; the app posts some to the main looper, which Robolectric runs only when asked. */
    fun toastThat(match: (String?) -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); match(ShadowToast.getTextOfLatestToast()) }

    /** The clipboard's text. */
    fun clip(): String = (ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
}
