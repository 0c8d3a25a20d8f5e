/*
 * Turns each backend endpoint into a typed Kotlin call for accounts, devices, the shop and support
 * chat. A public method builds a string map and sends it through post or upload into json, which
 * parses the body. ok then throws on a failure reply, data or rows picks out the payload, and opt*
 * reads with defaults fill the model types. The login calls return the Ticket that the other calls
 * need. deviceThumb writes the thumbnail map and the held set; peekThumb, isPrivacyHeld,
 * invalidateThumb and clearThumbCache read or reset them.
 */
package cn.dravebex.rs.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.dravebex.rs.model.CsMsg
import cn.dravebex.rs.model.DeviceApp
import cn.dravebex.rs.model.DeviceItem
import cn.dravebex.rs.model.NoticeItem
import cn.dravebex.rs.model.PayOutcome
import cn.dravebex.rs.model.Product
import cn.dravebex.rs.model.Role
import cn.dravebex.rs.model.StreamOpen
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags
import cn.dravebex.rs.model.money
import cn.dravebex.rs.update.UpdateInfo
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's HTTP client: OkHttp requests to the backend, replies read with org.json.
 *
 * Every call blocks, so callers run it off the main thread. Forms go as POST to `apiBase/path` with the
 * ticket's token in the `token` header; a reply is `{"code":0,"success":true,"msg":…,"data":…}`, and one
 * whose code is not 0 (and success not true) reports failure with its `msg`.
 * The instance also holds the device thumbnails fetched so far, and which devices are privacy-held.
 */
class RsApi {
    /**
     * One client serves every call, including download. The 30 s read timeout limits each wait for
     * data, not the whole transfer.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** 最近一次取到的缩略图，按设备 id。 */
    private val thumbs = ConcurrentHashMap<Int, Bitmap>()

    /** 后端答复「维护中」的设备 id。 */
    private val held: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    // ---------- transport ----------

    private fun url(base: String, path: String) = base.trimEnd('/') + "/" + path.trimStart('/')

    /** Sends the request; the reply's JSON object whatever it reports, or ApiException when there is none. */
    private fun json(req: Request.Builder, token: String?): JSONObject {
        // Login, SMS and update calls pass a null token, so their requests carry no token header
        // at all.
        token?.let { req.header("token", it) }
        // use closes the response even when parsing or the throw below leaves the block early.
        http.newCall(req.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // An empty or non-JSON body becomes ApiException with the HTTP status. A JSON body is
            // returned even on a 4xx or 5xx status, so success is judged only by the reply's code
            // or success field.
            return runCatching { JSONObject(text) }.getOrNull() ?: throw ApiException("服务器错误（${r.code}）")
        }
    }

    /**
     * Every value is sent as a url-encoded form field, in the map's order.
     */
    private fun post(base: String, token: String?, path: String, params: Map<String, String>): JSONObject {
        val form = FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
        return json(Request.Builder().url(url(base, path)).post(form), token)
    }

