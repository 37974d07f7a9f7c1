/*
 * Content-type function that ignores its argument and always returns null.
 */
package net.midevio.sessions.app.ui

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
