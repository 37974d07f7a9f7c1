/*
 * Turns a per-item key function into a lookup by position in items.
 */
package net.midevio.sessions.app.ui

internal class ItemKeyAtAlt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
