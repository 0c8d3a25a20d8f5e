/*
 * Icon kinds for the UI, with fourteen values.
 */
package cn.dravebex.rs.ui

/** UI 图标种类 */
enum class Glyph {
    User,
    Lock,
    Phone,
    Code,
    Doc,
    Card,
    Key,
    Moon,
    Out,
    Bell,
    Device,
    Buy,
    Redeem,
    Notice,
}
