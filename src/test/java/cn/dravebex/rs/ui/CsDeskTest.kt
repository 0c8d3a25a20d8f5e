/*
 * Tests the support desk reached from the home page against the test backend. The scenarios cover
 * sending a message, picking up a staff reply by polling, uploading a picked document or a
 * clipboard image, viewing the image and saving it to Downloads, and a failed send. The compose
 * rule runs effects on a StandardTestDispatcher, so the main clock can be advanced to trigger the
 * poll. Docs is registered under the cs.docs authority and names each content URI by its last path
 * segment. doc() stages the bytes that the app reads back when it uploads. Assertions read demo's
 * messages from the backend's cs list.
 */
package cn.dravebex.rs.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import cn.dravebex.rs.BackendRule
import cn.dravebex.rs.Harness
import cn.dravebex.rs.MainActivity
import cn.dravebex.rs.stubs.Backend
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J22: the support desk of `demo`, opened from the shell, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CsDeskTest {
    /** A dispatching effect context, as on a device: the bubble's toasts come back from Dispatchers.IO to the UI thread. */
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * BackendRule is the outer rule, so the backend exists before the activity launches and
     * outlives it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(BackendRule()).around(rule)
    private val backend get() = Harness.backend
    private fun waitForText(text: String, ms: Long = 10_000) = Harness.waitForText(rule, text, ms)

    /** The host's part: a document provider that names what the picker or the clipboard hands over. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        // The MIME type comes from the suffix alone: .png gives image/png, and anything else gives
        // text/plain.
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else "text/plain"
        // Writes are unsupported: insert returns null, and delete and update report zero rows.
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val act get() = rule.activity
    private fun mine() = backend.cs.filter { it.user == "demo" }
    /**
     * True when any node has this content description, which is how the image bubble is found.
     */
    private fun shown(desc: String) = rule.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty()

    /** Logs in, taps 客服 on the home page and waits for the desk's history. */
    private fun openDesk() {
        Harness.loginAs(rule, "demo", "demo123"); waitForText("首页")
        rule.onNodeWithText("客服").performClick()
        waitForText("您好，有什么可以帮您？")
    }

    /** Stages [bytes] behind content://cs.docs/[name]. */
    private fun doc(name: String, bytes: ByteArray): Uri = Uri.parse("content://cs.docs/$name").also {
        // The shadow resolver serves these bytes when the app opens this URI.
        shadowOf(act.contentResolver).registerInputStream(it, bytes.inputStream())
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("发送").performClick()
    }

    @Test fun j22_sendPollUploadViewAndSave() {
        // The provider is registered before the desk opens, so picker and clipboard URIs resolve
        // to names and types.
        Robolectric.setupContentProvider(Docs::class.java, "cs.docs")
        openDesk()
        send("云机 101 黑屏了")
        // Waits for the backend to record the user's message before checking the screen.
        rule.waitUntil(10_000) { mine().last().fromRole == "user" }
        waitForText("云机 101 黑屏了")
        assertEquals("user" to "云机 101 黑屏了", mine().last().let { it.fromRole to it.body })

        backend.staffReply("demo", "请先重启试试")
        // Advancing the main clock by 6 seconds lets the desk's poll run and fetch the staff
        // reply.
        rule.mainClock.advanceTimeBy(6_000)
        waitForText("请先重启试试", 15_000)

        // The clipboard is empty, so ＋ opens the document picker.
        val log = doc("log.txt", "黑屏日志".toByteArray())
        rule.onNodeWithText("＋").performClick()
        rule.waitUntil(10_000) { shadowOf(act).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
        // Returns the staged document as the picker's result.
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, Intent().setData(log))
        waitForText("log.txt")
        // The upload is recorded as kind "file", and its bytes decode back to the staged text.
        assertEquals("file" to "黑屏日志", mine().last().let { it.kind to String(it.file!!) })

        // An image on the clipboard is uploaded instead.
        val png = Backend.png(8, 6, 0x3366CC)
        val shot = doc("shot.png", png)
        (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newUri(act.contentResolver, "shot", shot))
        rule.onNodeWithText("＋").performClick()
        rule.waitUntil(10_000) { shown("shot.png") }
        assertEquals("image" to "shot.png", mine().last().let { it.kind to it.fileName })
        // The stored image bytes match the staged PNG exactly.
        assertArrayEquals(png, mine().last().file)

        // Open the image, then save it to Downloads through the content resolver.
        val resolver = shadowOf(act.contentResolver)
        // Fixes the id given to inserted rows, so the Downloads entry the app writes goes to the
        // URI whose output stream is captured below.
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        rule.onNode(hasContentDescription("shot.png")).performClick()
        waitForText("关闭")
        rule.onNodeWithText("下载").performClick()
        // The 已保存到下载 toast is the signal that the save finished.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "已保存到下载" }
        assertArrayEquals(png, saved.toByteArray())
        // The last insert's ContentValues carry the display name and MIME type that the app chose
        // for the saved file.
        val row = resolver.insertStatements.last().contentValues
        assertEquals("shot.png" to "image/png",
            row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) to row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }

    @Test fun j22_failedSendShowsErrorAndKeepsText() {
        openDesk()
        // The backend goes offline only after the desk has loaded, so only the send fails.
        backend.offline = true
        send("还在吗")
        waitForText("发送失败")
        // After the failure, the typed text remains in the input field.
        rule.onNode(hasSetTextAction()).assertTextEquals("还在吗")
    }
}
