/*
 * Gives every item one shared null content type.
 */
package net.midevio.sessions.app.ui

/** itemsIndexed 的 contentType：取出元素后始终返回 null。 */
class IndexedNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read still throws on an out-of-range index.
        items[index]
        return null
    }
}
