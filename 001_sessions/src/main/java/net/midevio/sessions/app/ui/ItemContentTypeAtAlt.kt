/*
 * Turns a per-item content-type function into a lookup by position in items.
 */
package net.midevio.sessions.app.ui

internal class ItemContentTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
