/*
 * Adapts an item-based key function into a lookup by list index.
 */
package net.midevio.sessions.app.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