    /**
     * The multipart body has a single part named "file"; the caller chooses the file name and the
     * MIME type.
     */
    private fun upload(t: Ticket, path: String, name: String, bytes: ByteArray, mime: String): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType())).build()
        return json(Request.Builder().url(url(t.apiBase, path)).post(body), t.token)
    }

    /** GET 原始字节与类型；非 2xx 返回 null。 */
    private fun fetch(url: String, token: String?, onProgress: (Float) -> Unit = {}): Pair<ByteArray, String>? {
        // Unlike json, this reads raw bytes and takes any full url, so it also serves absolute
        // download and avatar addresses.
        val req = Request.Builder().url(url)
        token?.let { req.header("token", it) }
        http.newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) return null
            // A success status with no body also gives null.
            val body = r.body ?: return null
            // contentLength is -1 when the server sends no length, and then onProgress is never
            // called.
            val total = body.contentLength()
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            body.byteStream().use { input ->
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // Progress is the share received so far. With total 100000, the first
                    // 16384-byte chunk reports 0.16384.
                    if (total > 0) onProgress(out.size().toFloat() / total)
                }
            }
            // Without a Content-Type the bytes count as octet-stream, and deviceThumb then reads
            // them as JSON rather than as an image.
            return out.toByteArray() to (r.header("Content-Type") ?: "application/octet-stream")
        }
    }

    /**
     * Either field alone is enough: {"code":0} and {"success":true} both pass. A missing code
     * reads as -1, so a reply with neither field fails.
     */
    private fun isOk(j: JSONObject) = j.optInt("code", -1) == 0 || j.optBoolean("success")

    /**
     * A missing or blank msg yields the fallback text.
     */
    private fun msgOf(j: JSONObject, fallback: String = "请求失败") = j.optString("msg").ifBlank { fallback }

    /** The reply when it reports success; otherwise ApiException with the server's message. */
    private fun ok(j: JSONObject): JSONObject = if (isOk(j)) j else throw ApiException(msgOf(j))

    /**
     * A missing data object gives an empty one, so the opt* reads after it return their defaults
     * instead of throwing.
     */
    private fun data(j: JSONObject): JSONObject = j.optJSONObject("data") ?: JSONObject()

    private fun rows(j: JSONObject): List<JSONObject> {
        // Rows come from data.list when data is an object, or from data itself when it is an
        // array; anything else gives no rows.
        val arr: JSONArray = j.optJSONObject("data")?.optJSONArray("list") ?: j.optJSONArray("data") ?: JSONArray()
        // Array entries that are not objects are dropped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * A null ticket fails with 未登录 before any request is sent.
     */
    private fun need(ticket: Ticket?): Ticket = ticket ?: throw ApiException("未登录")

    /**
     * The device id goes under both keys with the same value.
     */
    private fun dev(id: Int) = mapOf("id" to id.toString(), "sbid" to id.toString())

    // ---------- generic forms (the caller names the path) ----------

    /** POST a form; the reply object as is, also when it reports failure. */
    fun formOk(ticket: Ticket?, path: String, params: Map<String, String>): JSONObject =
        need(ticket).let { post(it.apiBase, it.token, path, params) }

    /** POST a form; the reply, or ApiException with the server's message when it reports failure. */
    fun deviceForm(ticket: Ticket, path: String, params: Map<String, String>): JSONObject =
        ok(formOk(ticket, path, params))

    /** POST a form; the rows of its `data.list`. */
    fun formRows(ticket: Ticket?, path: String, params: Map<String, String>): List<JSONObject> =
        rows(ok(formOk(ticket, path, params)))

    // ---------- account ----------

    private fun ticketOf(role: Role, apiBase: String, j: JSONObject): Ticket {
        // ok throws before anything is read. A missing token or username becomes an empty string
        // in the Ticket.
        val d = data(ok(j))
        return Ticket(role, apiBase, d.optString("token"), d.optString("username"))
    }

    /**
     * Login posts carry no token; the token comes back in data.token.
     */
    fun loginPersonal(apiBase: String, username: String, password: String): Ticket =
        ticketOf(Role.PERSONAL, apiBase, post(apiBase, null, "user/login.json", mapOf("username" to username, "password" to password)))

    fun loginStaff(apiBase: String, username: String, password: String): Ticket =
        ticketOf(Role.STAFF, apiBase, post(apiBase, null, "admin/login.json", mapOf("username" to username, "password" to password)))

    fun loginSms(apiBase: String, tel: String, uuid: String, code: String): Ticket =
        ticketOf(Role.PERSONAL, apiBase, post(apiBase, null, "user/login_sms.json", mapOf("tel" to tel, "tel_uuid" to uuid, "tel_code" to code)))

    fun register(apiBase: String, tel: String, pass: String, nick: String, uuid: String, code: String): Ticket =
        ticketOf(Role.PERSONAL, apiBase, post(apiBase, null, "user/register.json",
            mapOf("tel" to tel, "password" to pass, "nickname" to nick, "tel_uuid" to uuid, "tel_code" to code)))

    /**
     * Nothing is returned; a failure reply throws ApiException.
     */
    fun forget(apiBase: String, tel: String, pass: String, uuid: String, code: String) {
        ok(post(apiBase, null, "user/forget.json", mapOf("tel" to tel, "newpass" to pass, "tel_uuid" to uuid, "tel_code" to code)))
    }

    /** 发送验证码：返回 (uuid, 实验室回显的验证码；后端不回显时为空串)。 */
    fun sendSms(apiBase: String, tel: String, type: String): Pair<String, String> {
        val d = data(ok(post(apiBase, null, "sms/send.json", mapOf("tel" to tel, "type" to type))))
        return d.optString("uuid") to d.optString("code")
    }

    /**
     * The reply is not checked, so a failure reply passes silently; only transport errors throw.
     */
    fun logout(ticket: Ticket) {
        post(ticket.apiBase, ticket.token, "user/logout.json", emptyMap())
    }

    fun userFlags(ticket: Ticket): UserFlags {
        // A missing can_buy_device or can_buy_code reads as true; a missing is_agent reads as
        // false.
        val d = data(deviceForm(ticket, "user/info.json", emptyMap()))
        return UserFlags(
            canBuyDevice = d.optBoolean("can_buy_device", true),
            canBuyCode = d.optBoolean("can_buy_code", true),
            isAgent = d.optBoolean("is_agent"),
            nick = d.optString("nickname"),
            mobile = d.optString("mobile"),
            avatarUrl = d.optString("avatar"),
        )
    }

    /** 上传头像 JPEG，返回新头像地址。 */
    fun uploadAvatar(ticket: Ticket, jpeg: ByteArray): String =
        data(ok(upload(ticket, "user/avatar.json", "avatar.jpg", jpeg, "image/jpeg"))).optString("url")

    /** 按地址取图（头像、应用图标）：相对路径接在 [apiBase] 后。 */
    fun avatarBitmap(apiBase: String, rel: String): Bitmap? {
        // A relative address is joined by url(): base "…/api/" with "/img/a.png" gives
        // "…/api/img/a.png". The image is fetched without a token.
        val u = if (rel.startsWith("http://") || rel.startsWith("https://")) rel else url(apiBase, rel)
        val (bytes, _) = fetch(u, null) ?: return null
        // decodeByteArray returns null for bytes that are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun notices(ticket: Ticket): List<NoticeItem> =
        formRows(ticket, "client/notices", emptyMap()).map {
            NoticeItem(
                title = it.optString("title"), date = it.optString("date"), id = it.optString("id"),
                content = it.optString("content"), sign = it.optString("sign"),
                plat = it.optBoolean("plat"), time = it.optString("time"),
            )
        }

    /** 询问当前版本是否有更新。 */
    fun checkUpdate(apiBase: String, versionName: String, versionCode: Int): UpdateInfo {
        // No token is sent; the version name and code go as form fields.
        val d = data(ok(post(apiBase, null, "app/update.json",
            mapOf("version_name" to versionName, "version_code" to versionCode.toString()))))
        return UpdateInfo(
            hasUpdate = d.optBoolean("has_update"), isForced = d.optBoolean("force"),
            latestVersion = d.optString("latest"), minVersion = d.optString("min"),
            url = d.optString("url"), notes = d.optString("notes"), sha256 = d.optString("sha256"),
        )
    }

    /** 下载地址的全部字节，[onProgress] 收到 0..1。 */
    fun download(url: String, onProgress: (Float) -> Unit = {}): ByteArray =
        fetch(url, null, onProgress)?.first ?: throw ApiException("下载失败")

    // ---------- devices ----------

    fun listDevices(ticket: Ticket?): List<DeviceItem> {
        // The ticket is checked here because the role chooses the path.
        val t = need(ticket)
        // Staff lists from device.list.json, all other roles from client/devices.
        return formRows(t, if (t.role == Role.STAFF) "device.list.json" else "client/devices", emptyMap()).map {
            DeviceItem(it.optInt("id"), it.optString("name"), it.optString("subtitle"), it.optString("expire"), it.optString("catalogue"))
        }
    }

    /** 收回授权。 */
    fun authBack(ticket: Ticket, id: Int) {
        // The reply's data is ignored; only a failure reply, which throws, matters.
        deviceForm(ticket, "client/auth_back", dev(id))
    }

    fun startStream(ticket: Ticket, deviceId: Int): StreamOpen {
        // The token in StreamOpen is data.token from this reply, not the ticket's token.
        val d = data(deviceForm(ticket, "client/stream_start", dev(deviceId)))
        return StreamOpen(d.optString("ws"), d.optString("token"))
    }

    fun stopStream(ticket: Ticket, deviceId: Int) {
        deviceForm(ticket, "client/stream_stop", dev(deviceId))
    }

    fun listDeviceApps(ticket: Ticket, deviceId: Int): List<DeviceApp> =
        formRows(ticket, "client/apps", dev(deviceId)).map {
            // A missing visible flag counts as visible; a missing can_uninstall counts as false.
            DeviceApp(it.optString("bundle"), it.optString("name"), it.optBoolean("visible", true), it.optBoolean("can_uninstall"))
        }

    /** bundle → 图标地址（相对 apiBase）。 */
    fun appIconUrls(ticket: Ticket, deviceId: Int, bundles: List<String>): Map<String, String> {
        // Bundles go as one comma-joined field. A reply without data.icons gives an empty map.
        val icons = data(deviceForm(ticket, "client/app_icons", dev(deviceId) + ("bundles" to bundles.joinToString(","))))
            .optJSONObject("icons") ?: return emptyMap()
        // Each key of icons maps to its value read as a string.
        return icons.keys().asSequence().associateWith { icons.optString(it) }
    }

    fun runApp(ticket: Ticket, deviceId: Int, bundle: String) {
        deviceForm(ticket, "client/app_run", dev(deviceId) + ("bundle" to bundle))
    }

    fun uninstallApp(ticket: Ticket, deviceId: Int, bundle: String) {
        deviceForm(ticket, "client/app_uninstall", dev(deviceId) + ("bundle" to bundle))
    }

    // ---------- thumbnails ----------

    fun peekThumb(id: Int): Bitmap? = thumbs[id]

    /** 取一帧缩略图；[force] 为 false 时先用已有的。维护中的设备返回 null 并记下。 */
    fun deviceThumb(ticket: Ticket, id: Int, force: Boolean): Bitmap? {
        // With force false, a cached bitmap is returned without any network call.
        if (!force) thumbs[id]?.let { return it }
        // A non-2xx reply returns null and leaves both the cache and the held set unchanged.
        val (bytes, mime) = fetch(url(ticket.apiBase, "client/thumb?id=$id"), ticket.token) ?: return null
        if (mime.startsWith("image/")) {
            // Image bytes that fail to decode return null and leave the old cached frame in place.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // A decoded frame clears the held mark and replaces the cached bitmap.
            held.remove(id)
            thumbs[id] = bmp
            return bmp
        }
        // Any non-image body is read as a JSON reply; a failure code throws ApiException with its
        // msg.
        val d = data(ok(JSONObject(String(bytes))))
        // The held flag marks the id and drops its cached frame, so peekThumb stops returning it.
        // A reply without the flag changes neither.
        if (d.optBoolean("held")) { held.add(id); thumbs.remove(id) }
        return null
    }

    /**
     * Reports the set that deviceThumb fills and empties.
     */
    fun isPrivacyHeld(id: Int): Boolean = id in held

    /**
     * Only the bitmap is dropped; the held mark stays until the next image reply or
     * clearThumbCache.
     */
    fun invalidateThumb(id: Int) {
        thumbs.remove(id)
    }

    fun clearThumbCache() {
        // Both the frames and the held marks are reset together.
        thumbs.clear()
        held.clear()
    }

    // ---------- shop ----------

    fun products(ticket: Ticket): List<Product> =
        formRows(ticket, "client/products", emptyMap()).map {
            // Fields are positional: id, name, price, days, gift days, category, sort.
            Product(
                it.optString("proId"), it.optString("proName"), it.optDouble("proPrice"), it.optInt("proDays"),
                it.optInt("giftDays"), it.optString("cateName"), it.optInt("sort"),
            )
        }

    /** 报价：(总额，不带 ¥；单价，带 ¥)。 */
    fun productQuote(ticket: Ticket, pid: String, nums: Int): Pair<String, String> {
        // Both values pass through money: amount 30.0 and unit 12.5 give ("30", "¥12.50").
        val d = data(deviceForm(ticket, "client/quote", mapOf("pid" to pid, "nums" to nums.toString())))
        return money(d.optDouble("amount")) to "¥" + money(d.optDouble("unit"))
    }

    private fun outcome(j: JSONObject, payType: String): PayOutcome {
        // A failure reply becomes Fail with its msg (default 下单失败) instead of an exception.
        if (!isOk(j)) return PayOutcome.Fail(msgOf(j, "下单失败"))
        val d = data(j)
        // Paid at once means no QR step is needed.
        if (d.optBoolean("paid")) return PayOutcome.StubPaid
        // The last flag is true only when payType is exactly "wepay".
        return PayOutcome.NeedQr(d.optString("order_id"), d.optString("pay_url"), payType == "wepay")
    }

    /**
     * extra is added after the base fields, so a key in extra with the same name replaces pid,
     * nums or paytype.
     */
    fun payCheckout(ticket: Ticket, pid: String, nums: Int, payType: String, extra: Map<String, String> = emptyMap()): PayOutcome =
        outcome(formOk(ticket, "client/checkout", mapOf("pid" to pid, "nums" to nums.toString(), "paytype" to payType) + extra), payType)

    /** 购买兑换卡下单。 */
    fun cpsCheckout(ticket: Ticket, pid: String, nums: Int, payType: String): PayOutcome =
        outcome(formOk(ticket, "client/cps_checkout", mapOf("pid" to pid, "nums" to nums.toString(), "paytype" to payType)), payType)

    /**
     * A missing data.paid reads as false, meaning not paid yet.
     */
    fun orderArrived(ticket: Ticket, orderId: String): Boolean =
        data(deviceForm(ticket, "client/order_state", mapOf("order_id" to orderId))).optBoolean("paid")

    /** 兑换（[sbids] 为空）或续费所选设备：成功返回 "ok"，否则返回后端的提示；请求本身失败时返回其错误信息。 */
    fun redeem(ticket: Ticket?, codes: String, sbids: String = ""): String {
        // Any exception, including 未登录 for a null ticket and network errors, becomes its message,
        // or 兑换失败 when it has none.
        val j = runCatching { formOk(ticket, "client/redeem", mapOf("codes" to codes, "sbids" to sbids)) }
            .getOrElse { return it.message ?: "兑换失败" }
        return if (isOk(j)) "ok" else msgOf(j, "兑换失败")
    }

    // ---------- support chat ----------

    private fun csMsg(o: JSONObject) = CsMsg(
        id = o.optLong("id"), fromRole = o.optString("from_role"), fromName = o.optString("from_name"),
        kind = o.optString("kind"), body = o.optString("body"), fileName = o.optString("file_name"),
        hasFile = o.optBoolean("has_file"), createdAt = o.optString("created_at"),
    )

    /**
     * On success the text is empty and the message is parsed from data; on failure the text is the
     * server's msg and the message is null.
     */
    private fun csOne(j: JSONObject): Pair<String, CsMsg?> =
        if (isOk(j)) "" to csMsg(data(j)) else msgOf(j, "发送失败") to null

    /**
     * A failure reply gives false, but transport errors still throw.
     */
    fun csEnsure(ticket: Ticket): Boolean = isOk(formOk(ticket, "cs/ensure", emptyMap()))

    /** id 大于 [afterId] 的消息；第一项为链路是否正常。 */
    fun csPoll(ticket: Ticket, afterId: Long): Pair<Boolean, List<CsMsg>> {
        val j = formOk(ticket, "cs/poll", mapOf("after" to afterId.toString()))
        // A failure reply gives false with no messages. Otherwise the rows come from data.list or
        // a data array.
        return if (isOk(j)) true to rows(j).map(::csMsg) else false to emptyList()
    }

    fun csSend(ticket: Ticket, body: String): Pair<String, CsMsg?> = csOne(formOk(ticket, "cs/send", mapOf("body" to body)))

    /**
     * The file goes as application/octet-stream whatever its name.
     */
    fun csUpload(ticket: Ticket, name: String, bytes: ByteArray): Pair<String, CsMsg?> =
        csOne(upload(ticket, "cs/upload", name, bytes, "application/octet-stream"))

    /** 附件字节与类型；取不到返回 null。 */
    fun csFile(ticket: Ticket, id: Long): Pair<ByteArray, String>? = fetch(url(ticket.apiBase, "cs/file?id=$id"), ticket.token)

    companion object {
        /** The base for a role (LabHosts', or the `rs.backend` setting's). */
        fun defaultBase(role: Role): String = LabHosts.defaultBase(role)
    }
}
