/*
 * Stand-in for the app's backend HTTP API (the server behind RsApi, which we can't have): an okhttp3
 * mockwebserver Dispatcher holding real state in memory, replies computed from the requests and that state.
 *
 * - Paths are `/backend/<path>` (RsApi posts forms to `apiBase/<path>` with the ticket's token in the `token`
 *   header); replies are `{"code":0,"success":true,"msg":"ok","data":…}`, or `code` 1 (401 for a bad token)
 *   with the reason in `msg`. Every `/phone/…` request goes to [CloudPhone.dispatch].
 * - State: accounts (passwords, nickname, phone, avatar, agent flags, inviter), staff accounts, tokens, SMS codes
 *   per phone+purpose ([lastSms]), devices (owner, expiry, alias, remind days, power, reboots, authorisation,
 *   apps with icons, commands), products in two categories with quotes, orders, redeem codes/cards, notices,
 *   support-chat messages and files ([staffReply]), the update on offer ([update]).
 * - Payment: checkout creates an UNPAID order with a pay URL; nothing here marks an order paid. Tests set
 *   `orders[id]!!.paid = true`; the next request then fulfils it (devices added, cards issued or expiry extended).
 * - [seed] puts in the little starting data, in one place; [reset] starts over from it.
 */
package cn.dravebex.rs.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class Backend : Dispatcher() {
    class Account(
        val username: String, var password: String, var mobile: String, var nickname: String = "",
        val staff: Boolean = false, var isAgent: Boolean = false, var canBuyDevice: Boolean = true,
        var canBuyCode: Boolean = true, val inviter: String? = null, val regMs: Long = System.currentTimeMillis(),
    ) {
        val inviteCode = "I" + username.takeLast(6).uppercase()
        var avatar: ByteArray? = null
        var avatarVer = 0
    }

    class App(val bundle: String, val name: String, val visible: Boolean, val canUninstall: Boolean, val rgb: Int)

    class Device(val id: Int, var owner: String, val name: String, var expireMs: Long, val catalogue: String) {
        var alias = ""
        var remindDays = 3
        var powered = true
        var reboots = 0
        var privacy = false
        var authTo: String? = null
        var authUntilMs = 0L
        var revoked = false
        var thumbs = 0
        val apps = mutableListOf(
            App("com.tencent.mm", "微信", true, true, 0x2BAD4A), App("com.ss.android.ugc.aweme", "抖音", true, true, 0x111111),
            App("com.android.settings", "设置", true, false, 0x6B7280), App("com.rs.agent", "云机助手", false, false, 0xE8A33D),
        )
        val runs = mutableListOf<String>()
        val commands = mutableListOf<String>()
    }

    class Product(val id: String, val name: String, val price: Double, val days: Int, val gift: Int, val cate: String, val sort: Int)

    class Order(
        val id: String, val user: String, val kind: String, val product: Product, val nums: Int, val amount: Double,
        val payType: String, val sbids: List<Int>, val createdMs: Long = System.currentTimeMillis(),
    ) {
        @Volatile var paid = false
        var fulfilled = false
        var refunded = false
    }

    class Code(val code: String, val days: Int, val proName: String, var owner: String?, val expireMs: Long) {
        var state = 1 // 1 未使用 2 已使用 3 作废
    }

    class Notice(val id: String, val title: String, val content: String, val date: String, val sign: String, val plat: Boolean)

    class CsMessage(
        val id: Long, val user: String, val fromRole: String, val fromName: String, val kind: String, val body: String,
        val fileName: String = "", val file: ByteArray? = null, val mime: String = "", val createdMs: Long = System.currentTimeMillis(),
    )

    class Sms(val uuid: String, val code: String)

    /** The version on offer: the app updates when its version code is below [code]; forced below [minCode].
     *  [sha256] is the file's unless a test gives another. */
    class Update(
        val name: String, val code: Int, val minCode: Int = 0, val notes: String = "",
        val file: ByteArray = ("RS-APK " + name + "\n").repeat(2048).toByteArray(),
        val sha256: String = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) },
    )

    val accounts = LinkedHashMap<String, Account>()
    val tokens = HashMap<String, String>()
    val devices = LinkedHashMap<Int, Device>()
    val products = mutableListOf<Product>()
    val orders = LinkedHashMap<String, Order>()
    val codes = LinkedHashMap<String, Code>()
    val notices = mutableListOf<Notice>()
    val cs = mutableListOf<CsMessage>()
    val csOpen = HashSet<String>()
    val sms = HashMap<Pair<String, String>, Sms>()
    @Volatile var update = Update("0.1.5", 7)

    /** While set, every `/backend/` request is cut off at the start (a network failure). */
    @Volatile var offline = false
    private var seq = 0L

    init { seed() }

    /** The code last sent to [phone] for [purpose] ("login", "register", "forget", "mobile"), or null. */
    @Synchronized fun lastSms(phone: String, purpose: String): String? = sms[phone to purpose]?.code

    /** A support-staff reply in [username]'s chat. */
    @Synchronized fun staffReply(username: String, text: String) {
        cs += CsMessage(++seq, username, "staff", "客服小美", "text", text)
    }

    /** Issues [n] unused redeem cards of [days] days to [username]; returns their codes. */
    @Synchronized fun issueCards(username: String, n: Int, days: Int = 30): List<String> =
        (1..n).map { newCode(username, days, "月卡").code }

    @Synchronized fun reset() {
        listOf(accounts, tokens, devices, orders, codes, sms).forEach { it.clear() }
        products.clear(); notices.clear(); cs.clear(); csOpen.clear()
        update = Update("0.1.5", 7)
        offline = false
        seed()
    }

    /** The starting data (see Harness.kt's KDoc). */
    private fun seed() {
        seq = 1000
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        accounts["demo"] = Account("demo", "demo123", "13800000001", "演示用户")
        accounts["agent"] = Account("agent", "agent123", "13800000002", "代理商", isAgent = true)
        accounts["13900000011"] = Account("13900000011", "pass11", "13900000011", "下级一", inviter = "agent")
        accounts["13900000012"] = Account("13900000012", "pass12", "13900000012", "", inviter = "13900000011")
        accounts["ops"] = Account("ops", "ops123", "", "运维", staff = true)
        devices[101] = Device(101, "demo", "云机 101", now + 40 * day, "常用")
        devices[102] = Device(102, "demo", "云机 102", now + 3 * day, "游戏")
        devices[201] = Device(201, "agent", "云机 201", now + 15 * day, "常用")
        listOf(
            Product("p1", "安卓12 月卡", 30.0, 30, 3, "安卓12", 1), Product("p2", "安卓12 周卡", 9.9, 7, 0, "安卓12", 2),
            Product("p3", "安卓12 预装 月卡", 35.0, 30, 0, "安卓12", 3), Product("p4", "安卓10 月卡", 25.0, 30, 0, "安卓10", 1),
            Product("p5", "安卓10 天卡", 1.5, 1, 0, "安卓10", 2),
        ).forEach { products += it }
        newCode(null, 30, "兑换码 月卡"); newCode(null, 30, "兑换码 月卡"); newCode(null, 7, "兑换码 周卡")
        newCode("demo", 7, "周卡"); newCode("demo", 30, "月卡").state = 2
        notices += Notice("n1", "平台维护通知", "本周六 02:00–04:00 例行维护，期间云机可能短暂离线。", fmt(now - day, "yyyy-MM-dd"), "运营团队", true)
        notices += Notice("n2", "新机型上线", "安卓12 预装机型已上线，欢迎体验。", fmt(now - 3 * day, "yyyy-MM-dd"), "产品团队", false)
        notices += Notice("n3", "续费优惠", "一次续费 5 台及以上享 95 折，10 台及以上 9 折。", fmt(now - 7 * day, "yyyy-MM-dd"), "运营团队", false)
        val paid = Order(orderId(), "13900000011", "buy", products[0], 2, 60.0, "alipay", emptyList())
        paid.paid = true; paid.fulfilled = true; orders[paid.id] = paid
    }

    private fun newCode(owner: String?, days: Int, proName: String): Code {
        val c = Code("RS-%04d-%04d".format(days, ++seq), days, proName, owner, System.currentTimeMillis() + 365 * 86_400_000L)
        codes[c.code] = c
        return c
    }

    private fun orderId() = "RS" + fmt(System.currentTimeMillis(), "yyyyMMdd") + (++seq)

    private fun newDevice(owner: String, days: Int): Device {
        val id = (devices.keys.maxOrNull() ?: 100) + 1
        return Device(id, owner, "云机 $id", System.currentTimeMillis() + days * 86_400_000L, "常用").also { devices[id] = it }
    }

    private fun extend(d: Device, days: Int) {
        d.expireMs = maxOf(d.expireMs, System.currentTimeMillis()) + days * 86_400_000L
    }

    /** Fulfils the orders a test has marked paid. */
    private fun settle() {
        orders.values.filter { it.paid && !it.fulfilled }.forEach { o ->
            o.fulfilled = true
            val days = o.product.days + o.product.gift
            when (o.kind) {
                "buy" -> repeat(o.nums) { newDevice(o.user, days) }
                "cps" -> repeat(o.nums) { newCode(o.user, days, o.product.name) }
                else -> o.sbids.mapNotNull { devices[it] }.forEach { extend(it, days) }
            }
        }
    }

    // ---------- HTTP ----------

    private class Req(val path: String, val form: Map<String, String>, val user: Account?, val base: String, val file: Pair<String, ByteArray>?)

    private class Fail(val msg: String, val code: Int = 1) : Exception(msg)

    private fun fail(msg: String, code: Int = 1): Nothing = throw Fail(msg, code)

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    private fun ok(data: Any? = null) = json(JSONObject().put("code", 0).put("success", true).put("msg", "ok").put("data", data ?: JSONObject.NULL))

    private fun bytes(b: ByteArray, mime: String) = MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(b))

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.encodedPath.startsWith("/phone/")) return CloudPhone.dispatch(request, this)
        if (!url.encodedPath.startsWith("/backend/")) return MockResponse().setResponseCode(404)
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val form = HashMap<String, String>()
        url.queryParameterNames.forEach { form[it] = url.queryParameter(it).orEmpty() }
        val type = request.getHeader("Content-Type").orEmpty()
        var file: Pair<String, ByteArray>? = null
        if (type.startsWith("application/x-www-form-urlencoded")) {
            request.body.readUtf8().split('&').filter { it.isNotEmpty() }.forEach {
                val kv = it.split('=', limit = 2)
                form[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
        } else if (type.startsWith("multipart/")) {
            MultipartReader(request.body, type.substringAfter("boundary=")).use { r ->
                val part = r.nextPart() ?: return@use
                val name = Regex("filename=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1).orEmpty()
                file = name to part.body.readByteArray()
            }
        }
        val user = request.getHeader("token")?.let { tokens[it] }?.let { accounts[it] }
        val base = "http://${url.host}:${url.port}/backend"
        settle()
        return try {
            route(Req(url.encodedPath.removePrefix("/backend/"), form, user, base, file))
        } catch (f: Fail) {
            json(JSONObject().put("code", f.code).put("success", false).put("msg", f.msg))
        }
    }

    private fun Req.me(): Account = user ?: fail("登录已失效，请重新登录", 401)

    private fun Req.int(k: String): Int = form[k]?.trim()?.toIntOrNull() ?: fail("参数错误：$k")

    /** A device the caller may use: staff any; a user his own or one authorised to him. */
    private fun Req.device(own: Boolean = false): Device {
        val me = me()
        val d = devices[form["id"]?.toIntOrNull() ?: form["sbid"]?.toIntOrNull() ?: fail("参数错误：id")] ?: fail("设备不存在")
        val authorised = d.authTo == me.username && d.authUntilMs > System.currentTimeMillis()
        if (!me.staff && d.owner != me.username && (own || !authorised)) fail("无权操作该设备")
        return d
    }

    private fun verify(tel: String, purpose: String, uuid: String?, code: String?) {
        val s = sms[tel to purpose]
        if (s == null || s.uuid != uuid || s.code != code?.trim()) fail("验证码错误")
        sms.remove(tel to purpose)
    }

    private fun login(a: Account): MockResponse {
        val t = UUID.randomUUID().toString()
        tokens[t] = a.username
        return ok(JSONObject().put("token", t).put("username", a.username))
    }

    private fun find(name: String) = accounts[name.trim()] ?: accounts.values.firstOrNull { it.mobile.isNotEmpty() && it.mobile == name.trim() }

    private fun route(r: Req): MockResponse {
        val f = r.form
        when (r.path) {
            "user/login.json", "admin/login.json" -> {
                val a = find(f["username"].orEmpty())?.takeIf { it.staff == (r.path == "admin/login.json") } ?: fail("账号不存在")
                if (a.password != f["password"]) fail("账号或密码错误")
                return login(a)
            }
            "sms/send.json" -> {
                val tel = f["tel"].orEmpty().trim()
                val purpose = f["type"].orEmpty()
                if (!Regex("1\\d{10}").matches(tel)) fail("手机号格式不正确")
                val known = find(tel) != null
                when (purpose) {
                    "register", "mobile" -> if (known) fail("该手机号已注册")
                    "login", "forget" -> if (!known) fail("该手机号未注册")
                    else -> fail("验证码类型错误")
                }
                val s = Sms(UUID.randomUUID().toString(), "%06d".format((0..999_999).random()))
                sms[tel to purpose] = s
                return ok(JSONObject().put("uuid", s.uuid))
            }
            "user/login_sms.json" -> {
                val tel = f["tel"].orEmpty().trim()
                verify(tel, "login", f["tel_uuid"], f["tel_code"])
                return login(find(tel) ?: fail("该手机号未注册"))
            }
            "user/register.json" -> {
                val tel = f["tel"].orEmpty().trim()
                if (f["password"].orEmpty().length < 4) fail("密码至少 4 位")
                verify(tel, "register", f["tel_uuid"], f["tel_code"])
                if (find(tel) != null) fail("该手机号已注册")
                return login(Account(tel, f["password"]!!, tel, f["nickname"].orEmpty().trim()).also { accounts[tel] = it })
            }
            "user/forget.json" -> {
                val tel = f["tel"].orEmpty().trim()
                if (f["newpass"].orEmpty().length < 4) fail("密码至少 4 位")
                verify(tel, "forget", f["tel_uuid"], f["tel_code"])
                (find(tel) ?: fail("该手机号未注册")).password = f["newpass"]!!
                return ok()
            }
            "app/update.json" -> {
                val have = f["version_code"]?.toIntOrNull() ?: 0
                val u = update
                return ok(JSONObject().put("has_update", have < u.code).put("force", have < u.minCode).put("latest", u.name)
                    .put("min", u.minCode.toString()).put("url", "${r.base}/app/rs-${u.name}.apk").put("notes", u.notes).put("sha256", u.sha256))
            }
        }
        if (r.path == "app/rs-${update.name}.apk") return bytes(update.file, "application/vnd.android.package-archive")
        if (r.path.startsWith("user/avatar/")) {
            val a = accounts[r.path.removePrefix("user/avatar/").removeSuffix(".jpg")]?.avatar ?: return MockResponse().setResponseCode(404)
            return bytes(a, "image/jpeg")
        }
        if (r.path.startsWith("client/app_icon/")) {
            val (id, bundle) = r.path.removePrefix("client/app_icon/").removeSuffix(".png").split('/', limit = 2)
            val app = devices[id.toIntOrNull()]?.apps?.firstOrNull { it.bundle == bundle } ?: return MockResponse().setResponseCode(404)
            return bytes(png(48, 48, app.rgb), "image/png")
        }
        if (r.path.startsWith("pay/")) return bytes("订单 ${r.path.removePrefix("pay/")} 待支付".toByteArray(), "text/plain; charset=utf-8")
        val me = r.me()
        return account(r, me, f) ?: devicesRoute(r, me, f) ?: shop(r, me, f) ?: support(r, me, f) ?: fail("接口不存在：${r.path}", 404)
    }

    private fun account(r: Req, me: Account, f: Map<String, String>): MockResponse? = when (r.path) {
        "user/logout.json" -> { tokens.values.removeAll { it == me.username }; ok() }
        "user/info.json" -> ok(JSONObject().put("nickname", me.nickname).put("mobile", me.mobile).put("is_agent", me.isAgent)
            .put("can_buy_device", me.canBuyDevice).put("can_buy_code", me.canBuyCode)
            .put("avatar", if (me.avatar == null) "" else "user/avatar/${me.username}.jpg?v=${me.avatarVer}"))
        "user/avatar.json" -> {
            val bytes = r.file?.second?.takeIf { it.isNotEmpty() } ?: fail("请选择图片")
            me.avatar = bytes; me.avatarVer++
            ok(JSONObject().put("url", "user/avatar/${me.username}.jpg?v=${me.avatarVer}"))
        }
        "user/nickname.json" -> {
            val nick = f["nickname"].orEmpty().trim()
            if (nick.length > 16) fail("昵称最多 16 个字")
            me.nickname = nick; ok()
        }
        "user/pass.json" -> {
            if (f["newpass"].orEmpty().length < 4) fail("新密码至少 4 位")
            if (f.containsKey("oldpass")) { if (f["oldpass"] != me.password) fail("原密码错误") }
            else verify(me.mobile, "login", f["tel_uuid"], f["tel_code"])
            me.password = f["newpass"]!!; ok()
        }
        "user/mobile.json" -> {
            val tel = f["tel"].orEmpty().trim()
            if (f.containsKey("oldpass")) { if (f["oldpass"] != me.password) fail("原密码错误") }
            else verify(me.mobile, "login", f["old_tel_uuid"], f["old_tel_code"])
            verify(tel, "mobile", f["tel_uuid"], f["tel_code"])
            me.mobile = tel; ok()
        }
        "user/deactivate.json" -> {
            accounts.remove(me.username); tokens.values.removeAll { it == me.username }
            devices.values.removeAll { it.owner == me.username }; ok()
        }
        "client/notices" -> ok(JSONObject().put("list", JSONArray(notices.map {
            JSONObject().put("id", it.id).put("title", it.title).put("content", it.content).put("date", it.date)
                .put("sign", it.sign).put("plat", it.plat).put("time", it.date)
        })))
        "vip/invite_code.json" -> ok(JSONObject().put("invite_code", me.inviteCode))
        "vip/overview.json" -> {
            val direct = accounts.values.filter { it.inviter == me.username }
            val spent = orders.values.filter { o -> o.paid && !o.refunded && direct.any { it.username == o.user } }.sumOf { it.amount }
            val tier = if (direct.size >= 5) 15 else 10
            ok(JSONObject().put("current_period", fmt(System.currentTimeMillis(), "yyyy-MM")).put("preview", JSONObject()
                .put("direct_referral_count", direct.size).put("total_points", spent.toInt())
                .put("commission_amount", round2(spent * tier / 100)).put("tier_percent", tier)))
        }
        "client/agent_users", "client/agent_report" -> {
            if (!me.isAgent) fail("无权查看")
            val down = downline(me.username)
            if (r.path == "client/agent_users") {
                val size = f["pagesize"]?.toIntOrNull() ?: 30
                val page = (f["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
                ok(JSONObject().put("count", down.size).put("list", JSONArray(down.drop((page - 1) * size).take(size).map { (a, depth) ->
                    JSONObject().put("username", a.username).put("nickname", a.nickname).put("mobile", a.mobile).put("depth", depth).put("regTime", fmt(a.regMs))
                })))
            } else {
                val mine = orders.values.filter { o -> o.paid && down.any { it.first.username == o.user } }
                val pay = mine.sumOf { it.amount }
                val refund = mine.filter { it.refunded }.sumOf { it.amount }
                ok(JSONObject().put("payAmount", round2(pay)).put("refundAmount", round2(refund)).put("netAmount", round2(pay - refund))
                    .put("newUsers", down.count { it.first.regMs > System.currentTimeMillis() - 30 * 86_400_000L }))
            }
        }
        else -> null
    }

    /** Users invited by [username], directly (depth 1) or further down. */
    private fun downline(username: String, depth: Int = 1): List<Pair<Account, Int>> =
        accounts.values.filter { it.inviter == username }.flatMap { listOf(it to depth) + downline(it.username, depth + 1) }

    private fun devicesRoute(r: Req, me: Account, f: Map<String, String>): MockResponse? {
        val now = System.currentTimeMillis()
        when (r.path) {
            "client/devices", "device.list.json" -> {
                if (r.path == "device.list.json" && !me.staff) fail("无员工权限")
                val mine = devices.values.filter { me.staff || it.owner == me.username || (it.authTo == me.username && it.authUntilMs > now) }
                return ok(JSONObject().put("list", JSONArray(mine.map { d ->
                    val sub = when {
                        me.staff -> "用户 ${d.owner}"
                        d.owner != me.username -> "来自 ${d.owner} 的授权"
                        d.authTo != null && d.authUntilMs > now -> "已授权给 ${d.authTo}"
                        !d.powered -> "已关机"
                        else -> "运行中"
                    }
                    JSONObject().put("id", d.id).put("name", d.alias.ifBlank { d.name }).put("subtitle", sub)
                        .put("expire", fmt(d.expireMs)).put("catalogue", d.catalogue)
                })))
            }
            "client/thumb" -> {
                val d = r.device()
                d.thumbs++
                if (d.privacy) return ok(JSONObject().put("held", true))
                return bytes(png(90, 160, if (d.powered) 0x1F6FEB xor (d.id * 0x2F1B7) and 0xFFFFFF else 0x0C0E14), "image/png")
            }
            "client/share" -> {
                val d = r.device(own = true)
                val to = find(f["to"].orEmpty()) ?: fail("接收人未注册")
                if (to.username == me.username || to.staff) fail("不能分享给该账号")
                if (f["kind"] == "move") {
                    d.owner = to.username; d.authTo = null
                } else {
                    val hours = f["hours"]?.toIntOrNull()?.takeIf { it > 0 } ?: fail("授权小时数有误")
                    d.authTo = to.username; d.authUntilMs = minOf(now + hours * 3_600_000L, d.expireMs); d.revoked = false
                }
                return ok(JSONObject().put("link", "${r.base}/share?c=" + UUID.randomUUID().toString().take(8)))
            }
            "client/auth_back" -> {
                val d = r.device(own = true)
                if (d.authTo == null || d.authUntilMs <= now) fail("该设备没有授权")
                d.authTo = null; d.revoked = true
                return ok()
            }
            "client/apps" -> return ok(JSONObject().put("list", JSONArray(r.device().apps.map {
                JSONObject().put("bundle", it.bundle).put("name", it.name).put("visible", it.visible).put("can_uninstall", it.canUninstall)
            })))
            "client/app_icons" -> {
                val d = r.device()
                val want = f["bundles"].orEmpty().split(',').toSet()
                return ok(JSONObject().put("icons", JSONObject(d.apps.filter { it.bundle in want }
                    .associate { it.bundle to "client/app_icon/${d.id}/${it.bundle}.png" })))
            }
            "client/app_run", "client/app_uninstall" -> {
                val d = r.device()
                val app = d.apps.firstOrNull { it.bundle == f["bundle"] } ?: fail("应用不存在")
                if (r.path == "client/app_run") { if (!d.powered) fail("云机已关机"); d.runs += app.bundle }
                else if (!app.canUninstall) fail("该应用不可卸载") else d.apps.remove(app)
                return ok()
            }
        }
        if (!r.path.startsWith("client/") && r.path != "home" && r.path != "two_home" && !(r.path.startsWith("device.") && me.staff)) return null
        if (!f.containsKey("id") && !f.containsKey("sbid")) return null
        val d = r.device()
        when (r.path) {
            "client/stream_start" -> {
                if (d.expireMs < now) fail("云机已到期，请续费")
                if (!d.powered) fail("云机已关机，请先重启")
                val (ws, token) = CloudPhone.startStream(d.id, r.base.removeSuffix("/backend"))
                return ok(JSONObject().put("ws", ws).put("token", token))
            }
            "client/stream_stop" -> { CloudPhone.stopStream(d.id); return ok() }
            "client/poweroff" -> { d.powered = false; CloudPhone.stopStream(d.id) }
            "client/reboot" -> { d.reboots++; d.powered = true }
            "client/set_alias" -> d.alias = f["alias"].orEmpty().trim().take(20)
            "client/remind_days" -> d.remindDays = r.int("days").takeIf { it in 0..30 } ?: fail("提醒天数应在 0–30 之间")
            "client/paste" -> if (f["text"].isNullOrEmpty()) fail("没有可粘贴的文字")
        }
        d.commands += r.path
        CloudPhone.command(d.id, r.path, f)
        return ok()
    }

    private fun shop(r: Req, me: Account, f: Map<String, String>): MockResponse? {
        fun product() = products.firstOrNull { it.id == f["pid"] } ?: fail("请选择套餐")
        fun nums() = r.int("nums").takeIf { it in 1..100 } ?: fail("数量应在 1–100 之间")
        fun unit(p: Product, n: Int) = round2(p.price * if (n >= 10) 0.9 else if (n >= 5) 0.95 else 1.0)
        when (r.path) {
            "client/products" -> return ok(JSONObject().put("list", JSONArray(products.map {
                JSONObject().put("proId", it.id).put("proName", it.name).put("proPrice", it.price).put("proDays", it.days)
                    .put("giftDays", it.gift).put("cateName", it.cate).put("sort", it.sort)
            })))
            "client/quote" -> {
                val p = product(); val n = nums()
                return ok(JSONObject().put("unit", unit(p, n)).put("amount", round2(unit(p, n) * n)))
            }
            "client/checkout", "client/cps_checkout" -> {
                val p = product()
                val renew = f["m"] == "2"
                val sbids = f["sbids"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
                val kind = if (r.path == "client/cps_checkout") "cps" else if (renew) "renew" else "buy"
                if (f["paytype"] != "wepay" && f["paytype"] != "alipay") fail("请选择支付方式")
                when (kind) {
                    "cps" -> if (!me.canBuyCode) fail("暂无购买兑换卡权限")
                    "buy" -> if (!me.canBuyDevice) fail("暂无购买权限")
                    else -> {
                        if (sbids.isEmpty()) fail("请选择要续费的云机")
                        if (sbids.any { devices[it]?.owner != me.username }) fail("只能续费自己的云机")
                    }
                }
                val n = if (kind == "renew") sbids.size else nums()
                val o = Order(orderId(), me.username, kind, p, n, round2(unit(p, n) * n), f["paytype"]!!, sbids)
                orders[o.id] = o
                return ok(JSONObject().put("order_id", o.id).put("pay_url", "${r.base}/pay/${o.id}?type=${o.payType}").put("paid", false))
            }
            "client/order_state" -> {
                val o = orders[f["order_id"]]?.takeIf { it.user == me.username } ?: fail("订单不存在")
                return ok(JSONObject().put("paid", o.paid))
            }
            "client/my_orders" -> return ok(JSONObject().put("list", JSONArray(orders.values.filter { it.user == me.username }.reversed().map {
                JSONObject().put("id", it.id).put("amount", it.amount).put("proName", it.product.name + " ×" + it.nums)
                    .put("statusLabel", if (it.paid) "已支付" else "待支付")
                    .put("kind", mapOf("buy" to "购机", "cps" to "兑换卡", "renew" to "续费")[it.kind]).put("createTime", fmt(it.createdMs))
            })))
            "redeemcode.list.json" -> return ok(JSONObject().put("list", JSONArray(codes.values.filter { it.owner == me.username }.map {
                JSONObject().put("CardNo", it.code).put("ProName", it.proName).put("State", it.state).put("ExpireTime", fmt(it.expireMs))
            })))
            "client/redeem" -> {
                val list = f["codes"].orEmpty().split(',', '\n', ' ', '，').map { it.trim() }.filter { it.isNotEmpty() }
                if (list.isEmpty()) fail("请输入兑换码")
                val found = list.map { c -> codes[c]?.takeIf { it.state == 1 } ?: fail("兑换码无效或已使用：$c") }
                val sbids = f["sbids"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
                if (sbids.isEmpty()) found.forEach { newDevice(me.username, it.days) }
                else {
                    if (sbids.size != found.size) fail("兑换码数量须与所选云机数量一致")
                    val ds = sbids.map { id -> devices[id]?.takeIf { it.owner == me.username } ?: fail("只能续费自己的云机") }
                    ds.zip(found).forEach { (d, c) -> extend(d, c.days) }
                }
                found.forEach { it.state = 2 }
                return ok()
            }
        }
        return null
    }

    private fun msgJson(m: CsMessage) = JSONObject().put("id", m.id).put("from_role", m.fromRole).put("from_name", m.fromName)
        .put("kind", m.kind).put("body", m.body).put("file_name", m.fileName).put("has_file", m.file != null).put("created_at", fmt(m.createdMs))

    private fun support(r: Req, me: Account, f: Map<String, String>): MockResponse? {
        if (!r.path.startsWith("cs/")) return null
        if (me.staff) fail("客服仅对个人用户开放")
        if (r.path != "cs/ensure" && me.username !in csOpen) fail("会话未建立")
        fun add(m: CsMessage): MockResponse { cs += m; return ok(msgJson(m)) }
        return when (r.path) {
            "cs/ensure" -> {
                if (csOpen.add(me.username)) cs += CsMessage(++seq, me.username, "staff", "客服小美", "text", "您好，有什么可以帮您？")
                ok()
            }
            "cs/poll" -> ok(JSONObject().put("list", JSONArray(cs.filter { it.user == me.username && it.id > (f["after"]?.toLongOrNull() ?: 0) }.map(::msgJson))))
            "cs/send" -> {
                val body = f["body"].orEmpty().trim()
                if (body.isEmpty()) fail("内容不能为空")
                add(CsMessage(++seq, me.username, "user", me.nickname.ifBlank { me.username }, "text", body))
            }
            "cs/upload" -> {
                val (name, bytes) = r.file?.takeIf { it.second.isNotEmpty() } ?: fail("文件为空")
                val image = name.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "gif", "webp")
                val mime = if (image) "image/" + name.substringAfterLast('.').lowercase().replace("jpg", "jpeg") else "application/octet-stream"
                add(CsMessage(++seq, me.username, "user", me.nickname.ifBlank { me.username }, if (image) "image" else "file", "", name, bytes, mime))
            }
            "cs/file" -> {
                val m = cs.firstOrNull { it.id == f["id"]?.toLongOrNull() && it.user == me.username && it.file != null }
                    ?: return MockResponse().setResponseCode(404)
                bytes(m.file!!, m.mime)
            }
            else -> null
        }
    }

    companion object {
        fun fmt(ms: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date(ms))

        fun round2(v: Double) = Math.round(v * 100) / 100.0

        /** A small generated PNG: a screen of colour [rgb] with a lighter status bar. */
        fun png(w: Int, h: Int, rgb: Int): ByteArray {
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color(rgb); g.fillRect(0, 0, w, h)
            g.color = Color(rgb).brighter(); g.fillRect(0, 0, w, h / 16 + 1)
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}
