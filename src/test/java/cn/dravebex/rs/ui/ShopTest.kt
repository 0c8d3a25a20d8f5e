/*
 * Exercises buying, renewing, paying, redeeming, cards and orders end to end. Each test logs in
 * through the UI, taps through one screen, then checks both the screen and the Backend's maps of
 * orders, devices and codes. No request ever pays an order: a test sets an order's paid flag, and
 * the Backend fulfils it on the next request the app makes. failsOffline wraps a single tap in the
 * Backend's offline flag to show an action fails visibly and can then be retried.
 */
package cn.dravebex.rs.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.dravebex.rs.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13–J18: buying, renewing, paying, redeem codes, my cards and my orders, as `demo` against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ShopTest : AppTest() {
    /**
     * One day in milliseconds, for the expiry checks below.
     */
    private val day = 86_400_000L

    /**
     * True when no node's text contains the given text; substring matching lets gone("扫码支付") cover
     * both 微信扫码支付 and 支付宝扫码支付.
     */
    private fun gone(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    private fun login(user: String = "demo", pass: String = "demo123") {
        // A session remembered from an earlier test in this JVM is logged out first.
        rule.waitUntil(10_000) { !gone("记住登录") || !gone("首页") }
        if (gone("记住登录")) { tap("我的"); tap("退出登录") }
        loginAs(user, pass); waitForText("首页")
    }

    /** 我的 → 业务 → [entry]. */
    private fun biz(entry: String) {
        tap("我的"); waitForText("业务"); tap("业务"); waitForText(entry); tap(entry)
    }

    /**
     * The devices the Backend holds for demo; the seed gives two, 101 and 102.
     */
    private fun mine() = backend.devices.values.filter { it.owner == "demo" }

    /** With the backend unreachable, [button] shows the failure, then stands ready for another try. */
    private fun failsOffline(button: String) {
        backend.offline = true; tap(button)
        // The toast must begin with the text the client shows when the Backend drops the
        // connection right after the request.
        toastThat { it.orEmpty().startsWith("unexpected end of stream") }
        // Cleared before returning, so the caller's next tap of the same button reaches the
        // server.
        backend.offline = false
    }

    @Test fun j13_buyDevices_quoteQrThenPaidGoesHomeWithDevices() {
        login(); waitForText("云机 101")
        tap("购买"); waitForText("云机型号")
        // 安卓12 has a preset package: the version chips filter it; the preferred standard package is the 30-day one.
        waitForText("¥30 × 1")
        tap("预装版"); waitForText("¥35 × 1")
        // Under 预装版 only the preset package is left, so the ¥9.9 weekly one must not show.
        assertTrue(gone("¥9.9"))
        tap("安卓10"); waitForText("¥25 × 1")
        // 安卓10 has no preset package (only p4 and p5), so the 预装版 chip goes away.
        assertTrue(gone("预装版"))
        // Five pieces: the stand-in's quote gives 95 折.
        repeat(4) { tap("+") }
        // Five pieces get the Backend's 95 折: 25 × 0.95 = 23.75, and 23.75 × 5 = 118.75.
        waitForText("¥23.75 × 5"); waitForText("¥118.75")
        tap("微信支付"); tap("立即支付"); waitForText("微信扫码支付")
        // orders is a LinkedHashMap, so last() is the order this checkout just created.
        val order = backend.orders.values.last()
        assertEquals(listOf("buy", "p4", "5", "wepay", "false"),
            listOf(order.kind, order.product.id, "${order.nums}", order.payType, "${order.paid}"))
        // Until the order is paid, demo still has only the two seeded devices.
        assertEquals(2, mine().size)
        // Fulfilment happens on the app's next request, which is what the 支付成功 toast waits for.
        order.paid = true
        toast("支付成功")
        // Two seeded devices plus five bought.
        waitForText("云机 · 7 台")
        assertEquals(7, mine().size)
    }

    @Test fun j13_checkoutRefusedShowsServerMessage() {
        // The refusal comes from the Backend's checkout, so the test expects its message in the
        // toast.
        backend.accounts["demo"]!!.canBuyDevice = false
        login(); tap("购买"); waitForText("¥30 × 1")
        tap("立即支付"); toast("暂无购买权限")
        // No QR sheet opens when checkout is refused.
        assertTrue(gone("扫码支付"))
    }

    @Test fun j14_j18_buyCardsThenOrdersListsItUnpaid() {
        login(); biz("购买兑换卡"); waitForText("买卡后再到兑换开卡。")
        waitForText("¥30 × 1"); tap("立即支付"); waitForText("支付宝扫码支付")
        val order = backend.orders.values.last()
        // cps is the Backend's kind for a card purchase, here one card.
        assertEquals(listOf("cps", "1", "false"), listOf(order.kind, "${order.nums}", "${order.paid}"))
        tap("取消"); tap("‹"); biz("我的订单")
        // The row reads the product name and ×count, with 待支付 because nothing marked the order
        // paid.
        waitForText("安卓12 月卡 ×1 · 待支付")
        waitForText("订单号 ${order.id}")
    }

    @Test fun j18_ordersShowPaidState() {
        // This account has the seeded, already paid order of two 安卓12 月卡.
        login("13900000011", "pass11"); biz("我的订单")
        waitForText("安卓12 月卡 ×2 · 已支付")
    }

    @Test fun j15_renewFromShellPicksDevicesThenUnpaidRenewalOrder() {
        login(); tap("云机"); waitForText("云机 · 2 台")
        tap("续费"); waitForText("续费云机")
        waitForText("已选 1 台")  // 云机 102 runs out within 7 days: the list starts with it picked
        // Picking #101 joins it to 102, which was picked at the start.
        waitForText("#101"); tap("#101"); waitForText("已选 2 台"); waitForText("2 台 · ")
        tap("微信"); tap("立即支付"); waitForText("微信扫码支付")
        val order = backend.orders.values.last()
        assertEquals(listOf("renew", "2", "wepay", "false"), listOf(order.kind, "${order.nums}", order.payType, "${order.paid}"))
        // A renewal order carries the picked device ids, and its count is their number.
        assertEquals(setOf(101, 102), order.sbids.toSet())
    }

    @Test fun j16_redeemNewDevicesThenRenewOneCodePerDevice() {
        login(); tap("兑换"); waitForText("还没有填写兑换码？")
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("BAD-1")
        // BAD-1 is not among the Backend's codes, so the server names it in the refusal.
        tap("兑换"); toast("兑换码无效或已使用：BAD-1")
        // These are the two seeded unowned 30-day codes, one repeated with mixed separators. 已识别 2
        // 张 and the later count of 4 devices (2 + 2) show the repeat is counted once.
        field.performTextReplacement("RS-0030-1001 RS-0030-1002, RS-0030-1001")
        waitForText("已识别 2 张"); failsOffline("兑换"); tap("兑换"); toast("兑换成功")
        assertEquals(4, mine().size)
        // Renewal: codes must equal the picked devices.
        val (a, b) = backend.issueCards("demo", 2, days = 10)
        tap("续费"); waitForText("#101")
        field.performTextInput(a)
        tap("云机 101"); tap("云机 102")
        // One code for two devices: the screen flags the mismatch before any request.
        waitForText("已选 2 台 · 码 1 张（须相等）")
        field.performTextReplacement("$a $b")
        waitForText("已选 2 台 · 码 2 张")
        val before = backend.devices[101]!!.expireMs
        tap("确认续费"); toast("续费成功")
        // Renewal adds to the later of the expiry and now, so 101 gains at least 10 days; a minute
        // of slack is allowed.
        assertTrue(backend.devices[101]!!.expireMs >= before + 10 * day - 60_000)
        // State 2 marks a used code.
        assertEquals(2, backend.codes.values.count { it.code in setOf(a, b) && it.state == 2 })
    }

    @Test fun j17_cardsListCopyRenewAndOpenNew() {
        login(); biz("我的卡密")
        // demo owns the seeded unused 7-day card RS-0007-1004 and a used 30-day card; the list
        // shows the code split into groups.
        waitForText("RS-0 007- 1004"); waitForText("未使用"); waitForText("已使用")
        // Only the unused card is copied.
        tap("复制全部"); toast("已复制 1 张")
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        // The clipboard gets the code without the display spacing.
        assertEquals("RS-0007-1004", clip!!.primaryClip!!.getItemAt(0).text.toString())
        // Renew 云机 101 with the unused card.
        val before = backend.devices[101]!!.expireMs
        rule.onNodeWithText("续费").performClick(); waitForText("续费到哪台云机")
        // The row shows device id, name and catalogue.
        tap("#101  云机 101  常用"); failsOffline("确认续费"); tap("确认续费"); toast("续费成功")
        // The card used is the 7-day one.
        assertTrue(backend.devices[101]!!.expireMs >= before + 7 * day - 60_000)
        // 开新机 goes away once no unused card is left.
        rule.waitUntil(10_000) { gone("开新机") }
        // A new card opens a new device.
        val code = backend.issueCards("demo", 1).single()
        tap("‹"); biz("我的卡密"); waitForText("开新机")
        failsOffline("开新机"); tap("开新机"); toast("已开新机")
        assertEquals(3, mine().size)
        // Opening a device uses up the card.
        assertEquals(2, backend.codes[code]!!.state)
    }
}
