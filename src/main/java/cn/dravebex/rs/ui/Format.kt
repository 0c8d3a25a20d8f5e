/*
 * Turns raw device, expiry and account strings into display text, and picks a greeting by the
 * hour. expireLabel relies on daysLeft, which compares calendar days in the Asia/Shanghai zone.
 * The account helpers all use maskedMobile, where an empty result means "not a mobile number".
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.model.DeviceItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 前端展示用的格式化工具（纯函数，无 UI） */

fun displayName(d: DeviceItem): String = d.name.ifBlank { "设备 ${d.id}" }

fun expireLabel(raw: String): String {
    if (raw.isBlank()) return ""
    // Input that daysLeft cannot parse is shown as its first ten characters, and dates more than 7
    // days away show the same way.
    val days = daysLeft(raw) ?: return raw.take(10)
    return when {
        days < 0 -> "已到期"
        days == 0 -> "今天到期"
        days <= 7 -> "还剩 $days 天"
        else -> raw.take(10)
    }
}

/**
 * Both dates are parsed as midnight in the same zone, so the millisecond gap divided by one day is
 * whole days: tomorrow gives 1, yesterday gives -1.
 */
fun daysLeft(raw: String): Int? {
    val date = raw.trim().take(10)
    // After trimming, anything shorter than "yyyy-MM-dd" cannot be a full date.
    if (date.length < 10) return null
    return try {
        val tz = TimeZone.getTimeZone("Asia/Shanghai")
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = tz }
        val target = fmt.parse(date) ?: return null
        // Formatting and then reparsing the current time drops the time of day, which gives
        // today's midnight.
        val today = fmt.parse(fmt.format(Date())) ?: return null
        ((target.time - today.time) / 86_400_000L).toInt()
    } catch (e: Exception) {
        null
    }
}

fun greet(): String {
    // Hours 0–5 fall into the else branch, so they greet as evening.
    val hour = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))[Calendar.HOUR_OF_DAY]
    return when (hour) {
        in 6..11 -> "早上好"
        in 12..17 -> "下午好"
        else -> "晚上好"
    }
}

/** 用户名/手机号打码：11 位手机号中间打成 ****（如 158****1234），否则原样返回 */
fun maskPhone(name: String): String = maskedMobile(name).ifBlank { name }

/**
 * 仅手机号（11 位数字，1 开头）打码，中间 4 位打成 ****（如 138****1234）；
 * 非手机号返回空串。
 */
fun maskedMobile(raw: String): String {
    val s = raw.trim()
    // Only exactly 11 digits starting with 1 are masked, so 10- or 12-digit strings return empty.
    if (s.length == 11 && s.startsWith("1") && s.all { it.isDigit() }) {
        return s.take(3) + "****" + s.takeLast(4)
    }
    return ""
}

/**
 * 账号标题：优先昵称，其次打码手机号，再次打码用户名；
 * 都拿不到显示"账号"。
 */
fun accountTitle(nick: String, mobile: String, username: String): String {
    val n = nick.trim()
    if (n.isNotEmpty()) return n
    // The username is also checked because it may itself be a mobile number.
    val m = maskedMobile(mobile).ifBlank { maskedMobile(username) }
    return m.ifBlank { "账号" }
}

/**
 * 账号副标题：有昵称且有打码手机号时显示手机号，否则按角色显示：
 * [staff] 为 true 时显示"运维"，否则显示"个人"。
 */
fun accountSubtitle(nick: String, mobile: String, username: String, staff: Boolean = false): String {
    val m = maskedMobile(mobile).ifBlank { maskedMobile(username) }
    // The number is shown here only when the nickname already took the title. Otherwise the number
    // is in the title, so the role is shown instead.
    return if (nick.trim().isNotEmpty() && m.isNotEmpty()) m else if (staff) "运维" else "个人"
}
