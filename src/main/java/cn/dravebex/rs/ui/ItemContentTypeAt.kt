/*
 * Adapts a per-message contentType function into a lookup by index over a fixed list.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.model.CsMsg

/** 按下标取条目，再求其 contentType。 */
class ItemContentTypeAt(
    val contentType: (CsMsg) -> Any,
    val items: List<CsMsg>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
