package cn.dravebex.rs.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.dravebex.rs.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J12: the apps panel of 云机 101 (`demo`), opened from the 云机 tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppPickTest : AppTest() {
    private val d101 get() = backend.devices[101]!!

    /** Nodes showing exactly [text] (the manual-entry hint "如 com.tencent.mm" does not count as a bundle). */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /** 应用 on the first device; waits until its apps are listed and every row's icon (not the 应 glyph) is in. */
    private fun openPanel() {
        rule.onAllNodesWithText("应用")[0].performScrollTo().performClick()
        waitForText("启动应用")
        rule.waitUntil(10_000) { count("com.tencent.mm") == 1 }
        rule.waitUntil(10_000) { count("应") == 0 }
    }

    /** After an action the panel closes itself. */
    private fun closed() = rule.waitUntil(10_000) { count("启动应用") + count("卸载应用") == 0 }

    @Test fun j12_listRunAndUninstall() {
        loginAs("demo", "demo123"); waitForText("首页")
        rule.onNodeWithText("云机").performClick(); waitForText("云机 · 2 台")
        openPanel()
        // Run mode lists the visible apps only (云机助手 is hidden).
        assertEquals(listOf(1, 1, 1, 0), listOf("微信", "抖音", "设置", "云机助手").map(::count))
        rule.onNodeWithText("微信").performClick()
        toast("已下发启动：微信"); closed()
        assertEquals(listOf("com.tencent.mm"), d101.runs)

        openPanel()
        rule.onNodeWithText("卸载").performClick(); waitForText("卸载应用")
        // Uninstall mode leaves out what can't be uninstalled (设置).
        assertEquals(listOf(1, 1, 0), listOf("微信", "抖音", "设置").map(::count))
        rule.onNodeWithText("抖音").performClick()
        toast("已下发卸载：抖音"); closed()
        assertTrue(d101.apps.none { it.bundle == "com.ss.android.ugc.aweme" })
        openPanel()
        assertEquals(listOf(1, 0, 1), listOf("微信", "抖音", "设置").map(::count))
    }
}
