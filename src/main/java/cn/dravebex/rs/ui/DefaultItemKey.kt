package cn.dravebex.rs.ui

/** 默认 key / contentType：直接返 null */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Any? = null
}
