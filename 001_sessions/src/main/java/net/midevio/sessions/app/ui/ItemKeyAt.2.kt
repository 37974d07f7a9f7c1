/*
 * Maps a list index to the key of the item there.
 */
package net.midevio.sessions.app.ui

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
