/*
 * Adapts an item-to-content-type function into a lookup by list index.
 */
package net.midevio.sessions.app.ui

private class ContentTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
