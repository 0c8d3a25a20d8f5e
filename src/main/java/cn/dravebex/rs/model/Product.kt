/*
 * One purchasable package: price, days, bonus days, category and sort key.
 */
package cn.dravebex.rs.model

data class Product(
    val proId: String,
    val proName: String,
    val proPrice: Double,
    /** 天数；0 = 换机套餐 */
    val proDays: Int,
    val giftDays: Int,
    val cateName: String,
    val sort: Int,
)
