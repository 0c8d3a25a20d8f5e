/*
 * Checks how RsApi reports refusals and keeps its thumbnail cache, against the test backend that
 * BackendRule prepares and Harness.backend exposes. Each test logs in on the personal base URL and
 * then calls the API. Some methods throw an ApiException carrying the server's message. Others
 * (formOk, redeem) hand the refusal back as a value. Effects are confirmed by reading backend
 * state directly, such as recorded SMS codes, device expiry and privacy flags.
 */
package cn.dravebex.rs.api

import cn.dravebex.rs.BackendRule
import cn.dravebex.rs.Harness
import cn.dravebex.rs.model.Role
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The error paths the callers rely on, through RsApi against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RsApiTest {
    /**
     * The rule must run for each test before the backend is used, so backend and base are getters
     * that read it on each access.
     */
    @get:Rule val backendRule = BackendRule()

    private val api = RsApi()
    private val backend get() = Harness.backend
    private val base get() = LabHosts.rewriteLoopback(RsApi.defaultBase(Role.PERSONAL))

    @Test
    fun failedRepliesSurfaceTheServersMessage() {
        // The setting survives rewriteLoopback (Robolectric is no emulator), so SMS login reaches the stand-in.
        val (uuid, shown) = api.sendSms(base, "13800000001", "login")
        // No code comes back for display, so the real code is read from backend.lastSms further
        // down.
        assertEquals("", shown)
        assertEquals("验证码错误", assertThrows(ApiException::class.java) { api.loginSms(base, "13800000001", uuid, "000000x") }.message)
        // The wrong attempt above does not spend the uuid: the same uuid then logs in with the
        // code the backend recorded.
        assertEquals("demo", api.loginSms(base, "13800000001", uuid, backend.lastSms("13800000001", "login")!!).username)

        assertEquals("账号或密码错误", assertThrows(ApiException::class.java) { api.loginPersonal(base, "demo", "nope") }.message)
        val t = api.loginPersonal(base, "demo", "demo123")
        assertEquals(base, t.apiBase)
        // formOk hands a refusal back for its caller to read; deviceForm throws it.
        val j = api.formOk(t, "user/nickname.json", mapOf("nickname" to "昵".repeat(17)))
        assertEquals(1, j.optInt("code"))
        assertEquals("昵称最多 16 个字", j.optString("msg"))
        // Only the first throw in the lambda is caught, and the asserted message is the
        // powered-off refusal, so the poweroff form is expected to pass and startStream on 101 to
        // throw.
        assertEquals("云机已关机，请先重启", assertThrows(ApiException::class.java) {
            api.deviceForm(t, "client/poweroff", mapOf("id" to "101"))
            api.startStream(t, 101)
        }.message)
        // Device 201 is not one of demo's devices.
        assertEquals("无权操作该设备", assertThrows(ApiException::class.java) { api.stopStream(t, 201) }.message)
    }

    @Test
    fun redeemReturnsTheMessageNotOk() {
        val t = api.loginPersonal(base, "demo", "demo123")
        // redeem returns the server's message as a string; success is the string "ok".
        assertEquals("兑换码无效或已使用：RS-0030-1005", api.redeem(t, "RS-0030-1005"))
        assertEquals("兑换码数量须与所选云机数量一致", api.redeem(t, "RS-0030-1001", "101,102"))
        val before = backend.devices[102]!!.expireMs
        assertEquals("ok", api.redeem(t, "RS-0030-1001", "102"))
        // Thirty days is 30 × 86,400,000 = 2,592,000,000 ms added to device 102's expiry.
        assertEquals(30 * 86_400_000L, backend.devices[102]!!.expireMs - before)
        // Two codes with no device list redeem together, after which listDevices returns 4
        // devices.
        assertEquals("ok", api.redeem(t, "RS-0030-1002,RS-0007-1003"))
        assertEquals(4, api.listDevices(t).size)
    }

    @Test
    fun invalidatedThumbIsNoLongerPeeked() {
        val t = api.loginPersonal(base, "demo", "demo123")
        // Passing true fills the cache, so peekThumb then finds 101 until invalidateThumb drops
        // it.
        assertNotNull(api.deviceThumb(t, 101, true))
        assertNotNull(api.peekThumb(101))
        api.invalidateThumb(101)
        assertNull(api.peekThumb(101))
        backend.devices[102]!!.privacy = true
        // A privacy-flagged device yields no thumbnail and is marked as held until clearThumbCache
        // resets that mark.
        assertNull(api.deviceThumb(t, 102, true))
        assertTrue(api.isPrivacyHeld(102))
        api.clearThumbCache()
        assertFalse(api.isPrivacyHeld(102))
    }
}
