/*
 * Tests the pure pricing and package helpers of the model package on hand-built Products, with no
 * Android or backend involved. p() sets only name, category, days and sort, and always uses price
 * 1.0 and zero gift days.
 */
package cn.dravebex.rs.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProductRulesTest {
    private fun p(name: String, cate: String, days: Int, sort: Int = 0) =
        Product(proId = name, proName = name, proPrice = 1.0, proDays = days, giftDays = 0, cateName = cate, sort = sort)

    @Test
    fun moneyDropsWholeDecimalsAndRejectsNonFinite() {
        // 12.999 rounds to 13.00, whose zero decimals are dropped, while 12.5 keeps two places.
        assertEquals("13", money(12.999))
        assertEquals("12.50", money(12.5))
        assertEquals("—", money(Double.NaN))
    }

    @Test
    fun perDayIsEmptyForNonPositiveInput() {
        // 30.0 over 30 days is 1.00 per day. A zero day count or a zero price yields an empty
        // string.
        assertEquals("1.00", perDay(30.0, 30))
        assertEquals("", perDay(30.0, 0))
        assertEquals("", perDay(0.0, 30))
    }

    @Test
    fun packagesInCateFiltersPresetAndSortsByDaysThenSort() {
        val list = listOf(p("月卡", "A", 30, 2), p("预装周卡", "A", 7), p("月卡2", "A", 30, 1), p("其他", "B", 1))
        // With an empty filter, category A is sorted by days (7 before 30), then by sort (1 before
        // 2), and B is left out. "preset" keeps only 预装周卡, and "std" keeps the rest.
        assertEquals(listOf("预装周卡", "月卡2", "月卡"), packagesInCate(list, "A", "").map { it.proName })
        assertEquals(listOf("预装周卡"), packagesInCate(list, "A", "preset").map { it.proName })
        assertEquals(listOf("月卡2", "月卡"), packagesInCate(list, "A", "std").map { it.proName })
    }

    @Test
    fun preferredPackagePrefersThirtyThenSevenThenFirst() {
        assertEquals(30, preferredPackage(listOf(p("a", "A", 1), p("b", "A", 7), p("c", "A", 30)))?.proDays)
        assertEquals(7, preferredPackage(listOf(p("a", "A", 1), p("b", "A", 7)))?.proDays)
        assertEquals(1, preferredPackage(listOf(p("a", "A", 1)))?.proDays)
        assertNull(preferredPackage(emptyList()))
    }

    @Test
    fun packageNoteStripsCategoryAndHidesDayLabels() {
        // A "月卡: " prefix is stripped, and a note equal to the category becomes empty. "30天+赠7天"
        // is hidden for 30 days, but "30天会员" stays.
        assertEquals("加速版", packageNote("月卡: 加速版", "月卡", 30))
        assertEquals("", packageNote("月卡: 月卡", "月卡", 30))
        assertEquals("", packageNote("30天+赠7天", "", 30))
        assertEquals("30天会员", packageNote("30天会员", "", 30))
    }
}
