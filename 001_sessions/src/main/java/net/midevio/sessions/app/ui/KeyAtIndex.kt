package net.midevio.sessions.app.ui

// the key of the item at a list index
private class KeyAtIndex(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning a null key.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
