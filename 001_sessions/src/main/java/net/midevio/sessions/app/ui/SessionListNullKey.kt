/*
 * A key function that ignores its item and always returns null.
 */
package net.midevio.sessions.app.ui

public object SessionListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
