/*
 * Tests the start-up update flow by changing the version the Backend offers and relaunching
 * MainActivity, so its check runs again. Each test then checks the dialog, the view model's update
 * fields, the file saved under filesDir and any started intent. relaunch must run first in each
 * test that reads vm, since it sets main.
 */
package cn.dravebex.rs.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import cn.dravebex.rs.AppTest
import cn.dravebex.rs.MainActivity
import cn.dravebex.rs.session.SessionViewModel
import cn.dravebex.rs.stubs.Backend
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J23: the start-up update check, the dialog, the download with its sha256 check and the hand-over to the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    /**
     * Set inside relaunch to the newly launched activity; vm reads through it.
     */
    private lateinit var main: MainActivity
    private val vm get() = ViewModelProvider(main)[SessionViewModel::class.java]

    /**
     * Exact match, unlike the substring match in the other tests.
     */
    private fun gone(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    /** Offers [u] on the stand-in and starts the app afresh, so that its start-up check asks again. */
    private fun relaunch(u: Backend.Update, body: () -> Unit) {
        backend.update = u
        // The rule's activity is closed first, so the start-up check that runs is the new
        // activity's.
        rule.activityRule.scenario.close()
        // use closes the new scenario once body has run.
        ActivityScenario.launch(MainActivity::class.java).use { sc -> sc.onActivity { main = it }; body() }
    }

    @Test
    fun j23NoDialogWhenCurrentLaterDismissesNewer() {
        waitForText("记住登录")
        // The default offer is version code 7; has_update is true only when the sent code is below
        // it.
        assertTrue(gone("发现新版本"))  // the stand-in offers the app's own 0.1.5
        // Code 8 is above 7, so an update is offered; minCode 0 means it is not forced.
        relaunch(Backend.Update("0.2.0", 8, notes = "修复投屏卡顿")) {
            waitForText("发现新版本"); waitForText("修复投屏卡顿")
            // The skip label reads clearly on the dialog's dark surface.
            val layout = mutableListOf<TextLayoutResult>()
            rule.onNodeWithText("以后再说", useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            // 4.5 is the WCAG AA contrast ratio for normal text, measured against the dialog's
            // dark surface.
            assertTrue(ColorUtils.calculateContrast(layout.single().layoutInput.style.color.toArgb(), 0xFF1E1A16.toInt()) >= 4.5)
            rule.onNodeWithText("以后再说").performClick()
            rule.waitUntil(5_000) { gone("发现新版本") }
            // Skipping clears the pending update from the view model.
            assertNull(vm.ui.value.updateInfo)
        }
    }

    @Test
    fun j23UpdateDownloadsChecksAndStartsInstaller() {
        relaunch(Backend.Update("0.2.0", 8)) {
            waitForText("立即更新"); rule.onNodeWithText("立即更新").performClick()
            // The view model resumes on the main looper after the download; Robolectric runs it when asked.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(main).peekNextStartedActivity() != null }
            // Progress must reach 1 once the whole file has arrived.
            assertEquals(1f, vm.ui.value.updateProgress)
            val install = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://cn.dravebex.rs.fileprovider/updates/rs-0.2.0.apk", install.dataString)
            // The installer can only read the content URI if this read grant is set.
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The saved file must be byte-for-byte what the Backend served.
            assertArrayEquals(backend.update.file, File(main.filesDir, "updates/rs-0.2.0.apk").readBytes())
        }
    }

    @Test
    fun j23ForcedCannotBeDismissedAndWrongSha256InstallsNothing() {
        // minCode 8 is above the app's 7, so the update is forced.
        relaunch(Backend.Update("0.2.0", 8, minCode = 8)) {
            waitForText("需要更新客户端")
            // A forced update offers no way to skip.
            assertTrue(gone("以后再说"))
            vm.dismissUpdate()
            // Dismissing a forced update leaves it in place.
            assertNotNull(vm.ui.value.updateInfo)
            // sha256 was computed when this Update was built, so changing the array alters what is
            // served but not the announced hash.
            backend.update.file[0] = 'X'.code.toByte()  // the served file no longer matches the announced sha256
            rule.onNodeWithText("立即更新").performClick()
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.ui.value.updateError.isNotEmpty() }
            waitForText("安装包校验失败，请重试")
            assertNull(shadowOf(main).nextStartedActivity)
            // A file that fails the check is not kept.
            assertTrue(!File(main.filesDir, "updates/rs-0.2.0.apk").exists())
        }
    }
}
