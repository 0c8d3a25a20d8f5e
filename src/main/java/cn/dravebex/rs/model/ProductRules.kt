/*
 * Stateless helpers that turn a Product list into display data: category tabs, per-category
 * package lists, a default highlighted package, and text for price, per-day price, days and
 * subtitle. preferredPackage takes the first match, so its result depends on the order it is
 * given, such as the days-then-sort order from packagesInCate.
 */
package cn.dravebex.rs.model

/** 将套餐价格格式化为展示字符串，整数不带小数点；非有限值返回「—」 */
fun money(n: Double): String {
    // NaN and infinities would otherwise format as words rather than digits.
    if (!n.isFinite()) return "—"
    // Rounding happens before the check, so 12.999 becomes "13.00" and then "13", while 12.5 stays
    // "12.50".
    val s = "%.2f".format(n)
    return if (s.endsWith(".00")) s.dropLast(3) else s
}

/** 折算每天价格，天数或价格非正时返回空字符串 */
fun perDay(price: Double, days: Int): String =
    if (days <= 0 || price <= 0) "" else "%.2f".format(price / days)

/** 套餐名含「预装」二字视为预装机套餐 */
fun isPreset(p: Product): Boolean = p.proName.contains("预装")

/** 提取所有分类名（保持首次出现顺序，去重） */
fun cateTabs(list: List<Product>): List<String> =
    list.map { it.cateName }.distinct()

/**
 * 取分类内套餐：preset="preset" 仅预装，="std" 仅非预装，其余不过滤。
 * 先按天数排序，再按 sort 排序。
 */
fun packagesInCate(list: List<Product>, cate: String, preset: String): List<Product> =
    list.filter { it.cateName == cate }
        .filter {
            // Any other preset value keeps every package in the category.
            when (preset) {
                "preset" -> isPreset(it)
                "std" -> !isPreset(it)
                else -> true
            }
        }
        .sortedWith(compareBy({ it.proDays }, { it.sort }))

/** 分类下是否存在预装套餐 */
fun cateHasPreset(list: List<Product>, cate: String): Boolean =
    list.any { it.cateName == cate && isPreset(it) }

/** 在套餐列表中选默认高亮项：30 天及以上首选 > 7 天及以上 > 第一个 */
fun preferredPackage(list: List<Product>): Product? =
    list.firstOrNull { it.proDays >= 30 }
        ?: list.firstOrNull { it.proDays >= 7 }
        ?: list.firstOrNull()

/** 天数转展示标签（天数 ≤ 0 展示为「换机」） */
fun daysLabel(days: Int): String = when {
    days <= 0 -> "换机"
    days == 1 -> "1天"
    days == 7 -> "7天"
    days == 30 -> "30天"
    days == 90 -> "90天"
    days == 365 -> "365天"
    else -> "${days}天"
}

/**
 * 套餐副标题：
 * - 去掉前导「分类名 + 分隔符」（`": "` / `"："` / `"·"` / `"-"` / `"—"` / `" "`）
 * - 等于分类本身 → 隐藏
 * - 等于天数标签或「N天」 → 隐藏
 * - 仅为「N天」或「N天+赠M天」 → 隐藏
 */
fun packageNote(proName: String, cateName: String, days: Int): String {
    // Both inputs are trimmed, so surrounding spaces never block the prefix match.
    var name = proName.trim()
    if (name.isEmpty()) return ""
    val cate = cateName.trim()
    if (cate.isNotEmpty()) {
        // Separators are tried in order and only the first matching prefix is removed, so "VIP:
        // 30天" with category "VIP" becomes "30天" and is then hidden by the days check.
        for (sep in listOf(": ", "：", "·", "-", "—", " ")) {
            val prefix = cate + sep
            if (name.startsWith(prefix)) {
                name = name.removePrefix(prefix).trim()
                break
            }
        }
        // A name that is only the category, with or without a separator, gives no subtitle.
        if (name == cate) return ""
    }
    val dayLabel = daysLabel(days)
    if (name.isEmpty() || name == dayLabel || name == "${days}天") return ""
    // Also hides day counts that differ from the package's own days, e.g. "30天+赠7天" on a 30-day
    // package.
    if (Regex("^\\d+天(\\+赠\\d+天)?$").matches(name)) return ""
    return name
}
