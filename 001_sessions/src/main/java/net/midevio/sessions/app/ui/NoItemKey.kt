/*
 * Key function that ignores its argument and returns null for every item.
 */
package net.midevio.sessions.app.ui

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
