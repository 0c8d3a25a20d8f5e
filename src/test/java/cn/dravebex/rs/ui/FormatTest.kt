/*
 * Checks the expiry-date and phone-number text helpers against fixed cases. Expiry times are built
 * relative to now, so the day counts hold on any run date.
 */
package cn.dravebex.rs.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormatTest {
    /**
     * Gives the moment n whole days from now in the same pattern and Shanghai zone that
     * Backend.fmt uses, so n = -2 is two days past.
     */
    private fun inDays(n: Int): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
        .format(Date(System.currentTimeMillis() + n * 86_400_000L))

    @Test
    fun expireLabelCountsDownOnlyInTheLastWeek() {
        assertEquals("已到期", expireLabel(inDays(-2)))
        assertEquals("今天到期", expireLabel(inDays(0)))
        assertEquals("还剩 3 天", expireLabel(inDays(3)))
        // Forty days out is beyond the countdown window, so the label is just the date: the first
        // ten characters, yyyy-MM-dd.
        assertEquals(inDays(40).take(10), expireLabel(inDays(40)))
        assertEquals("soon-ish", expireLabel("soon-ish"))
    }

    @Test
    fun daysLeftIgnoresTheTimeAndRejectsShortInput() {
        assertEquals(5, daysLeft(inDays(5)))
        assertNull(daysLeft("2026-1-1"))
    }

    @Test
    fun maskedMobileMasksOnlyElevenDigitPhoneNumbers() {
        assertEquals("138****1234", maskedMobile(" 13800001234 "))
        assertEquals("", maskedMobile("23800001234"))
        assertEquals("alice", maskPhone("alice"))
        assertEquals("138****1234", accountTitle("", "", "13800001234"))
    }
}
