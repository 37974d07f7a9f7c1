/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package net.midevio.sessions.app.ui

public class SessionListContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
