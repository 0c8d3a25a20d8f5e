/*
 * Adapts a per-message key function into a lookup by index; out-of-range indexes throw.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.model.CsMsg

/** 按下标取条目，再求其 key。 */
class ItemKeyAt(
    val key: (CsMsg) -> Any,
    val items: List<CsMsg>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
