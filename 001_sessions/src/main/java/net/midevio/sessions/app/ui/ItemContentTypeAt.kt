/*
 * Adapts an item-based content-type function into a lookup by list index.
 */
package net.midevio.sessions.app.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
