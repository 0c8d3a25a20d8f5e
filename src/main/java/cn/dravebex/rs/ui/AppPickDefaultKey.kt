package cn.dravebex.rs.ui

// Default per-item content type: no type for any item.
internal object AppPickDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
