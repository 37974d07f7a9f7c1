/*
 * Gives every item a null content type, whatever the item.
 */
package net.midevio.sessions.app.ui

private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
