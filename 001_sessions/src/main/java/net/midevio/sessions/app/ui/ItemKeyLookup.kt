package net.midevio.sessions.app.ui

/** Key of the row at the given index, taken from the item at that index. */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
