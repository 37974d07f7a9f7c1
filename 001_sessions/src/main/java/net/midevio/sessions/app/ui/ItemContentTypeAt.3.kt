/*
 * Maps a list index to the content type of that item.
 */
package net.midevio.sessions.app.ui

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
